// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.generator;

import java.util.UUID;

/** Name, id and height range of a world. */
public interface WorldInfo {
    String getName();
    UUID getUID();
}

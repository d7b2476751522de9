// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.UUID;

/** A player known by UUID, online or not. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** A cow. */
public interface Cow extends Animals {
}

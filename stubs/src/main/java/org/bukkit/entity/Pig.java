// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** A pig. */
public interface Pig extends Animals {
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event;

/** Handler order: LOW runs first, MONITOR last. */
public enum EventPriority { LOW, NORMAL, HIGH, HIGHEST, MONITOR }

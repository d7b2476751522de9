// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event;

/** Marker for classes holding @EventHandler methods. */
public interface Listener {
}

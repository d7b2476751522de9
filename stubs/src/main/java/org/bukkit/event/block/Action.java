// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.block;

/** What a player's hand did in a PlayerInteractEvent. */
public enum Action {
    RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR, PHYSICAL
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

/** What a click will do to the slot and the cursor. */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, PLACE_SOME, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY,
    COLLECT_TO_CURSOR
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

/** Something that owns an inventory (a plug-in GUI, a block, a player). */
public interface InventoryHolder {
    Inventory getInventory();
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * An open window: a top inventory above the player's. Raw slots number the top inventory first, then the bottom one
 * (for a player inventory: main 9-35, then hotbar 0-8).
 */
public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

/**
 * An open window: a top inventory above the player's. Raw slots number the top inventory first, then the bottom one
 * (for a player inventory: main 9-35, then hotbar 0-8).
 */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    /** The inventory a raw slot belongs to, or null for a slot outside the window. */
    Inventory getInventory(int rawSlot);
    /** The index within its own inventory of a raw slot. */
    int convertSlot(int rawSlot);
    int countSlots();
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
    ItemStack getCursor();
    void setCursor(ItemStack item);
    Component title();
    /** The title as plain text. */
    String getTitle();
}

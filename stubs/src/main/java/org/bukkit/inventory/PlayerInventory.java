// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's inventory: 0-8 hotbar, 9-35 main, 36-39 boots/leggings/chestplate/helmet, 40 off hand. */
public interface PlayerInventory extends Inventory {
    /** The item in the held hotbar slot (an air stack when empty). */
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    /** The item in the slot (an air stack when empty). */
    ItemStack getItem(EquipmentSlot slot);
    /** The player whose inventory this is. */
    @Override
    HumanEntity getHolder();
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Slots of items. getItem returns the stored stack itself (changing it changes the slot) or null when the slot is
 * empty; setItem stores a copy.
 */
public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);

    /** Adds copies of the items, first onto similar stacks, then into empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    InventoryHolder getHolder();
}

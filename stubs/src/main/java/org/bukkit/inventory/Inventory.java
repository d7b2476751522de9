// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * Slots of items. getItem returns the stored stack itself (changing it changes the slot) or null when the slot is
 * empty; setItem stores a copy.
 */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);

    /** Adds copies of the items, first onto similar stacks, then into empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    /** Removes the items' amounts from similar stacks; returns what could not be removed, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items) throws IllegalArgumentException;

    /** Empties every slot holding this material. */
    void remove(Material material);

    boolean contains(Material material);
    boolean containsAtLeast(ItemStack item, int amount);
    ItemStack[] getContents();
    void setContents(ItemStack[] items) throws IllegalArgumentException;
    void clear();
    void clear(int index);
    /** The first empty slot, or -1. */
    int firstEmpty();
    boolean isEmpty();
    InventoryHolder getHolder();
    List<HumanEntity> getViewers();
}

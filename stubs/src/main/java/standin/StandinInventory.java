// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory in memory. Slots hold their own stacks: setItem stores a copy, getItem returns the stored stack (so
 * changing it changes the slot, as on a server) or null when the slot is empty (no stack, air, or amount 0).
 */
public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        if (size < 0) throw new IllegalArgumentException("size must not be negative");
        this.holder = holder;
        this.title = title == null ? Component.empty() : title;
        this.slots = new ItemStack[size];
    }

    public Component title() { return title; }

    /** Slots addItem/firstEmpty/removeItem use: 0 up to this. */
    protected int storageSize() { return slots.length; }

    static boolean empty(ItemStack item) { return item == null || item.isEmpty(); }

    @Override public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return empty(item) ? null : item;
    }

    @Override public void setItem(int index, ItemStack item) { slots[index] = empty(item) ? null : item.clone(); }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        if (items == null) throw new IllegalArgumentException("items must not be null");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (item.isEmpty()) continue;
            int left = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack there = getItem(s);
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int put = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + put);
                    left -= put;
                }
            }
            for (int s = 0; s < storageSize() && left > 0; s++) {
                if (getItem(s) == null) {
                    int put = Math.min(left, max);
                    ItemStack stack = item.clone();
                    stack.setAmount(put);
                    slots[s] = stack;
                    left -= put;
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        if (items == null) throw new IllegalArgumentException("items must not be null");
        HashMap<Integer, ItemStack> notRemoved = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int left = item.getAmount();
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack there = getItem(s);
                if (there != null && there.isSimilar(item)) {
                    int take = Math.min(left, there.getAmount());
                    there.setAmount(there.getAmount() - take);
                    if (there.getAmount() <= 0) slots[s] = null;
                    left -= take;
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                notRemoved.put(i, rest);
            }
        }
        return notRemoved;
    }

    @Override
    public void remove(Material material) {
        for (int s = 0; s < slots.length; s++) if (getItem(s) != null && slots[s].getType() == material) slots[s] = null;
    }

    @Override
    public boolean contains(Material material) {
        for (int s = 0; s < slots.length; s++) if (getItem(s) != null && slots[s].getType() == material) return true;
        return false;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int found = 0;
        for (int s = 0; s < slots.length; s++) if (getItem(s) != null && slots[s].isSimilar(item)) found += slots[s].getAmount();
        return found >= amount;
    }

    /** The slots' stacks themselves (null for empty slots), in a new array. */
    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int s = 0; s < slots.length; s++) contents[s] = getItem(s);
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int s = 0; s < slots.length; s++) setItem(s, s < items.length ? items[s] : null);
    }

    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public void clear(int index) { slots[index] = null; }

    @Override
    public int firstEmpty() {
        for (int s = 0; s < storageSize(); s++) if (getItem(s) == null) return s;
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int s = 0; s < slots.length; s++) if (getItem(s) != null) return false;
        return true;
    }

    @Override public InventoryHolder getHolder() { return holder; }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    public void addViewer(HumanEntity viewer) { if (!viewers.contains(viewer)) viewers.add(viewer); }
    public void removeViewer(HumanEntity viewer) { viewers.remove(viewer); }

    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    @Override public String toString() { return getClass().getSimpleName() + Arrays.toString(getContents()); }
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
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

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        if (size < 0) throw new IllegalArgumentException("size must not be negative");
        this.holder = holder;
        this.title = title == null ? Component.empty() : title;
        this.slots = new ItemStack[size];
    }

    public Component title() { return title; }

    /** Slots addItem/firstEmpty use: 0 up to this. */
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

    /** The slots' stacks themselves (null for empty slots), in a new array. */
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int s = 0; s < slots.length; s++) contents[s] = getItem(s);
        return contents;
    }

    public void clear() { Arrays.fill(slots, null); }

    public int firstEmpty() {
        for (int s = 0; s < storageSize(); s++) if (getItem(s) == null) return s;
        return -1;
    }

    public boolean isEmpty() {
        for (int s = 0; s < slots.length; s++) if (getItem(s) != null) return false;
        return true;
    }

    @Override public InventoryHolder getHolder() { return holder; }

    @Override public String toString() { return getClass().getSimpleName() + Arrays.toString(getContents()); }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player drags the cursor stack over several slots (getRawSlots()). */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private ItemStack newCursor;
    private final Map<Integer, ItemStack> newItems;

    /**
     * Here oldCursor and right are ignored, while Bukkit keeps them for getOldCursor() and
     * getType().
     */
    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, boolean right,
                              Map<Integer, ItemStack> newItems) {
        super(view);
        this.newCursor = newCursor;
        this.newItems = Collections.unmodifiableMap(new HashMap<>(newItems));
    }

    public Set<Integer> getRawSlots() { return newItems.keySet(); }

    /** What the cursor will hold after the drag. */
    public ItemStack getCursor() { return newCursor; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

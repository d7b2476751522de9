// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player drags the cursor stack over several slots; getNewItems() maps raw slots to what they will hold. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack oldCursor;
    private ItemStack newCursor;
    private final DragType type;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, boolean right,
                              Map<Integer, ItemStack> newItems) {
        super(view);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.type = right ? DragType.SINGLE : DragType.EVEN;
        this.newItems = Collections.unmodifiableMap(new HashMap<>(newItems));
    }

    public Map<Integer, ItemStack> getNewItems() { return newItems; }
    public Set<Integer> getRawSlots() { return newItems.keySet(); }

    /** The dragged slots converted to indexes within their own inventories. */
    public Set<Integer> getInventorySlots() {
        Set<Integer> slots = new LinkedHashSet<>();
        for (int raw : newItems.keySet()) slots.add(getView().convertSlot(raw));
        return slots;
    }

    /** What the cursor will hold after the drag. */
    public ItemStack getCursor() { return newCursor; }
    public void setCursor(ItemStack cursor) { this.newCursor = cursor; }
    public ItemStack getOldCursor() { return oldCursor == null ? null : oldCursor.clone(); }
    public DragType getType() { return type; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

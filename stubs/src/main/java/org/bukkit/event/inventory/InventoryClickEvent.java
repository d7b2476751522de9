// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot of a view; raw slots number the top inventory first, then the bottom one. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }

    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : getView().getItem(rawSlot); }
    public void setCurrentItem(ItemStack item) { if (rawSlot >= 0) getView().setItem(rawSlot, item); }
    /** The item on the clicker's cursor. */
    public ItemStack getCursor() { return getWhoClicked().getItemOnCursor(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

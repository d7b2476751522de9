// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** An event about an open inventory view. */
public class InventoryEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    protected InventoryView transaction;

    public InventoryEvent(InventoryView view) {
        this.transaction = view;
    }

    public InventoryView getView() { return transaction; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player acts on an inventory view. Cancelled means the result is DENY. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private Result result = Result.DEFAULT;

    protected InventoryInteractEvent(InventoryView view) {
        super(view);
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }

    public void setResult(Result result) { this.result = result; }

    @Override public boolean isCancelled() { return result == Result.DENY; }
    public void setCancelled(boolean cancel) { result = cancel ? Result.DENY : Result.ALLOW; }
}

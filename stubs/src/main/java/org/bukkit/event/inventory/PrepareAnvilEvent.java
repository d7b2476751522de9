// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** An anvil computed its result; the result set here is what the anvil's result slot holds. */
public class PrepareAnvilEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private ItemStack result;

    public PrepareAnvilEvent(InventoryView view, ItemStack result) {
        super(view);
        setResult(result);
    }

    public AnvilInventory getInventory() { return (AnvilInventory) getView().getTopInventory(); }
    public ItemStack getResult() { return result; }

    public void setResult(ItemStack result) {
        this.result = result;
        getInventory().setResult(result);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

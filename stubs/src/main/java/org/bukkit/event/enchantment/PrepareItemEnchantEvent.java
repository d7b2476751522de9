// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.enchantment;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** An item is put on an enchanting table and offers are computed. */
public class PrepareItemEnchantEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack item;
    private boolean cancelled;

    public PrepareItemEnchantEvent(Player enchanter, InventoryView view, Block table, ItemStack item) {
        super(view);
        // enchanter and table are dropped; Bukkit returns them from getEnchanter and
        // getEnchantBlock.
        this.item = item;
    }

    public ItemStack getItem() { return item; }

    @Override public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

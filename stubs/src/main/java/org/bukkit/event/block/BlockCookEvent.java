// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A block (furnace, campfire...) cooks source into result. */
public class BlockCookEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack source;
    private boolean cancelled;

    public BlockCookEvent(Block block, ItemStack source, ItemStack result) {
        super(block);
        // The result argument is dropped; Bukkit keeps it for getResult and setResult.
        this.source = source;
    }

    public ItemStack getSource() { return source; }

    @Override public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.inventory.ItemStack;

/** A furnace smelts source into result. */
public class FurnaceSmeltEvent extends BlockCookEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public FurnaceSmeltEvent(Block furnace, ItemStack source, ItemStack result) {
        super(furnace, source, result);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

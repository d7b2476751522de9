// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block (crop) grows. The stand-in carries the new BlockData (Paper carries a BlockState). */
public class BlockGrowEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BlockData newData;
    private boolean cancelled;

    public BlockGrowEvent(Block block, BlockData newData) {
        super(block);
        this.newData = newData;
    }

    /** The data the block will have once it has grown (stand-in only). */
    public BlockData getNewData() { return newData; }

    @Override public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block explodes; blockList() is the mutable list of blocks it will destroy. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }

    /**
     * Always false with no setter; Bukkit's version can be cancelled.
     */
    @Override public boolean isCancelled() { return false; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

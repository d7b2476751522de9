// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.block;

import java.util.Collections;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** A piston moves blocks; getBlock() is the piston. */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;

    protected BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = blocks;
    }

    /** The blocks that will be moved (read-only). */
    public List<Block> getBlocks() { return Collections.unmodifiableList(blocks); }

    /**
     * Always false with no setter; Bukkit's piston events can be cancelled.
     */
    @Override public boolean isCancelled() { return false; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block is set on fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final IgniteCause cause;

    public BlockIgniteEvent(Block block, IgniteCause cause, Entity ignitingEntity) {
        super(block);
        this.cause = cause;
    }

    public IgniteCause getCause() { return cause; }

    /**
     * Always false with no setter; Bukkit's event is cancellable.
     */
    @Override public boolean isCancelled() { return false; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum IgniteCause {
        FLINT_AND_STEEL
    }
}

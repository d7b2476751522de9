// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block fades, melts or dries away. */
public class BlockFadeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public BlockFadeEvent(Block block) {
        super(block);
    }

    /**
     * Always false; Bukkit lets handlers cancel it.
     */
    @Override public boolean isCancelled() { return false; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

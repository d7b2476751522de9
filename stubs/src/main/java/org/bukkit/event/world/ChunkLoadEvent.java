// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

/** A chunk has been loaded. */
public class ChunkLoadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * The newChunk flag is ignored here, while Bukkit has isNewChunk().
     */
    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        super(chunk);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** An event about one chunk. */
public abstract class ChunkEvent extends WorldEvent {
    protected Chunk chunk;

    protected ChunkEvent(Chunk chunk) {
        super(chunk.getWorld());
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}

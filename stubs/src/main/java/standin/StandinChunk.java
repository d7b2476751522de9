// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

/** A chunk of a StandinWorld (one instance per position; its state lives in the world). */
public class StandinChunk implements Chunk {
    private final StandinWorld world;
    private final int x, z;
    private final StandinPersistentDataContainer data = new StandinPersistentDataContainer();

    public StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public StandinWorld getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    /** The entities positioned in this chunk (players included), loaded or not. */
    @Override
    public Entity[] getEntities() {
        return world.entitiesInChunk(x, z).stream().filter(e -> !e.removed).toArray(Entity[]::new);
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public String toString() { return "StandinChunk{" + world.getName() + "," + x + "," + z + "}"; }
}

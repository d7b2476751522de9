// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.function.Consumer;
import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;

/** Read and change blocks, biomes and entities of a region. */
public interface RegionAccessor {
    /** Y of the highest block that blocks motion (solid or liquid) in the column, or min height - 1. */
    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(Location location);

    Biome getBiome(int x, int y, int z);

    void setBiome(int x, int y, int z, Biome biome);

    /** Spawns an entity of the given API type; the consumer runs before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function)
            throws IllegalArgumentException;

    <T extends Entity> T spawn(Location location, Class<T> type) throws IllegalArgumentException;
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.function.Consumer;
import org.bukkit.entity.Entity;

/** Read and change blocks, biomes and entities of a region. */
public interface RegionAccessor {
    int getHighestBlockYAt(Location location);

    /** Spawns an entity of the given API type; the consumer runs before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function)
            throws IllegalArgumentException;
}

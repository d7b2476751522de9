// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataHolder;

/** A 16x16 column of a world. */
public interface Chunk extends PersistentDataHolder {
    World getWorld();
    int getX();
    int getZ();
    boolean isLoaded();
    Entity[] getEntities();
}

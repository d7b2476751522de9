// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

/** A world: blocks, chunks, entities, time and weather. */
public interface World extends RegionAccessor, WorldInfo {
    Block getBlockAt(Location location);

    boolean isChunkLoaded(int x, int z);

    /** Entities in loaded chunks (players included). */
    List<Entity> getEntities();
    /** Entities whose position lies within the box of half-sizes x, y, z around the location. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    List<Player> getPlayers();

    /** Drops an item entity at the location (the stand-in adds no random offset). */
    Item dropItemNaturally(Location location, ItemStack item);

    /** Time of day, 0..23999. */
    long getTime();
    boolean hasStorm();
    boolean isThundering();

    Location getSpawnLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, double x, double y, double z, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);
    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position in a world. */
public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Chunk getChunk();

    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    Biome getBiome();
    /** Sky light, 0..15. */
    byte getLightFromSky();

    Block getRelative(int modX, int modY, int modZ);
    Block getRelative(BlockFace face);
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/** A view of one block position of a StandinWorld; equal to any other view of the same position. */
public class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    public StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public StandinWorld getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public StandinChunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    @Override public Material getType() { return world.typeAt(x, y, z); }

    /** Sets the type with its default data (throws IllegalArgumentException for a non-block material). */
    @Override public void setType(Material type) { world.setDataAt(x, y, z, type.createBlockData()); }

    /** A copy of the block's data. */
    @Override public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }

    @Override public void setBlockData(BlockData data) { world.setDataAt(x, y, z, Objects.requireNonNull(data, "data")); }

    @Override public Biome getBiome() { return world.getBiome(x, y, z); }

    /** 15 when nothing solid or liquid is above this block, else 0. */
    @Override public byte getLightFromSky() { return (byte) (world.getHighestBlockYAt(x, z) < y ? 15 : 0); }

    @Override public StandinBlock getRelative(int dx, int dy, int dz) { return new StandinBlock(world, x + dx, y + dy, z + dz); }

    @Override public StandinBlock getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + world.dataAt(x, y, z) + "}";
    }
}

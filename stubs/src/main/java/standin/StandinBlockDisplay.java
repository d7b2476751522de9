// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A block display entity. */
public class StandinBlockDisplay extends StandinEntity implements BlockDisplay {
    public StandinBlockDisplay(StandinWorld world, Location location) { super(world, location); }

    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    @Override public void setTransformation(Transformation t) { transformation = t; }
    @Override public Transformation getTransformation() { return transformation; }
    /**
     * The block is ignored here; a real block display shows and keeps it.
     */
    @Override public void setBlock(BlockData block) { }
}

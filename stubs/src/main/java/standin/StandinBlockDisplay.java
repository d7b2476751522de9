// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.util.Transformation;

/** A block display entity. */
public class StandinBlockDisplay extends StandinEntity implements BlockDisplay {
    public StandinBlockDisplay(StandinWorld world, Location location) { super(world, location); }

    @Override public void setTransformation(Transformation t) { }
    @Override public void setBlock(BlockData block) { }
}

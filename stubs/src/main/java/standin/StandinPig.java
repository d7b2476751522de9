// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Pig;
import org.bukkit.inventory.ItemStack;

/** A pig (10 health). */
public class StandinPig extends StandinLivingEntity implements Pig {
    public StandinPig(StandinWorld world, Location location) { super(world, location, 10); }

    @Override public double getEyeHeight() { return 0.6; }

    @Override protected List<ItemStack> deathDrops() { return new ArrayList<>(List.of(new ItemStack(Material.PORKCHOP))); }
}

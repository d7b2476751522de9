// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Cow;
import org.bukkit.inventory.ItemStack;

/** A cow (10 health). */
public class StandinCow extends StandinLivingEntity implements Cow {
    public StandinCow(StandinWorld world, Location location) { super(world, location, 10); }

    @Override public double getEyeHeight() { return 1.3; }

    /**
     * Fixed drops; a real cow drops 1-3 beef and 0-2 leather.
     */
    @Override protected List<ItemStack> deathDrops() { return new ArrayList<>(List.of(new ItemStack(Material.BEEF), new ItemStack(Material.LEATHER))); }
}

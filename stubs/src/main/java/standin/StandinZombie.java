// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;

/** A zombie (20 health). */
public class StandinZombie extends StandinLivingEntity implements Zombie {
    public StandinZombie(StandinWorld world, Location location) { super(world, location, 20); }

    @Override public double getEyeHeight() { return 1.74; }

    /**
     * Always one rotten flesh, unlike Minecraft zombies, which drop zero to two.
     */
    @Override protected List<ItemStack> deathDrops() { return new ArrayList<>(List.of(new ItemStack(Material.ROTTEN_FLESH))); }
}

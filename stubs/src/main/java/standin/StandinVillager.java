// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Villager;

/** A villager. */
public class StandinVillager extends StandinAbstractVillager implements Villager {
    public StandinVillager(StandinWorld world, Location location) { super(world, location); }

    /**
     * Does nothing in this stub, unlike Paper, where the villager plays its head-shaking
     * animation.
     */
    @Override public void shakeHead() { }
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.WanderingTrader;

/** A wandering trader. */
public class StandinWanderingTrader extends StandinAbstractVillager implements WanderingTrader {
    public StandinWanderingTrader(StandinWorld world, Location location) { super(world, location); }
}

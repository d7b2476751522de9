// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Bat;

/** A bat (6 health). */
public class StandinBat extends StandinLivingEntity implements Bat {
    public StandinBat(StandinWorld world, Location location) { super(world, location, 6); }

    @Override public double getEyeHeight() { return 0.45; }
    /**
     * Ignored; a real bat starts or stops roosting.
     */
    @Override public void setAwake(boolean awake) { }
}

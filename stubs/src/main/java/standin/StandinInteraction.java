// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;

/** An interaction entity (a clickable box). */
public class StandinInteraction extends StandinEntity implements Interaction {
    public StandinInteraction(StandinWorld world, Location location) { super(world, location); }

    /**
     * Width, height and responsiveness are ignored in this stub; Paper stores them.
     */
    @Override public void setInteractionWidth(float width) { }
    @Override public void setInteractionHeight(float height) { }
    @Override public void setResponsive(boolean responsive) { }
}

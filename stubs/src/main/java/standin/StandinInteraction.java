// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;

/** An interaction entity (a clickable box, 1x1 by default). */
public class StandinInteraction extends StandinEntity implements Interaction {
    private float width = 1, height = 1;

    public StandinInteraction(StandinWorld world, Location location) { super(world, location); }

    @Override public void setInteractionWidth(float width) { this.width = width; }
    @Override public void setInteractionHeight(float height) { this.height = height; }
    @Override public void setResponsive(boolean responsive) { }
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.WorldBorder;

/** A world border: centre, size (edge length) and warning distance. */
public class StandinWorldBorder implements WorldBorder {
    private Location center = new Location(null, 0, 0, 0);

    public StandinWorldBorder() { }

    @Override
    public void setCenter(Location center) {
        this.center = new Location(center.getWorld(), center.getX(), 0, center.getZ());
    }

    @Override
    public void setSize(double size) {
        if (size < 1) throw new IllegalArgumentException("size must be at least 1");
    }

    @Override public void setWarningDistance(int distance) { }
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.WorldBorder;

/** A world border: centre, size (edge length) and warning distance. */
public class StandinWorldBorder implements WorldBorder {
    private Location center = new Location(null, 0, 0, 0);
    private double size = 59_999_968;
    private int warningDistance = 5;

    public StandinWorldBorder() { }

    @Override public Location getCenter() { return center.clone(); }

    @Override
    public void setCenter(Location center) {
        this.center = new Location(center.getWorld(), center.getX(), 0, center.getZ());
    }

    @Override public double getSize() { return size; }

    @Override
    public void setSize(double size) {
        if (size < 1) throw new IllegalArgumentException("size must be at least 1");
        this.size = size;
    }

    @Override public int getWarningDistance() { return warningDistance; }
    @Override public void setWarningDistance(int distance) { warningDistance = distance; }

    @Override
    public boolean isInside(Location l) {
        double half = size / 2;
        return Math.abs(l.getX() - center.getX()) <= half && Math.abs(l.getZ() - center.getZ()) <= half;
    }
}

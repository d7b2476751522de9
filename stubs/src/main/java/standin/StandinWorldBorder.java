// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.WorldBorder;

/** A world border. Nothing reads its settings back; setSize refuses sizes below 1. */
public class StandinWorldBorder implements WorldBorder {
    public StandinWorldBorder() { }

    /**
     * Ignores the location, unlike Bukkit, where this moves the border's center.
     */
    @Override public void setCenter(Location center) { }

    @Override
    public void setSize(double size) {
        if (size < 1) throw new IllegalArgumentException("size must be at least 1");
    }

    @Override public void setWarningDistance(int distance) { }
}

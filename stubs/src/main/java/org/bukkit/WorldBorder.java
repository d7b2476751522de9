// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

/** A square border around a centre. */
public interface WorldBorder {
    Location getCenter();
    void setCenter(Location center);
    double getSize();
    void setSize(double size);
    int getWarningDistance();
    void setWarningDistance(int distance);
    boolean isInside(Location location);
}

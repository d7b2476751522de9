// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

/** A square border around a centre. */
public interface WorldBorder {
    void setCenter(Location center);
    void setSize(double size);
    void setWarningDistance(int distance);
}

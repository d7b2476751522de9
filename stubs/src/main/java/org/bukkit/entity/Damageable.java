// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** An entity with health. */
public interface Damageable extends Entity {
    void damage(double amount);
    /** Damage caused by another entity (a player source becomes the killer). */
    void damage(double amount, Entity source);
    double getHealth();
    void setHealth(double health);
}

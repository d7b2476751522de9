// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** A villager. */
public interface Villager extends AbstractVillager {
    /** Shakes its head (refusing a trade). */
    void shakeHead();
}

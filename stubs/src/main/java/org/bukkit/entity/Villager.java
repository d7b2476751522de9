// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import org.bukkit.inventory.Merchant;

/** A villager. */
public interface Villager extends LivingEntity, Merchant {
    /** Shakes its head (refusing a trade). */
    void shakeHead();
}

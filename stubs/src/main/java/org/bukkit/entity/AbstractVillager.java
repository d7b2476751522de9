// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import org.bukkit.inventory.Merchant;

/** A villager or wandering trader: a mob that trades. */
public interface AbstractVillager extends LivingEntity, Merchant {
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import org.bukkit.inventory.Merchant;

/** A wandering trader. */
public interface WanderingTrader extends LivingEntity, Merchant {
}

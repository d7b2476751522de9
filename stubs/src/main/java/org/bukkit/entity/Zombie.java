// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** A zombie. */
public interface Zombie extends LivingEntity {
}

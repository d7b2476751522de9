// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** A hostile mob. */
public interface Monster extends LivingEntity {
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** A peaceful animal. */
public interface Animals extends LivingEntity {
}

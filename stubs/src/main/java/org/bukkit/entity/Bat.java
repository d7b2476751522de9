// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

/** A bat. */
public interface Bat extends LivingEntity {
    void setAwake(boolean awake);
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/** Anything with a position in a world: mobs, players, displays, dropped items. */
public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    void setRotation(float yaw, float pitch);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    /** Other entities whose position lies in the box of half-sizes x, y, z around this one. */
    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean isDead();
    /** Alive, not removed, and in a loaded chunk. */
    boolean isValid();
    void remove();
    boolean isInWater();

    boolean isInvisible();
    void setInvisible(boolean invisible);
    void setInvulnerable(boolean invulnerable);
    boolean isPersistent();
    /** Non-persistent entities are discarded when their chunk unloads. */
    void setPersistent(boolean persistent);
    void setSilent(boolean silent);
}

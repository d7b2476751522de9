// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A leashed entity is let go. */
public class EntityUnleashEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean dropLeash = true;

    /**
     * The reason is ignored here, while Bukkit returns it from getReason().
     */
    public EntityUnleashEvent(Entity entity, UnleashReason reason) {
        super(entity);
    }

    public boolean isDropLeash() { return dropLeash; }
    public void setDropLeash(boolean dropLeash) { this.dropLeash = dropLeash; }

    @Override public boolean isCancelled() { return false; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum UnleashReason {
        DISTANCE
    }
}

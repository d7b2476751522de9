// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity drops an item entity. */
public class EntityDropItemEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    /**
     * The dropped Item is ignored here, while Bukkit keeps it for getItemDrop().
     */
    public EntityDropItemEvent(Entity entity, Item drop) {
        super(entity);
    }

    @Override public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

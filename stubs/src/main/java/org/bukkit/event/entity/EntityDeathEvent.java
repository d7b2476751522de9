// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A living entity dies; getDrops() is the mutable list of what it drops. */
public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<ItemStack> drops;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) {
        super(entity);
        this.drops = drops;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public List<ItemStack> getDrops() { return drops; }

    /**
     * Always false here, with no setter, unlike Paper, where a handler can cancel the death.
     */
    @Override public boolean isCancelled() { return false; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

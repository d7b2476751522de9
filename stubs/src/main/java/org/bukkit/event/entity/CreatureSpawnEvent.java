// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

/** A living entity (mob) is spawned. */
public class CreatureSpawnEvent extends EntitySpawnEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        // reason is dropped; Bukkit returns it from getSpawnReason.
        super(entity);
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum SpawnReason {
        CUSTOM
    }
}

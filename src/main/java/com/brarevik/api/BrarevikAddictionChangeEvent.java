/*
 * Delivers a player's addiction scores before and after a change as a Bukkit event, so listeners
 * can compare the old and new physical and psychological values. All five values are final and
 * fixed in the constructor, so a listener can read them but cannot change them.
 */
package com.brarevik.api;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Event fired when a player's addiction scores change
 */
public final class BrarevikAddictionChangeEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so both getHandlers and
     * getHandlerList must return this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final double oldPhysical;
    private final double oldPsychological;
    private final double physical;
    private final double psychological;

    public BrarevikAddictionChangeEvent(UUID playerId, double oldPhysical, double oldPsychological, double physical, double psychological) {
        this.playerId = playerId;
        this.oldPhysical = oldPhysical;
        this.oldPsychological = oldPsychological;
        this.physical = physical;
        this.psychological = psychological;
    }

    public UUID getPlayerId() { return playerId; }
    public double getOldPhysical() { return oldPhysical; }
    public double getOldPsychological() { return oldPsychological; }
    public double getPhysical() { return physical; }
    public double getPsychological() { return psychological; }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

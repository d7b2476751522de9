/*
 * Reports one completed tobacco step, named by an Action, with an optional player, place and
 * resulting item. The Location and ItemStack are cloned on the way in and again on the way out. As
 * a result, neither the firing code nor any listener can change the values the event holds.
 */
package com.brarevik.api;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fires when a tobacco-related action completes.
 */
public final class BrarevikTobaccoEvent extends Event {
    public enum Action {
        PLANTED, GROWN, HARVESTED, CUT, BLENDED, CIGARETTES_CREATED, CIGAR_CREATED,
        CIGAR_SMOKED, PIPE_PUFF, HOOKAH_PUFF
    }
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final Player player;
    private final Location location;
    private final ItemStack result;

    /**
     * Only action is required and throws NullPointerException when null; player, location and
     * result may each be null.
     */
    public BrarevikTobaccoEvent(Action action, @Nullable Player player, @Nullable Location location,
                              @Nullable ItemStack result) {
        this.action = Objects.requireNonNull(action);
        this.player = player;
        // The copy keeps later edits to the caller's Location from reaching listeners, while null
        // passes through as null.
        this.location = location == null ? null : location.clone();
        this.result = result == null ? null : result.clone();
    }

    public Action getAction() { return action; }
    public @Nullable Player getPlayer() { return player; }
    /**
     * Each call returns a fresh clone, so changing the returned value leaves the event's own copy
     * unchanged.
     */
    public @Nullable Location getLocation() { return location == null ? null : location.clone(); }
    public @Nullable ItemStack getResult() { return result == null ? null : result.clone(); }
    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

/*
 * Reports a single puff as a Bukkit event, carrying the player, the item being smoked and the
 * number of puffs remaining.
 */
package com.brarevik.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player puffs on a cigarette/cigar.
 */
public class BrarevikPuffEvent extends Event {
    
    private static final HandlerList HANDLERS = new HandlerList();
    
    private final Player player;
    private final ItemStack cigaretteItem;
    private final int puffsLeft;
    
    /**
     * The item is stored as passed, not cloned, so a listener that edits it edits that same
     * ItemStack object.
     */
    public BrarevikPuffEvent(Player player, ItemStack cigaretteItem, int puffsLeft) {
        this.player = player;
        this.cigaretteItem = cigaretteItem;
        this.puffsLeft = puffsLeft;
    }
    
    public Player getPlayer() {
        return player;
    }
    
    public ItemStack getCigaretteItem() {
        return cigaretteItem;
    }
    
    public int getPuffsLeft() {
        return puffsLeft;
    }
    
    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }
    
    /**
     * Bukkit looks up listeners through this static method, so it must return the same list as
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

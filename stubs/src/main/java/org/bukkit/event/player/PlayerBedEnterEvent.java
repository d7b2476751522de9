// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player tries to lie down in a bed. */
public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    /**
     * The bed and result are ignored here, while Bukkit has getBed() and getBedEnterResult().
     */
    public PlayerBedEnterEvent(Player player, Block bed, BedEnterResult result) {
        super(player);
    }

    @Override public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public enum BedEnterResult {
        OK
    }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player gets out of a bed. */
public class PlayerBedLeaveEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerBedLeaveEvent(Player player, Block bed, boolean setSpawn) {
        super(player);
    }

    /**
     * Always false here, with no setter, while Bukkit lets handlers cancel leaving.
     */
    @Override public boolean isCancelled() { return false; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

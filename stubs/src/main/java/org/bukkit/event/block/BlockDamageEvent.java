// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player starts hitting a block. */
public class BlockDamageEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public BlockDamageEvent(Player player, Block block, ItemStack itemInHand, boolean instaBreak) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() { return player; }

    /**
     * Always false with no setter; Bukkit's setCancelled can cancel it.
     */
    @Override public boolean isCancelled() { return false; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A player clicks with a hand, on a block or in the air. Two results: use of the clicked block (DENY when there
 * is no block, so a click in the air starts out cancelled) and use of the item in hand. Cancelled = the block use is
 * DENY; setCancelled(true) denies both.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result useClickedBlock;
    private Result useItemInHand = Result.DEFAULT;

    /**
     * The face is ignored here, while Bukkit returns it from getBlockFace().
     */
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, BlockFace face,
                               EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public EquipmentSlot getHand() { return hand; }

    public Result useItemInHand() { return useItemInHand; }

    @Override public boolean isCancelled() { return useClickedBlock == Result.DENY; }

    public void setCancelled(boolean cancel) {
        if (cancel) {
            useClickedBlock = Result.DENY;
            useItemInHand = Result.DENY;
        } else {
            if (useClickedBlock == Result.DENY) useClickedBlock = Result.DEFAULT;
            if (useItemInHand == Result.DENY) useItemInHand = Result.DEFAULT;
        }
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

/*
 * Adds to the base test class a helper that right-clicks a station's Interaction entity while
 * holding a chosen item.
 */
package com.brarevik.protection;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;

import com.brarevik.BrarevikTestBase;

import standin.StandinPlayer;

/** What a player does in these tests besides what every test does: right-click a station holding a given item. */
public abstract class PlayerActions extends BrarevikTestBase {

    /** The player right-clicks the block's Interaction entity holding the item (null: empty hand). */
    protected PlayerInteractEntityEvent use(StandinPlayer p, Location block, ItemStack hand) {
        // The held item is set before the click so the event carries it.
        p.getInventory().setItemInMainHand(hand);
        return rightClickInteraction(p, block);
    }
}

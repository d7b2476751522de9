/*
 * A BlockBreakEvent subtype carrying a block and player, told apart from plain BlockBreakEvents by
 * its class.
 */
package com.brarevik.station;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;

public final class StationBreakCheckEvent extends BlockBreakEvent {

    public StationBreakCheckEvent(Block block, Player player) {
        super(block, player);
    }
}

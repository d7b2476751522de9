package com.brarevik.protection;

import static org.junit.jupiter.api.Assertions.fail;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Interaction;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import com.brarevik.BrarevikTestBase;

import standin.StandinPlayer;

/** What a player does in these tests: receive items from an admin, place a station, right-click it. */
public abstract class PlayerActions extends BrarevikTestBase {

    /** Runs "/brarevik give ARGS" for the player and takes the first stack it got out of the inventory. */
    protected ItemStack give(StandinPlayer p, String args) {
        p.getInventory().clear();
        command(p, "brarevik give " + args);
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null) {
                ItemStack got = item.clone();
                p.getInventory().clear();
                return got;
            }
        }
        return fail("nothing given for " + args + ": " + chat(p));
    }

    /** The player places the item as a block at x, y, z (the block is set, then BlockPlaceEvent fires). */
    protected BlockPlaceEvent place(StandinPlayer p, ItemStack item, int x, int y, int z) {
        p.getInventory().setItemInMainHand(item);
        Block block = world.getBlockAt(x, y, z);
        block.setType(item.getType());
        return fire(new BlockPlaceEvent(block, block.getRelative(0, -1, 0), p.getInventory().getItemInMainHand(), p,
                true, EquipmentSlot.HAND));
    }

    /** The Interaction entity standing on the block (stations and plants put theirs at the block's centre). */
    protected Interaction interaction(Location block) {
        return world.getEntitiesByClass(Interaction.class).stream()
                .filter(i -> i.getLocation().getBlockX() == block.getBlockX() && i.getLocation().getBlockY() == block.getBlockY()
                        && i.getLocation().getBlockZ() == block.getBlockZ())
                .findFirst().orElse(null);
    }

    /** The player right-clicks the block's Interaction entity holding the item (null: empty hand). */
    protected PlayerInteractEntityEvent use(StandinPlayer p, Location block, ItemStack hand) {
        p.getInventory().setItemInMainHand(hand);
        Interaction target = interaction(block);
        if (target == null) fail("no Interaction entity at " + block);
        return fire(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
    }
}

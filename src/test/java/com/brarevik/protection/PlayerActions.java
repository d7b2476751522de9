package com.brarevik.protection;

import static org.junit.jupiter.api.Assertions.fail;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import com.brarevik.BrarevikTestBase;

import standin.StandinPlayer;

/** What a player does in these tests: receive items from an admin, place a station, right-click it. */
public abstract class PlayerActions extends BrarevikTestBase {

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

/*
 * Checks that plugin items resist vanilla uses while plain vanilla items of the same material
 * still work. Events are fired directly or through player-action helpers, and each check reads
 * cancellation or the DENY result on the item use. Each check runs once for a plugin item and once
 * for its plain material. That way the same assertion proves both that the plugin item is refused
 * and that the plain item is left alone.
 */
package com.brarevik.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import net.kyori.adventure.text.Component;
import standin.StandinAnvilInventory;
import standin.StandinInventoryView;
import standin.StandinPlayer;

/** J43: plugin items kept from vanilla misuse (ItemProtectionListener). */
class ItemProtectionTest extends PlayerActions {

    /** J43: cut tobacco (dried kelp underneath) cannot be eaten, smelted, cooked, burnt, enchanted, repaired or fed; plain kelp can. */
    @Test
    void pluginItemsRefuseEveryVanillaUse() {
        StandinPlayer steve = join("Steve");
        ItemStack cut = give(steve, "cut");
        Block furnace = world.getBlockAt(5, 64, 5);
        furnace.setType(Material.FURNACE);
        Block campfire = world.getBlockAt(6, 64, 5);
        campfire.setType(Material.CAMPFIRE);
        Block table = world.getBlockAt(7, 64, 5);
        table.setType(Material.ENCHANTING_TABLE);
        Cow cow = world.spawn(steve.getLocation().add(1, 0, 0), Cow.class);
        Zombie zombie = world.spawn(steve.getLocation().add(-1, 0, 0), Zombie.class);

        // Cut tobacco runs first and plain dried kelp second. Each assertion expects cancellation
        // to equal whether the item is the plugin one.
        for (ItemStack item : List.of(cut, new ItemStack(Material.DRIED_KELP))) {
            // This local boolean shadows the inherited plugin field inside the loop.
            boolean plugin = item == cut;
            String what = plugin ? "cut tobacco" : "dried kelp";
            // Stone serves only as the result stack the smelt and cook events need.
            ItemStack ash = new ItemStack(Material.STONE);
            assertEquals(plugin, fire(new PlayerItemConsumeEvent(steve, item, EquipmentSlot.HAND)).isCancelled(), what + " eaten");
            assertEquals(plugin, fire(new FurnaceSmeltEvent(furnace, item, ash)).isCancelled(), what + " smelted");
            assertEquals(plugin, fire(new BlockCookEvent(campfire, item, ash)).isCancelled(), what + " cooked");
            assertEquals(plugin, fire(new FurnaceBurnEvent(furnace, item, 200)).isCancelled(), what + " burnt");
            // A fresh 9-slot inventory forms the top of the view the enchanting events carry.
            StandinInventoryView enchanting = new StandinInventoryView(steve, server.createInventory(null, 9, Component.text("Enchant")),
                    steve.getInventory(), Component.text("Enchant"));
            assertEquals(plugin, fire(new PrepareItemEnchantEvent(steve, enchanting, table, item)).isCancelled(), what + " offered enchantments");
            assertEquals(plugin, fire(new EnchantItemEvent(steve, enchanting, table, item)).isCancelled(), what + " enchanted");
            StandinAnvilInventory anvil = new StandinAnvilInventory(null);
            // The item sits in anvil slot 1, and the event starts with a dried kelp result. A
            // refusal must clear that result both on the event and in the anvil.
            anvil.setItem(1, item);
            PrepareAnvilEvent repair = fire(new PrepareAnvilEvent(
                    new StandinInventoryView(steve, anvil, steve.getInventory(), Component.text("Anvil")), new ItemStack(Material.DRIED_KELP)));
            assertEquals(plugin, repair.getResult() == null && anvil.getResult() == null, what + " in an anvil: " + repair.getResult());

            steve.getInventory().setItemInMainHand(item);
            assertEquals(plugin, rightClickEntity(steve, cow).isCancelled(), what + " fed to a cow");
            // Right-clicking a zombie is never cancelled for either item, so feeding is refused
            // only on animals.
            assertFalse(rightClickEntity(steve, zombie).isCancelled(),
                    what + " used on a zombie (not an animal)");
        }
    }

    /** Placing: the station items may be placed (and become stations), any other plugin item is refused even when it is a block. */
    @Test
    void onlyStationItemsArePlaced() {
        StandinPlayer steve = join("Steve");
        // Fuel pellets are a brown mushroom underneath, yet placing them is refused, while the
        // plain mushroom below may be placed.
        assertTrue(place(steve, give(steve, "fuelpellets"), world.getBlockAt(1, 64, 1)).isCancelled(), "fuel pellets (brown mushroom) placed");
        assertFalse(place(steve, new ItemStack(Material.BROWN_MUSHROOM), world.getBlockAt(2, 64, 1)).isCancelled(), "a plain brown mushroom refused");
        // x is raised before each use, so the four stations go to x 4, 5, 6 and 7.
        int x = 3;
        for (String station : List.of("dryrack", "packer", "cuttingmachine", "blendingtable")) {
            x++;
            assertFalse(place(steve, give(steve, station), world.getBlockAt(x, 64, 1)).isCancelled(), station + " refused");
            // An Interaction entity at the block shows that placing it created a station.
            assertNotNull(interaction(world.getBlockAt(x, 64, 1).getLocation()), station + " became no station");
        }
    }

    /** Right-click: a composter refuses even an allowed id; an item with no use of its own is refused except on a station. */
    @Test
    void rightClickRules() {
        StandinPlayer steve = join("Steve");
        Block composter = world.getBlockAt(1, 64, 1);
        composter.setType(Material.COMPOSTER);
        Block stone = world.getBlockAt(2, 64, 1);
        stone.setType(Material.STONE);
        place(steve, give(steve, "dryrack"), world.getBlockAt(3, 64, 1));
        Block rack = world.getBlockAt(3, 64, 1);

        ItemStack seeds = give(steve, "seeds virginia");
        // A composter refuses even seeds, which have a right-click use of their own.
        assertTrue(refused(steve, seeds, composter), "seeds used on a composter");
        assertFalse(refused(steve, seeds, stone), "seeds (their own use) refused on stone");
        // A null block means a click in the air.
        assertFalse(refused(steve, give(steve, "flavor mint bottle"), null), "flavor bottle refused");

        ItemStack paper = give(steve, "paper");
        assertTrue(refused(steve, paper, null), "cigarette paper used in the air");
        assertTrue(refused(steve, paper, stone), "cigarette paper used on stone");
        // Cigarette paper is refused in the air and on stone, but allowed on a drying rack, which
        // is a station.
        assertFalse(refused(steve, paper, rack), "cigarette paper refused on a drying rack");
        assertFalse(refused(steve, new ItemStack(Material.PAPER), stone), "plain paper refused");
    }

    /** Whether the right-click's use of the item was denied (a click in the air starts with the block use denied, as in Bukkit). */
    private boolean refused(StandinPlayer p, ItemStack item, Block block) {
        // Sets the held item first so the fired event carries it. Only the event's useItemInHand
        // result is compared with DENY.
        p.getInventory().setItemInMainHand(item);
        return (block == null ? rightClick(p) : rightClickBlock(p, block)).useItemInHand() == Event.Result.DENY;
    }
}

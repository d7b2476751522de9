/*
 * Checks that tobacco seeds reach players from two vanilla sources, generated chest loot and
 * wandering trader trades, and that seeds of both types plant and grow. Each test drives the
 * server through helpers inherited from the base class (fire, join, command, rightClickBlock). It
 * then reads item identity through items() and plant state through the plugin's tobacco manager.
 * The loot test repeats a random roll, while the planting test plants both crops before growing
 * them together.
 */
package com.brarevik.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarevik.BrarevikTestBase;
import com.brarevik.data.TobaccoType;
import com.brarevik.tobacco.TobaccoBlock;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** Issue 7: ANCIENT seeds from generated loot, CARAVAN seeds from wandering traders; both plant and grow. */
class SeedSourceListenerTest extends BrarevikTestBase {

    @Test
    void generatedLootCanHoldAncientSeeds() {
        ItemStack ancient = null;
        // Seeds turn up in loot by chance, so the roll is repeated until a seed appears or 500
        // rolls have passed. Within one roll, the last matching stack is the one kept.
        for (int i = 0; i < 500 && ancient == null; i++) {
            // Each roll starts from the same one-entry loot list of three bread, which stands for
            // the chest's own loot.
            LootGenerateEvent loot = fire(new LootGenerateEvent(world, null, List.of(new ItemStack(Material.BREAD, 3))));
            // Index 0 must still be bread, which shows that seeds are added after the existing
            // entries and never replace them.
            assertEquals(Material.BREAD, loot.getLoot().get(0).getType(), "the chest's own loot stays");
            for (ItemStack it : loot.getLoot()) {
                if (items().isTobaccoSeeds(it)) ancient = it;
            }
        }
        assertNotNull(ancient, "no ancient seeds in 500 generated loots");
        assertEquals(TobaccoType.ANCIENT, items().getTobaccoType(ancient));
        // A found seed stack holds exactly one seed.
        assertEquals(1, ancient.getAmount());
    }

    @Test
    void wanderingTraderSellsCaravanSeeds() {
        // The recipes are read straight after spawning with no tick in between, so the seed trade
        // must already exist when the trader is created.
        WanderingTrader trader = world.spawn(world.getSpawnLocation(), WanderingTrader.class, t -> { });
        MerchantRecipe trade = trader.getRecipes().stream()
                .filter(r -> items().isTobaccoSeeds(r.getResult())).findFirst().orElse(null);
        assertNotNull(trade, "trades: " + trader.getRecipes());
        ItemStack seeds = trade.getResult();
        assertEquals(TobaccoType.CARAVAN, items().getTobaccoType(seeds));
        // Only the first ingredient is checked, and it must be emeralds.
        assertEquals(Material.EMERALD, trade.getIngredients().get(0).getType());
        String lore = lore(seeds);
        assertTrue(lore.contains("Bought from a caravan"), lore);
    }

    @Test
    void ancientAndCaravanSeedsPlantAndGrow() {
        StandinPlayer steve = join("Steve");
        TobaccoType[] types = {TobaccoType.ANCIENT, TobaccoType.CARAVAN};
        Block[] crops = new Block[2];
        for (int i = 0; i < 2; i++) {
            // The inventory is cleared so the given seeds are the held stack. The check below
            // expects 15 left after planting one, so the command gives 16.
            steve.getInventory().clear();
            command(steve, "brarevik give seeds " + types[i].name().toLowerCase());
            // The farmland is placed at x 10 and then x 12, so the two crops stand two blocks
            // apart.
            Block farmland = world.getBlockAt(10 + 2 * i, 64, 10);
            farmland.setType(Material.FARMLAND);
            rightClickBlock(steve, farmland);
            crops[i] = farmland.getRelative(BlockFace.UP);
            TobaccoBlock plant = plugin.getTobaccoManager().getPlantAt(crops[i].getLocation());
            assertNotNull(plant, types[i] + " planted");
            assertEquals(types[i], plant.getTobaccoType());
            assertEquals(15, steve.getInventory().getItemInMainHand().getAmount(), "one seed used");
        }
        // Both crops grow during the same 300 growCrops calls, after both have been planted.
        for (int tick = 0; tick < 300; tick++) world.growCrops();
        for (Block crop : crops) {
            assertTrue(plugin.getTobaccoManager().getPlantAt(crop.getLocation()).isFullyGrown(), crop.toString());
        }
    }
}

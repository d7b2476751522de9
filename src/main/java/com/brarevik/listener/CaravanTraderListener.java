/*
 * Adds one seed trade to every wandering trader as it spawns: two caravan tobacco seeds for five
 * emeralds, usable three times. The trader's current recipe list is copied and the trade is
 * appended. The copy is then set back, so the trader's own trades stay ahead of the added one.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.data.TobaccoType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Caravan tobacco grows in no biome: every wandering trader sells its seeds.
 */
public class CaravanTraderListener implements Listener {

    private static final int SEEDS_PER_TRADE = 2;
    private static final int EMERALD_PRICE = 5;
    private static final int MAX_USES = 3;

    private final Brarevik plugin;

    public CaravanTraderListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTraderSpawn(CreatureSpawnEvent event) {
        // The spawn reason is not checked, so traders from spawn eggs or commands get the trade
        // too.
        if (!(event.getEntity() instanceof WanderingTrader trader)) return;
        // MAX_USES is the recipe's maximum number of uses, so after three purchases the trade is
        // used up for this trader.
        MerchantRecipe trade = new MerchantRecipe(
                plugin.getItemManager().createTobaccoSeeds(TobaccoType.CARAVAN, SEEDS_PER_TRADE), MAX_USES);
        trade.addIngredient(new ItemStack(Material.EMERALD, EMERALD_PRICE));
        // The list returned by getRecipes is not changed in place. The copy, with the seed trade
        // last, replaces the whole list through setRecipes.
        List<MerchantRecipe> recipes = new ArrayList<>(trader.getRecipes());
        recipes.add(trade);
        trader.setRecipes(recipes);
    }
}

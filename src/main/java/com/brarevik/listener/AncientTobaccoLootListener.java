/*
 * Adds an ancient tobacco seed to generated loot with a 5% chance each time a loot table is
 * filled. Because no biome grows this plant, generated loot is the only place these seeds come
 * from.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.data.TobaccoType;

import java.util.Random;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.LootGenerateEvent;

/**
 * Ancient tobacco grows in no biome: its seeds are found only in generated container loot.
 */
public class AncientTobaccoLootListener implements Listener {

    /** Chance that a generated loot table also holds one ancient tobacco seed. */
    private static final double ANCIENT_SEED_CHANCE = 0.05;

    private final Brarevik plugin;
    private final Random random = new Random();

    public AncientTobaccoLootListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLootGenerate(LootGenerateEvent event) {
        // nextDouble gives a value in [0, 1), and only values below 0.05 pass, so about one loot
        // generation in twenty gets a seed: a roll of 0.049 adds one and 0.05 adds none.
        if (random.nextDouble() >= ANCIENT_SEED_CHANCE) return;
        event.getLoot().add(plugin.getItemManager().createTobaccoSeeds(TobaccoType.ANCIENT, 1));
    }
}

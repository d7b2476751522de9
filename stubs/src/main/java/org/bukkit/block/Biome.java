// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.block;

import org.bukkit.Keyed;
import standin.StandinBiome;

/** A biome; getKey() is minecraft:<name>, e.g. minecraft:snowy_taiga. */
public interface Biome extends Keyed {
    /**
     * Only these biomes exist here, unlike Paper's Biome, which has every vanilla biome.
     */
    Biome PLAINS = StandinBiome.of("plains");
    Biome DESERT = StandinBiome.of("desert");
    Biome FOREST = StandinBiome.of("forest");
    Biome FLOWER_FOREST = StandinBiome.of("flower_forest");
    Biome BIRCH_FOREST = StandinBiome.of("birch_forest");
    Biome TAIGA = StandinBiome.of("taiga");
    Biome SNOWY_TAIGA = StandinBiome.of("snowy_taiga");
    Biome SAVANNA = StandinBiome.of("savanna");
    Biome JUNGLE = StandinBiome.of("jungle");
    Biome BADLANDS = StandinBiome.of("badlands");
    Biome MEADOW = StandinBiome.of("meadow");
    Biome CHERRY_GROVE = StandinBiome.of("cherry_grove");
    Biome GROVE = StandinBiome.of("grove");
    Biome OCEAN = StandinBiome.of("ocean");
    Biome LUSH_CAVES = StandinBiome.of("lush_caves");
    Biome DEEP_DARK = StandinBiome.of("deep_dark");
    Biome NETHER_WASTES = StandinBiome.of("nether_wastes");
    Biome WARPED_FOREST = StandinBiome.of("warped_forest");
    Biome CRIMSON_FOREST = StandinBiome.of("crimson_forest");
    Biome SOUL_SAND_VALLEY = StandinBiome.of("soul_sand_valley");
    Biome BASALT_DELTAS = StandinBiome.of("basalt_deltas");
}

/*
 * Enum-like registry of tobacco kinds, built as a class so further types can be added at runtime
 * with register while name, ordinal, values and valueOf behave as an enum's would. Each type
 * carries a growth time, a quality bonus, a texture offset and a list of biome name fragments that
 * decide its drop chance. The six predefined constants at the end register themselves during class
 * initialization, in declaration order.
 */
package com.brarevik.data;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TobaccoType {
    /**
     * Insertion-ordered and keyed by the upper-cased id, so values and getRandomTypes list types
     * in registration order, VIRGINIA first.
     */
    private static final Map<String, TobaccoType> REGISTRY = new LinkedHashMap<>();
    /**
     * This counter and the map above must stay declared before the predefined constants, because
     * static fields initialize in textual order and those constants call the constructor and
     * register while the class loads.
     */
    private static int nextOrdinal = 0;

    private final String id;
    private final String displayName;
    private final int baseGrowthTicks;
    private final int qualityBonus;
    private final String[] nativeBiomes;
    private final double nativeDropChance;
    private final int textureOffset;
    private final int ordinal;

    // Drop chance in non-native biomes
    public static final double GLOBAL_DROP_CHANCE = 0.005;

    public TobaccoType(String id, String displayName, int baseGrowthTicks, int qualityBonus,
                       String[] nativeBiomes, double nativeDropChance, int textureOffset) {
        // Upper-casing here and in valueOf makes lookups case-insensitive, so valueOf("virginia")
        // returns VIRGINIA.
        this.id = id.toUpperCase();
        this.displayName = displayName;
        this.baseGrowthTicks = baseGrowthTicks;
        this.qualityBonus = qualityBonus;
        this.nativeBiomes = nativeBiomes;
        this.nativeDropChance = nativeDropChance;
        this.textureOffset = textureOffset;
        // The ordinal is taken at construction rather than at registration, so it counts every
        // instance built, including one that register then rejects.
        this.ordinal = nextOrdinal++;
    }

    // ---- Static registry API (mirrors enum API) ----

    public static TobaccoType register(TobaccoType type) {
        // putIfAbsent keeps the first type under a name; a second type with the same id throws and
        // leaves the registry unchanged.
        if (REGISTRY.putIfAbsent(type.name(), type) != null) {
            throw new IllegalArgumentException("Tobacco type already registered: " + type.name());
        }
        return type;
    }

    public static Collection<TobaccoType> values() {
        // Read-only view over the live map, so types registered later also show up in it.
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    public static TobaccoType valueOf(String name) {
        TobaccoType t = REGISTRY.get(name.toUpperCase());
        if (t == null) {
            throw new IllegalArgumentException("No enum constant " + name);
        }
        return t;
    }

    // ---- Instance API ----

    public String name() {
        return id;
    }

    public int ordinal() {
        return ordinal;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getBaseGrowthTicks() {
        return baseGrowthTicks;
    }

    public int getQualityBonus() {
        return qualityBonus;
    }

    public int getTextureOffset() {
        return textureOffset;
    }

    /**
     * Checks if the given biome name is native for this tobacco type.
     */
    public boolean isNativeBiome(String biomeName) {
        for (String nativeBiome : nativeBiomes) {
            // Matches by substring, not equality: VIRGINIA's FOREST fragment also matches
            // BIRCH_FOREST, and TAIGA matches SNOWY_TAIGA, so one biome can be native to several
            // types. A type with no fragments is native nowhere.
            if (biomeName.contains(nativeBiome)) return true;
        }
        return false;
    }

    /**
     * Get the drop chance for this tobacco in the given biome.
     * Native biomes use the type's own chance, all other biomes the global chance.
     */
    public double getDropChanceForBiome(String biomeName) {
        // For example VIRGINIA gets 0.05 in PLAINS but the 0.005 global chance in DESERT.
        return isNativeBiome(biomeName) ? nativeDropChance : GLOBAL_DROP_CHANCE;
    }

    /**
     * All types that can be naturally dropped (have native biomes).
     */
    public static TobaccoType[] getRandomTypes() {
        // Builds a new array on each call, in registration order; ANCIENT and CARAVAN have empty
        // biome lists and are left out.
        return REGISTRY.values().stream()
                .filter(t -> t.nativeBiomes.length > 0)
                .toArray(TobaccoType[]::new);
    }

    // ---- Predefined types ----

    public static final TobaccoType VIRGINIA = register(new TobaccoType(
            "VIRGINIA", "Virginia", 4000, 0,
            new String[]{"PLAINS", "MEADOW", "FOREST"}, 0.05, 0
    ));

    public static final TobaccoType BURLEY = register(new TobaccoType(
            "BURLEY", "Burley", 6000, 1,
            new String[]{"BIRCH_FOREST", "FOREST", "FLOWER_FOREST"}, 0.05, 1
    ));

    public static final TobaccoType ORIENTAL = register(new TobaccoType(
            "ORIENTAL", "Oriental", 8000, 2,
            new String[]{"SAVANNA", "DESERT", "BADLANDS"}, 0.05, 2
    ));

    public static final TobaccoType DARK_FIRED = register(new TobaccoType(
            "DARK_FIRED", "Dark Fired", 10000, 3,
            new String[]{"TAIGA", "SNOWY_TAIGA", "GROVE"}, 0.05, 3
    ));

    public static final TobaccoType ANCIENT = register(new TobaccoType(
            "ANCIENT", "Ancient", 12000, 1,
            new String[]{}, 0.0, 4
    ));

    public static final TobaccoType CARAVAN = register(new TobaccoType(
            "CARAVAN", "Caravan", 7000, 1,
            new String[]{}, 0.0, 5
    ));
}

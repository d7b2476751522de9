// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;
import standin.StandinBlockData;

/**
 * Block and item types. Each constant is described by a flag string, a max stack size and a max
 * durability. Flags: a = air, b = block, s = solid (has a full-enough collision shape), x = block
 * with no item form, e = edible, l = Lightable (unlit by default), L = Lightable (lit by default),
 * gN = Ageable crop with maximum age N.
 */
public enum Material implements Keyed {
    // air and fluids
    AIR("abx"), WATER("bx"), LAVA("bx"),
    // natural blocks
    STONE("bs"), SMOOTH_STONE("bs"), DEEPSLATE("bs"), POLISHED_DEEPSLATE("bs"), TUFF("bs"), CALCITE("bs"), DIRT("bs"),
    GRASS_BLOCK("bs"), FARMLAND("bs"), PACKED_MUD("bs"), MOSS_BLOCK("bs"), SCULK("bs"), SCULK_CATALYST("bs"),
    MAGMA_BLOCK("bs"), POLISHED_BLACKSTONE("bs"),
    // ores and mineral blocks
    IRON_ORE("bs"), GOLD_ORE("bs"), LAPIS_ORE("bs"), DIAMOND_ORE("bs"), EMERALD_ORE("bs"), DEEPSLATE_IRON_ORE("bs"),
    DEEPSLATE_GOLD_ORE("bs"), DEEPSLATE_LAPIS_ORE("bs"), DEEPSLATE_DIAMOND_ORE("bs"), DEEPSLATE_EMERALD_ORE("bs"),
    NETHER_GOLD_ORE("bs"), NETHER_QUARTZ_ORE("bs"), ANCIENT_DEBRIS("bs"), IRON_BLOCK("bs"), REDSTONE_BLOCK("bs"),
    QUARTZ_BLOCK("bs"),
    // wood
    OAK_PLANKS("bs"), SPRUCE_PLANKS("bs"), BIRCH_PLANKS("bs"), JUNGLE_PLANKS("bs"), ACACIA_PLANKS("bs"),
    DARK_OAK_PLANKS("bs"), MANGROVE_PLANKS("bs"), CHERRY_PLANKS("bs"), BAMBOO_PLANKS("bs"), OAK_LOG("bs"),
    SPRUCE_LOG("bs"), BIRCH_LOG("bs"), JUNGLE_LOG("bs"), OAK_WOOD("bs"), OAK_LEAVES("bs"), SPRUCE_LEAVES("bs"),
    BIRCH_LEAVES("bs"), CHERRY_LEAVES("bs"), FLOWERING_AZALEA_LEAVES("bs"), OAK_SLAB("bs"), SPRUCE_SLAB("bs"),
    OAK_STAIRS("bs"), SPRUCE_STAIRS("bs"), OAK_FENCE("bs"), SPRUCE_FENCE("bs"), OAK_DOOR("bs"), SPRUCE_DOOR("bs"),
    OAK_TRAPDOOR("bs"), SPRUCE_TRAPDOOR("bs"), OAK_SIGN("b", 16),
    // glass and misc building blocks
    GLASS("bs"), BLACK_STAINED_GLASS_PANE("bs"), IRON_BARS("bs"), RED_CONCRETE("bs"), WHITE_WOOL("bs"),
    HAY_BLOCK("bs"), DRIED_KELP_BLOCK("bs"), BOOKSHELF("bs"), BARRIER("bs"),
    // functional blocks
    CRAFTING_TABLE("bs"), FURNACE("bsl"), SMOKER("bsl"), BLAST_FURNACE("bsl"), ANVIL("bs"), SMITHING_TABLE("bs"),
    BREWING_STAND("bs"), COMPOSTER("bs"), CAMPFIRE("bsL"), SOUL_CAMPFIRE("bsL"), NOTE_BLOCK("bs"), PISTON("bs"),
    LODESTONE("bs"), LIGHTNING_ROD("bs"), ENCHANTING_TABLE("bs"), CANDLE_CAKE("bslx", 1),
    WHITE_CANDLE_CAKE("bslx", 1), LANTERN("b"), SOUL_LANTERN("b"), FLOWER_POT("b"), POTTED_DANDELION("bx"),
    CANDLE("bl"), WHITE_CANDLE("bl"), TORCH("b"), WALL_TORCH("bx"), SOUL_TORCH("b"), SOUL_WALL_TORCH("bx"),
    FIRE("bx"), SOUL_FIRE("bx"),
    // plants
    SHORT_GRASS("b"), TALL_GRASS("b"), FERN("b"), DEAD_BUSH("b"), DANDELION("b"), BROWN_MUSHROOM("b"),
    PINK_PETALS("b"), MOSS_CARPET("b"), SPORE_BLOSSOM("b"), SCULK_VEIN("b"), WHEAT("bg7"), COCOA("bxg2"),
    SUGAR_CANE("bg15"), KELP("bg25"), CACTUS("bsg15"),
    // plain items
    STICK(""), PAPER(""), BOOK(""), LEATHER(""), FLINT(""), GUNPOWDER(""), BLAZE_POWDER(""), BLAZE_ROD(""),
    BONE_MEAL(""), SLIME_BALL(""), HONEYCOMB(""), ECHO_SHARD(""), IRON_INGOT(""), IRON_NUGGET(""), GOLD_NUGGET(""),
    EMERALD(""), COAL(""), REDSTONE(""), ARROW(""), WHEAT_SEEDS(""), COCOA_BEANS(""), CLOCK(""), GLASS_BOTTLE(""),
    FIRE_CHARGE(""), WHITE_DYE(""), ORANGE_DYE(""), MAGENTA_DYE(""), LIGHT_BLUE_DYE(""), YELLOW_DYE(""), LIME_DYE(""),
    PINK_DYE(""), GRAY_DYE(""), LIGHT_GRAY_DYE(""), CYAN_DYE(""), PURPLE_DYE(""), BLUE_DYE(""), BROWN_DYE(""),
    GREEN_DYE(""), RED_DYE(""), BLACK_DYE(""), ENDER_PEARL("", 16), BUCKET("", 16), POTION("", 1),
    WATER_BUCKET("", 1), LAVA_BUCKET("", 1), TOTEM_OF_UNDYING("", 1), BUNDLE("", 1),
    // food
    GOLDEN_APPLE("e"), BREAD("e"), DRIED_KELP("e"), BEEF("e"), ROTTEN_FLESH("e"), MUSHROOM_STEW("e", 1),
    BEETROOT_SOUP("e", 1),
    // tools and weapons (stack of 1, with durability)
    WOODEN_HOE("", 1, 59), IRON_PICKAXE("", 1, 250), IRON_SHOVEL("", 1, 250), IRON_SWORD("", 1, 250),
    SHEARS("", 1, 238), FLINT_AND_STEEL("", 1, 64), BOW("", 1, 384), CROSSBOW("", 1, 465), TRIDENT("", 1, 250),
    SHIELD("", 1, 336);

    private final boolean air, block, solid, item, edible;
    private final int maxStack, maxDurability, maxAge;
    /** 0 = not Lightable, 1 = Lightable unlit by default, 2 = Lightable lit by default. */
    private final int lightable;

    Material(String flags) { this(flags, 64, 0); }
    Material(String flags, int maxStack) { this(flags, maxStack, 0); }
    Material(String flags, int maxStack, int maxDurability) {
        air = flags.indexOf('a') >= 0;
        block = flags.indexOf('b') >= 0;
        solid = flags.indexOf('s') >= 0;
        item = flags.indexOf('x') < 0;
        edible = flags.indexOf('e') >= 0;
        lightable = flags.indexOf('L') >= 0 ? 2 : flags.indexOf('l') >= 0 ? 1 : 0;
        int g = flags.indexOf('g');
        maxAge = g < 0 ? -1 : Integer.parseInt(flags.substring(g + 1));
        this.maxStack = maxStack;
        this.maxDurability = maxDurability;
    }

    public boolean isAir() { return air; }
    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }
    public boolean isItem() { return item; }
    public boolean isEdible() { return edible; }
    public int getMaxStackSize() { return maxStack; }
    public short getMaxDurability() { return (short) maxDurability; }

    /** The key minecraft:&lt;lower-case name&gt;. */
    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** A fresh default BlockData: Ageable (age 0) for crops, Lightable for lightable blocks. */
    public BlockData createBlockData() {
        // Builds the data without a server, unlike Bukkit, where this method goes through
        // Bukkit.createBlockData.
        if (!block) throw new IllegalArgumentException(this + " is not a block");
        if (maxAge >= 0) return new StandinBlockData.AgeableData(this, 0, maxAge);
        if (lightable > 0) return new StandinBlockData.LightableData(this, lightable == 2);
        return new StandinBlockData(this);
    }
}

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
    AIR("abx"), CAVE_AIR("abx"), VOID_AIR("abx"), WATER("bx"), LAVA("bx"),
    // natural blocks
    STONE("bs"), COBBLESTONE("bs"), SMOOTH_STONE("bs"), DEEPSLATE("bs"), POLISHED_DEEPSLATE("bs"), TUFF("bs"),
    CALCITE("bs"), DIRT("bs"), GRASS_BLOCK("bs"), FARMLAND("bs"), SAND("bs"), GRAVEL("bs"), CLAY("bs"),
    PACKED_MUD("bs"), MOSS_BLOCK("bs"), SCULK("bs"), SCULK_CATALYST("bs"), MAGMA_BLOCK("bs"), NETHERRACK("bs"),
    SOUL_SAND("bs"), SOUL_SOIL("bs"), BASALT("bs"), POLISHED_BLACKSTONE("bs"), OBSIDIAN("bs"), BEDROCK("bs"),
    SNOW_BLOCK("bs"), ICE("bs"), GLOWSTONE("bs"),
    // ores and mineral blocks
    COAL_ORE("bs"), IRON_ORE("bs"), COPPER_ORE("bs"), GOLD_ORE("bs"), REDSTONE_ORE("bsl"), LAPIS_ORE("bs"),
    DIAMOND_ORE("bs"), EMERALD_ORE("bs"), DEEPSLATE_COAL_ORE("bs"), DEEPSLATE_IRON_ORE("bs"),
    DEEPSLATE_COPPER_ORE("bs"), DEEPSLATE_GOLD_ORE("bs"), DEEPSLATE_REDSTONE_ORE("bsl"), DEEPSLATE_LAPIS_ORE("bs"),
    DEEPSLATE_DIAMOND_ORE("bs"), DEEPSLATE_EMERALD_ORE("bs"), NETHER_GOLD_ORE("bs"), NETHER_QUARTZ_ORE("bs"),
    ANCIENT_DEBRIS("bs"), COAL_BLOCK("bs"), IRON_BLOCK("bs"), GOLD_BLOCK("bs"), DIAMOND_BLOCK("bs"),
    EMERALD_BLOCK("bs"), REDSTONE_BLOCK("bs"), QUARTZ_BLOCK("bs"), LAPIS_BLOCK("bs"),
    // wood
    OAK_PLANKS("bs"), SPRUCE_PLANKS("bs"), BIRCH_PLANKS("bs"), JUNGLE_PLANKS("bs"), ACACIA_PLANKS("bs"),
    DARK_OAK_PLANKS("bs"), MANGROVE_PLANKS("bs"), CHERRY_PLANKS("bs"), BAMBOO_PLANKS("bs"),
    OAK_LOG("bs"), SPRUCE_LOG("bs"), BIRCH_LOG("bs"), JUNGLE_LOG("bs"), ACACIA_LOG("bs"), DARK_OAK_LOG("bs"),
    CHERRY_LOG("bs"), OAK_WOOD("bs"),
    OAK_LEAVES("bs"), SPRUCE_LEAVES("bs"), BIRCH_LEAVES("bs"), JUNGLE_LEAVES("bs"), CHERRY_LEAVES("bs"),
    AZALEA_LEAVES("bs"), FLOWERING_AZALEA_LEAVES("bs"),
    OAK_SLAB("bs"), SPRUCE_SLAB("bs"), OAK_STAIRS("bs"), SPRUCE_STAIRS("bs"), OAK_FENCE("bs"), SPRUCE_FENCE("bs"),
    OAK_DOOR("bs"), SPRUCE_DOOR("bs"), OAK_TRAPDOOR("bs"), SPRUCE_TRAPDOOR("bs"),
    OAK_SIGN("b", 16), OAK_WALL_SIGN("bx", 16),
    // glass and misc building blocks
    GLASS("bs"), GLASS_PANE("bs"), BLACK_STAINED_GLASS_PANE("bs"), IRON_BARS("bs"), RED_CONCRETE("bs"),
    WHITE_WOOL("bs"), BRICKS("bs"), HAY_BLOCK("bs"), DRIED_KELP_BLOCK("bs"), BOOKSHELF("bs"), BARRIER("bs"),
    MELON("bs"), PUMPKIN("bs"),
    // functional blocks
    CRAFTING_TABLE("bs"), FURNACE("bsl"), SMOKER("bsl"), BLAST_FURNACE("bsl"), ANVIL("bs"), SMITHING_TABLE("bs"),
    BREWING_STAND("bs"), COMPOSTER("bs"), CAMPFIRE("bsL"), SOUL_CAMPFIRE("bsL"), NOTE_BLOCK("bs"), PISTON("bs"),
    LODESTONE("bs"), LIGHTNING_ROD("bs"), CHEST("bs"), BARREL("bs"), ENDER_CHEST("bs"), ENCHANTING_TABLE("bs"),
    CAULDRON("bs"), HOPPER("bs"), REDSTONE_LAMP("bsl"), CAKE("bs", 1), CANDLE_CAKE("bslx", 1),
    WHITE_CANDLE_CAKE("bslx", 1), RED_BED("bs", 1),
    LANTERN("b"), SOUL_LANTERN("b"), FLOWER_POT("b"), POTTED_DANDELION("bx"), CANDLE("bl"), WHITE_CANDLE("bl"),
    TORCH("b"), WALL_TORCH("bx"), SOUL_TORCH("b"), SOUL_WALL_TORCH("bx"), REDSTONE_TORCH("bL"),
    REDSTONE_WALL_TORCH("bLx"), REDSTONE_WIRE("bx"), FIRE("bx"), SOUL_FIRE("bx"),
    // plants
    SHORT_GRASS("b"), TALL_GRASS("b"), FERN("b"), DEAD_BUSH("b"), DANDELION("b"), POPPY("b"), BROWN_MUSHROOM("b"),
    RED_MUSHROOM("b"), PINK_PETALS("b"), MOSS_CARPET("b"), SPORE_BLOSSOM("b"), SCULK_VEIN("b"), OAK_SAPLING("b"),
    SPRUCE_SAPLING("b"), VINE("b"), LILY_PAD("b"),
    WHEAT("bg7"), CARROTS("bxg7"), POTATOES("bxg7"), BEETROOTS("bxg3"), COCOA("bxg2"), SUGAR_CANE("bg15"),
    KELP("bg25"), KELP_PLANT("bx"), CACTUS("bsg15"), NETHER_WART("bg3"), SWEET_BERRY_BUSH("bxg3"),
    MELON_STEM("bxg7"), PUMPKIN_STEM("bxg7"),
    // plain items
    STICK(""), PAPER(""), BOOK(""), LEATHER(""), FLINT(""), GUNPOWDER(""), BLAZE_POWDER(""), BLAZE_ROD(""),
    BONE(""), BONE_MEAL(""), SLIME_BALL(""), HONEYCOMB(""), ECHO_SHARD(""), IRON_INGOT(""), IRON_NUGGET(""),
    GOLD_INGOT(""), GOLD_NUGGET(""), COPPER_INGOT(""), NETHERITE_INGOT(""), DIAMOND(""), EMERALD(""), COAL(""),
    CHARCOAL(""), REDSTONE(""), LAPIS_LAZULI(""), QUARTZ(""), AMETHYST_SHARD(""), GLOWSTONE_DUST(""), STRING(""),
    FEATHER(""), SUGAR(""), ARROW(""), WHEAT_SEEDS(""), BEETROOT_SEEDS(""), PUMPKIN_SEEDS(""), MELON_SEEDS(""),
    COCOA_BEANS(""), CLOCK(""), COMPASS(""), GLASS_BOTTLE(""), NAME_TAG(""), LEAD(""), FIRE_CHARGE(""),
    EXPERIENCE_BOTTLE(""), NETHER_STAR(""), MAP(""), PHANTOM_MEMBRANE(""), RABBIT_HIDE(""),
    WHITE_DYE(""), ORANGE_DYE(""), MAGENTA_DYE(""), LIGHT_BLUE_DYE(""), YELLOW_DYE(""), LIME_DYE(""),
    PINK_DYE(""), GRAY_DYE(""), LIGHT_GRAY_DYE(""), CYAN_DYE(""), PURPLE_DYE(""), BLUE_DYE(""), BROWN_DYE(""),
    GREEN_DYE(""), RED_DYE(""), BLACK_DYE(""),
    ENDER_PEARL("", 16), SNOWBALL("", 16), EGG("", 16), BUCKET("", 16), ARMOR_STAND("", 16),
    WRITTEN_BOOK("", 16),
    POTION("", 1), SPLASH_POTION("", 1), LINGERING_POTION("", 1), WATER_BUCKET("", 1), LAVA_BUCKET("", 1),
    MILK_BUCKET("", 1), TOTEM_OF_UNDYING("", 1), BUNDLE("", 1), SADDLE("", 1), ENCHANTED_BOOK("", 1),
    WRITABLE_BOOK("", 1), MINECART("", 1), OAK_BOAT("", 1),
    // food
    APPLE("e"), GOLDEN_APPLE("e"), ENCHANTED_GOLDEN_APPLE("e"), BREAD("e"), COOKIE("e"), CARROT("e"),
    GOLDEN_CARROT("e"), POTATO("e"), BAKED_POTATO("e"), POISONOUS_POTATO("e"), BEETROOT("e"), MELON_SLICE("e"),
    SWEET_BERRIES("e"), GLOW_BERRIES("e"), DRIED_KELP("e"), BEEF("e"), COOKED_BEEF("e"), PORKCHOP("e"),
    COOKED_PORKCHOP("e"), CHICKEN("e"), COOKED_CHICKEN("e"), MUTTON("e"), COOKED_MUTTON("e"), RABBIT("e"),
    COOKED_RABBIT("e"), COD("e"), COOKED_COD("e"), SALMON("e"), COOKED_SALMON("e"), ROTTEN_FLESH("e"),
    SPIDER_EYE("e"), PUMPKIN_PIE("e"), CHORUS_FRUIT("e"), HONEY_BOTTLE("e", 16), MUSHROOM_STEW("e", 1),
    RABBIT_STEW("e", 1), BEETROOT_SOUP("e", 1), SUSPICIOUS_STEW("e", 1),
    // tools, weapons and armour (stack of 1, with durability)
    WOODEN_HOE("", 1, 59), STONE_HOE("", 1, 131), IRON_HOE("", 1, 250), GOLDEN_HOE("", 1, 32),
    DIAMOND_HOE("", 1, 1561), NETHERITE_HOE("", 1, 2031),
    WOODEN_PICKAXE("", 1, 59), STONE_PICKAXE("", 1, 131), IRON_PICKAXE("", 1, 250), GOLDEN_PICKAXE("", 1, 32),
    DIAMOND_PICKAXE("", 1, 1561), NETHERITE_PICKAXE("", 1, 2031),
    WOODEN_AXE("", 1, 59), STONE_AXE("", 1, 131), IRON_AXE("", 1, 250), GOLDEN_AXE("", 1, 32),
    DIAMOND_AXE("", 1, 1561), NETHERITE_AXE("", 1, 2031),
    WOODEN_SHOVEL("", 1, 59), STONE_SHOVEL("", 1, 131), IRON_SHOVEL("", 1, 250), GOLDEN_SHOVEL("", 1, 32),
    DIAMOND_SHOVEL("", 1, 1561), NETHERITE_SHOVEL("", 1, 2031),
    WOODEN_SWORD("", 1, 59), STONE_SWORD("", 1, 131), IRON_SWORD("", 1, 250), GOLDEN_SWORD("", 1, 32),
    DIAMOND_SWORD("", 1, 1561), NETHERITE_SWORD("", 1, 2031),
    SHEARS("", 1, 238), FLINT_AND_STEEL("", 1, 64), BOW("", 1, 384), CROSSBOW("", 1, 465), TRIDENT("", 1, 250),
    FISHING_ROD("", 1, 64), SHIELD("", 1, 336), ELYTRA("", 1, 432), CARROT_ON_A_STICK("", 1, 25),
    BRUSH("", 1, 64), MACE("", 1, 500),
    LEATHER_HELMET("", 1, 55), LEATHER_CHESTPLATE("", 1, 80), LEATHER_LEGGINGS("", 1, 75), LEATHER_BOOTS("", 1, 65),
    IRON_HELMET("", 1, 165), IRON_CHESTPLATE("", 1, 240), IRON_LEGGINGS("", 1, 225), IRON_BOOTS("", 1, 195),
    DIAMOND_HELMET("", 1, 363), DIAMOND_CHESTPLATE("", 1, 528), DIAMOND_LEGGINGS("", 1, 495),
    DIAMOND_BOOTS("", 1, 429);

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
        if (!block) throw new IllegalArgumentException(this + " is not a block");
        if (maxAge >= 0) return new StandinBlockData.AgeableData(this, 0, maxAge);
        if (lightable > 0) return new StandinBlockData.LightableData(this, lightable == 2);
        return new StandinBlockData(this);
    }
}

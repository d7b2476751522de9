package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.TobaccoType;
import com.brarevik.station.StationBreakCheckEvent;

import java.util.Locale;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listens for block breaks and may drop cigarette flavoring ingredients.
 *
 * Flavor sources by block/biome:
 *  - Spruce/oak/birch leaves in Taiga/Grove/Snowy biomes → MINT
 *  - Cocoa beans in Jungle biomes → COFFEE
 *  - Hay bales / wheat in Plains biomes → CARAMEL
 *  - Dead bush / cacti in Desert biomes → VANILLA
 *  - Cherry blocks in Cherry Grove → CHERRY
 *  - Nether ores in Nether biomes → SPICE
 *  - Moss / flowering azalea in lush caves → HERBAL
 *  - Sculk blocks in deep dark → SHADOW
 *  - Short or tall grass in any biome → tobacco seeds
 *
 * Silk touch tools and tobacco plants never drop flavors.
 */
public class FlavorDropListener implements Listener {

    private final Brarevik plugin;
    private final Random random = new Random();

    public FlavorDropListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    // MONITOR: a break that another plug-in cancels at any priority drops nothing.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockBreak(BlockBreakEvent event) {
        if (event instanceof StationBreakCheckEvent) return;
        if (event.isCancelled()) return;
        Block block = event.getBlock();
        Player player = event.getPlayer();
        // This runs before the grass check, so a silk touch main-hand tool blocks seed drops as
        // well as flavors.
        if (hasSilkTouch(player)) return;
        if (plugin.getTobaccoManager().isTobaccoPlant(block.getLocation())) return;

        Biome biome = block.getBiome();
        // The biome key path is upper-cased with Locale.ROOT so the upper-case substring checks
        // below match whatever the server's default locale is, e.g. "snowy_taiga" becomes
        // "SNOWY_TAIGA".
        String biomeName = biome.getKey().getKey().toUpperCase(Locale.ROOT);
        Material blockType = block.getType();
        // Grass breaks go on to the flavor lookup too, which has no grass entry and returns null
        // there.
        if (blockType == Material.SHORT_GRASS || blockType == Material.TALL_GRASS) {
            dropSeedsForBiome(block, biomeName);
        }

        CigaretteType rawType = getFlavorForBreak(blockType, biome);
        if (rawType == null) return;
        double baseChance = getChanceForType(rawType);
        // nextDouble() is in [0, 1), so a configured chance of 0.2 drops about 20% of the time,
        // and 1.0 or more always drops.
        if (random.nextDouble() > baseChance) return;

        ItemStack drop = plugin.getItemManager().createRawIngredient(rawType);
        block.getWorld().dropItemNaturally(block.getLocation(), drop);
    }

    private boolean hasSilkTouch(Player p) {
        var hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR)
            return false;
        return hand.containsEnchantment(Enchantment.SILK_TOUCH);
    }

    private void dropSeedsForBiome(Block block, String biomeName) {
        TobaccoType selectedType = null;
        // One roll is shared by every native type and the fallback pool. Native types are tried in
        // enum order, and the first one whose chance exceeds the roll wins. With native chances
        // 0.3 then 0.5, a roll of 0.4 picks the second type and a roll of 0.2 picks the first.
        double roll = random.nextDouble();
        
        // Global configured seed chance, used for the random fallback pool
        double globalChance = plugin.getConfigManager().getSeedDropChance();
        
        // Try natively bound biomes
        for (TobaccoType tt : TobaccoType.values()) {
            if (tt.isNativeBiome(biomeName)) {
                double roll_needed = tt.getDropChanceForBiome(biomeName);
                if (roll < roll_needed) {
                    selectedType = tt;
                    break;
                }
            }
        }
        
        // If no native type matched, fall back to a random type from the random pool
        if (selectedType == null) {
            TobaccoType[] randomPool = TobaccoType.getRandomTypes();
            // Each pool type gets globalChance in total. For example, 0.05 with 4 pool types gives
            // a 20% chance of any seed, split evenly by the nextInt pick.
            if (randomPool.length > 0 && roll < (globalChance * randomPool.length)) {
                selectedType = randomPool[random.nextInt(randomPool.length)];
            }
        }

        if (selectedType != null) {
            block.getWorld().dropItemNaturally(
                block.getLocation(), 
                plugin.getItemManager().createTobaccoSeeds(selectedType, 1)
            );
        }
    }

    private double getChanceForType(CigaretteType type) {
        var cfg = plugin.getConfigManager();
        return switch (type.name()) {
            case "MINT" -> cfg.getMintDropChance();
            case "COFFEE" -> cfg.getCoffeeDropChance();
            case "CARAMEL" -> cfg.getCaramelDropChance();
            case "VANILLA" -> cfg.getVanillaDropChance();
            case "CHERRY" -> cfg.getCherryDropChance();
            case "SPICE" -> cfg.getSpiceDropChance();
            case "HERBAL" -> cfg.getHerbalDropChance();
            case "SHADOW" -> cfg.getShadowDropChance();
            // Types without their own config getter fall back to a 15% chance.
            default -> 0.15; // Fallback for missing types
        };
    }

    /**
     * Checks run in order and the first match wins. Biome matching is by substring, so one biome
     * can pass several tests, e.g. CHERRY_GROVE also passes isTaiga through "GROVE".
     */
    private CigaretteType getFlavorForBreak(Material mat, Biome biome) {
        String biomeName = biome.getKey().getKey().toUpperCase(Locale.ROOT);

        // Spruce / leaves in cold biomes → MINT
        if (isSpruceLeaves(mat) && isTaiga(biomeName))
            return CigaretteType.MINT;

        // Cocoa in jungle biomes → COFFEE
        if (mat == Material.COCOA && isJungle(biomeName))
            return CigaretteType.COFFEE;

        // Hay bale / wheat in plains → CARAMEL
        if ((mat == Material.HAY_BLOCK || mat == Material.WHEAT) && isPlains(biomeName))
            return CigaretteType.CARAMEL;

        // Dead bush / cactus in desert → VANILLA
        if ((mat == Material.DEAD_BUSH || mat == Material.CACTUS) && isDesert(biomeName))
            return CigaretteType.VANILLA;

        // Cherry blocks in cherry grove → CHERRY
        if ((mat == Material.CHERRY_LEAVES || mat == Material.PINK_PETALS)
                && biomeName.contains("CHERRY"))
            return CigaretteType.CHERRY;

        // Nether ores → SPICE
        if ((mat == Material.NETHER_QUARTZ_ORE || mat == Material.NETHER_GOLD_ORE
                || mat == Material.ANCIENT_DEBRIS) && isNether(biomeName))
            return CigaretteType.SPICE;

        // Moss / flowering azalea in lush caves → HERBAL
        if ((mat == Material.MOSS_BLOCK || mat == Material.MOSS_CARPET ||
             mat == Material.SPORE_BLOSSOM || mat == Material.FLOWERING_AZALEA_LEAVES)
                && isLushCave(biomeName))
            return CigaretteType.HERBAL;

        // Sculk blocks in deep dark → SHADOW
        if ((mat == Material.SCULK || mat == Material.SCULK_VEIN || mat == Material.SCULK_CATALYST)
                && isDeepDark(biomeName))
            return CigaretteType.SHADOW;

        return null;
    }

    /**
     * Oak and birch leaves also count here, not only spruce.
     */
    private boolean isSpruceLeaves(Material m) {
        return m == Material.SPRUCE_LEAVES || m == Material.OAK_LEAVES
                || m == Material.BIRCH_LEAVES;
    }

    private boolean isTaiga(String b) {
        return b.contains("TAIGA") || b.contains("GROVE") || b.contains("SNOWY");
    }

    private boolean isJungle(String b) {
        return b.contains("JUNGLE");
    }

    private boolean isPlains(String b) {
        return b.contains("PLAINS") || b.contains("MEADOW") || b.contains("SAVANNA");
    }

    private boolean isDesert(String b) {
        return b.contains("DESERT") || b.contains("BADLANDS");
    }

    private boolean isNether(String b) {
        return b.contains("NETHER") || b.contains("BASALT")
                || b.contains("SOUL") || b.contains("CRIMSON") || b.contains("WARPED");
    }

    private boolean isLushCave(String b) {
        return b.contains("LUSH");
    }

    private boolean isDeepDark(String b) {
        return b.contains("DEEP_DARK");
    }
}

/*
 * Builds the plugin's custom crafting recipes and registers them with the server. registerAll
 * calls one private builder per item; each builder asks the plugin's item manager for a result
 * stack, keys the recipe under the plugin's namespace, lays out a grid shape or an ingredient
 * list, and adds the recipe to the server. registerAll then attaches a crafting-preparation
 * listener that rebuilds the pipe's output on each craft, and logs completion. The plugin's item
 * manager must be available before registerAll runs, since every builder calls it.
 */
package com.brarevik.recipe;

import com.brarevik.Brarevik;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * Keeps no recipe state of its own: each recipe is handed to the server as soon as it is built.
 */
public class RecipeManager {

    /**
     * Supplies the item manager, the server and the namespace for every recipe key.
     */
    private final Brarevik plugin;

    /**
     * Only stores the plugin; nothing is registered until registerAll is called.
     */
    public RecipeManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call adds all twenty-one recipes plus one more listener, so a second call would leave
     * two listeners rewriting the pipe result.
     */
    public void registerAll() {
        registerDryingRack();
        registerRollingMachine();
        registerCuttingTable();
        registerPackingMachine();
        registerInfuser();
        registerFertilizer();
        registerDryingTimer();
        registerLighterOfStats();
        registerTestStrip();
        registerCigarettePaper();
        registerCardboard();
        registerFuelPellets();
        registerAutoDryingRack();
        registerCuttingMachine();
        registerRollingPress();
        registerPackingPress();
        registerPipe();
        registerHookah();
        registerBlendingTable();
        registerNicotinePatch();
        registerSmokescreenCigarette();
        // Replace the pipe recipe's result with a freshly created pipe item
        plugin.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPrepare(PrepareItemCraftEvent event) {
                // getRecipe() is null when the grid matches no recipe; the instanceof test below
                // is false for null, so such events pass through untouched.
                Recipe recipe = event.getRecipe();
                if (recipe instanceof ShapedRecipe shaped) {
                    // Only the key part is compared, not the namespace, so a shaped recipe keyed
                    // smoking_pipe from any namespace would receive the plugin's pipe as its
                    // output.
                    if (shaped.getKey().getKey().equals("smoking_pipe")) {
                        // The recipe's own result stack was built once at registration; calling
                        // createPipe here puts a newly built stack in the output slot each time
                        // the grid is prepared.
                        event.getInventory().setResult(plugin.getItemManager().createPipe());
                    }
                    return;
                }
            }
        }, plugin);
        plugin.getLogger().info("Recipes registered.");
    }

    /**
     * Eight sticks ring one oak plank, filling the full 3x3 grid, so this needs a crafting table
     * rather than the 2x2 inventory grid.
     */
    private void registerDryingRack() {
        ItemStack result = plugin.getItemManager().createDryingRack();
        NamespacedKey key = new NamespacedKey(plugin, "drying_rack");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        // Each string is one grid row, top to bottom, and each letter maps to the ingredient set
        // for it below.
        recipe.shape("SSS", "SPS", "SSS");
        recipe.setIngredient('S', Material.STICK);
        recipe.setIngredient('P', Material.OAK_PLANKS);
        plugin.getServer().addRecipe(recipe);
    }

    private void registerCraftResultFixes() {
        plugin.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPrepare(PrepareItemCraftEvent event) {
                Recipe recipe = event.getRecipe();
                if (recipe == null) return;
                if (recipe instanceof ShapedRecipe shaped) {
                    String keyStr = shaped.getKey().getKey();
                    if (keyStr.equals("smoking_pipe")) {
                        event.getInventory().setResult(plugin.getItemManager().createPipe());
                    }
                }
            }
        }, plugin);
    }

    /**
     * Uses 4 iron ingots, 1 piston, 1 redstone and a bottom row of 3 smooth stone.
     */
    private void registerRollingMachine() {
        ItemStack result = plugin.getItemManager().createRollingMachine();
        NamespacedKey key = new NamespacedKey(plugin, "rolling_machine");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("IPI", "IRI", "SSS");
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('P', Material.PISTON);
        recipe.setIngredient('R', Material.REDSTONE);
        recipe.setIngredient('S', Material.SMOOTH_STONE);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Uses 4 glass around a glass bottle on top and an iron ingot in the center, over 3 smooth
     * stone; it differs from the hookah only in which cells hold glass and which hold iron.
     */
    private void registerInfuser() {
        ItemStack result = plugin.getItemManager().createInfuser();
        NamespacedKey key = new NamespacedKey(plugin, "infuser");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("GBG", "GIG", "SSS");
        recipe.setIngredient('G', Material.GLASS);
        recipe.setIngredient('B', Material.GLASS_BOTTLE);
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('S', Material.SMOOTH_STONE);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Needs 7 iron ingots in total, with a piston top-center and redstone in the middle.
     */
    private void registerPackingMachine() {
        ItemStack result = plugin.getItemManager().createPackingMachine();
        NamespacedKey key = new NamespacedKey(plugin, "packing_machine");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("IPI", "IRI", "III");
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('P', Material.PISTON);
        recipe.setIngredient('R', Material.REDSTONE);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Three flint across the top, an iron ingot in the center, and 5 smooth stone filling the
     * rest.
     */
    private void registerCuttingTable() {
        ItemStack result = plugin.getItemManager().createCuttingTable();
        NamespacedKey key = new NamespacedKey(plugin, "cutting_table");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("FFF", "SIS", "SSS");
        recipe.setIngredient('F', Material.FLINT);
        recipe.setIngredient('S', Material.SMOOTH_STONE);
        recipe.setIngredient('I', Material.IRON_INGOT);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Alternates 4 green dye and 4 dandelions around a central bone meal; the factory is given the
     * fixed value 4, so every craft yields the same stack.
     */
    private void registerFertilizer() {
        ItemStack result = plugin.getItemManager().createTobaccoFertilizer(4);
        NamespacedKey key = new NamespacedKey(plugin, "tobacco_fertilizer");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("GDG", "DBD", "GDG");
        recipe.setIngredient('G', Material.GREEN_DYE);
        recipe.setIngredient('D', Material.DANDELION);
        recipe.setIngredient('B', Material.BONE_MEAL);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Four iron nuggets in the corners, four clocks on the edges and redstone in the center.
     */
    private void registerDryingTimer() {
        ItemStack result = plugin.getItemManager().createDryingTimer();
        NamespacedKey key = new NamespacedKey(plugin, "drying_timer");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("ICI", "CRC", "ICI");
        recipe.setIngredient('I', Material.IRON_NUGGET);
        recipe.setIngredient('C', Material.CLOCK);
        recipe.setIngredient('R', Material.REDSTONE);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Six gold nuggets form the outer columns, with flint and steel, redstone and an iron ingot
     * stacked down the middle column.
     */
    private void registerLighterOfStats() {
        ItemStack result = plugin.getItemManager().createLighterOfStats();
        NamespacedKey key = new NamespacedKey(plugin, "lighter_stats");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("GFG", "GRG", "GIG");
        recipe.setIngredient('G', Material.GOLD_NUGGET);
        recipe.setIngredient('F', Material.FLINT_AND_STEEL);
        recipe.setIngredient('R', Material.REDSTONE);
        recipe.setIngredient('I', Material.IRON_INGOT);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Seven paper surround a blue dye on top and a water bucket in the center.
     */
    private void registerTestStrip() {
        ItemStack result = plugin.getItemManager().createTestStrip(4);
        NamespacedKey key = new NamespacedKey(plugin, "test_strip");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("PBP", "PWP", "PPP");
        recipe.setIngredient('P', Material.PAPER);
        recipe.setIngredient('B', Material.BLUE_DYE);
        recipe.setIngredient('W', Material.WATER_BUCKET);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * A one-column shape of two sugar cane above shears; being one cell wide it matches in any
     * column of the grid, but its three rows still need a 3x3 grid.
     */
    private void registerCigarettePaper() {
        ItemStack result = plugin.getItemManager().createCigarettePaper(4);
        NamespacedKey key = new NamespacedKey(plugin, "cigarette_paper");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("S", "S", "N");
        recipe.setIngredient('S', Material.SUGAR_CANE);
        recipe.setIngredient('N', Material.SHEARS);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Eight paper around a slime ball; the nicotine patch uses the same layout with wheat seeds in
     * the center, so the two recipes differ only by that cell.
     */
    private void registerCardboard() {
        ItemStack result = plugin.getItemManager().createCardboard(4);
        NamespacedKey key = new NamespacedKey(plugin, "cardboard");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("PPP", "PSP", "PPP");
        recipe.setIngredient('P', Material.PAPER);
        recipe.setIngredient('S', Material.SLIME_BALL);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Uses the oak wood block, not planks, eight of them around a slime ball; the factory is given
     * 8.
     */
    private void registerFuelPellets() {
        ItemStack result = plugin.getItemManager().createFuelPellets(8);
        NamespacedKey key = new NamespacedKey(plugin, "fuel_pellets");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("OOO", "OSO", "OOO");
        recipe.setIngredient('O', Material.OAK_WOOD);
        recipe.setIngredient('S', Material.SLIME_BALL);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Four iron ingots, a redstone block on top, a smoker in the center and 3 smooth stone below.
     */
    private void registerAutoDryingRack() {
        ItemStack result = plugin.getItemManager().createAutoDryingRack();
        NamespacedKey key = new NamespacedKey(plugin, "auto_drying_rack");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("IRI", "IDI", "SSS");
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('R', Material.REDSTONE_BLOCK);
        recipe.setIngredient('D', Material.SMOKER);
        recipe.setIngredient('S', Material.SMOOTH_STONE);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Two flint and 3 iron ingots frame iron bars in the center, over 3 smooth stone.
     */
    private void registerCuttingMachine() {
        ItemStack result = plugin.getItemManager().createCuttingMachine();
        NamespacedKey key = new NamespacedKey(plugin, "cutting_machine");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("FIF", "ICI", "SSS");
        recipe.setIngredient('F', Material.FLINT);
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('C', Material.IRON_BARS);
        recipe.setIngredient('S', Material.SMOOTH_STONE);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Needs 5 iron ingots, a piston on top, a note block in the center flanked by 2 redstone.
     */
    private void registerRollingPress() {
        ItemStack result = plugin.getItemManager().createRollingPress();
        NamespacedKey key = new NamespacedKey(plugin, "rolling_press");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("IPI", "RMR", "III");
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('P', Material.PISTON);
        recipe.setIngredient('R', Material.REDSTONE);
        recipe.setIngredient('M', Material.NOTE_BLOCK);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Seven iron ingots with a crafting table top-center and paper in the center.
     */
    private void registerPackingPress() {
        ItemStack result = plugin.getItemManager().createPackingPress();
        NamespacedKey key = new NamespacedKey(plugin, "packing_press");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("ICI", "IPI", "III");
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('C', Material.CRAFTING_TABLE);
        recipe.setIngredient('P', Material.PAPER);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Spaces are empty cells, so the shape is a diagonal: iron at top-right and center, an oak
     * plank at bottom-left.
     */
    private void registerPipe() {
        ItemStack result = plugin.getItemManager().createPipe();
        // The crafting listener in registerAll matches on this key string; renaming it here alone
        // would stop the pipe result from being rebuilt.
        NamespacedKey key = new NamespacedKey(plugin, "smoking_pipe");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("  I", " I ", "P  ");
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('P', Material.OAK_PLANKS);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Four iron ingots, a glass bottle on top and glass in the center, over 3 smooth stone.
     */
    private void registerHookah() {
        ItemStack result = plugin.getItemManager().createHookah();
        NamespacedKey key = new NamespacedKey(plugin, "hookah");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("IBI", "IGI", "SSS");
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('B', Material.GLASS_BOTTLE);
        recipe.setIngredient('G', Material.GLASS);
        recipe.setIngredient('S', Material.SMOOTH_STONE);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Three iron ingots on top, a brewing stand in the center and 5 smooth stone around and below
     * it.
     */
    private void registerBlendingTable() {
        ItemStack result = plugin.getItemManager().createBlendingTable();
        NamespacedKey key = new NamespacedKey(plugin, "blending_table");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("III", "SBS", "SSS");
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('S', Material.SMOOTH_STONE);
        recipe.setIngredient('B', Material.BREWING_STAND);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * Same ring of 8 paper as cardboard, with wheat seeds in the center; the factory is given 2.
     */
    private void registerNicotinePatch() {
        ItemStack result = plugin.getItemManager().createNicotinePatch(2);
        NamespacedKey key = new NamespacedKey(plugin, "nicotine_patch");
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("PPP", "PSP", "PPP");
        recipe.setIngredient('P', Material.PAPER);
        recipe.setIngredient('S', Material.WHEAT_SEEDS);
        plugin.getServer().addRecipe(recipe);
    }

    /**
     * A shapeless recipe matches paper, gunpowder and dried kelp placed in any slots, one of each,
     * with no other items in the grid.
     */
    private void registerSmokescreenCigarette() {
        ItemStack result = plugin.getItemManager().createSmokescreenCigarette(1);
        NamespacedKey key = new NamespacedKey(plugin, "smokescreen_cigarette");
        ShapelessRecipe recipe = new ShapelessRecipe(key, result);
        recipe.addIngredient(Material.PAPER);
        recipe.addIngredient(Material.GUNPOWDER);
        recipe.addIngredient(Material.DRIED_KELP);
        plugin.getServer().addRecipe(recipe);
    }
}

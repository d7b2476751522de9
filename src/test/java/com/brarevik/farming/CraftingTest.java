/*
 * Crafts every plug-in recipe in a 3x3 grid and checks what the server prepares: the recipe key,
 * the result's plug-in id and its amount. Each RECIPES row gives a key, a grid pattern written in
 * LEGEND letters, the expected id and amount. grid turns a pattern into nine stacks, and prepare
 * fills a new crafting inventory so the server picks the matching recipe. The other tests show
 * that the pipe result is built again on each craft in the current language, and that plug-in
 * items made of vanilla materials match only the plug-in's own recipes.
 */
package com.brarevik.farming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.jupiter.api.Test;

import standin.StandinCraftingInventory;
import standin.StandinInventoryView;
import standin.StandinPlayer;

/** J04: the plug-in's recipes crafted at a crafting table, as the server prepares a craft. */
class CraftingTest extends FarmTestBase {

    /**
     * Letters are case-sensitive: 'S' is a stick and 's' a slime ball, 'p' is paper and 'P' a
     * piston. Map.ofEntries rejects duplicate keys, so every letter must be unique. A character
     * not listed, such as '.', leaves its cell empty.
     */
    private static final Map<Character, Material> LEGEND = Map.ofEntries(
            Map.entry('S', Material.STICK), Map.entry('O', Material.OAK_PLANKS), Map.entry('I', Material.IRON_INGOT),
            Map.entry('P', Material.PISTON), Map.entry('R', Material.REDSTONE), Map.entry('M', Material.SMOOTH_STONE),
            Map.entry('F', Material.FLINT), Map.entry('G', Material.GLASS), Map.entry('B', Material.GLASS_BOTTLE),
            Map.entry('g', Material.GREEN_DYE), Map.entry('d', Material.DANDELION), Map.entry('b', Material.BONE_MEAL),
            Map.entry('n', Material.IRON_NUGGET), Map.entry('C', Material.CLOCK), Map.entry('u', Material.GOLD_NUGGET),
            Map.entry('L', Material.FLINT_AND_STEEL), Map.entry('p', Material.PAPER), Map.entry('y', Material.BLUE_DYE),
            Map.entry('W', Material.WATER_BUCKET), Map.entry('c', Material.SUGAR_CANE), Map.entry('h', Material.SHEARS),
            Map.entry('s', Material.SLIME_BALL), Map.entry('w', Material.OAK_WOOD), Map.entry('X', Material.REDSTONE_BLOCK),
            Map.entry('K', Material.SMOKER), Map.entry('A', Material.IRON_BARS), Map.entry('N', Material.NOTE_BLOCK),
            Map.entry('T', Material.CRAFTING_TABLE), Map.entry('Z', Material.BREWING_STAND),
            Map.entry('e', Material.WHEAT_SEEDS), Map.entry('U', Material.GUNPOWDER), Map.entry('k', Material.DRIED_KELP));

    /** The 3x3 grid, row by row ('.' empty), for each recipe key: expected result id and amount. */
    private static final String[][] RECIPES = {
            {"drying_rack", "SSS/SOS/SSS", "drying_rack", "1"},
            {"rolling_machine", "IPI/IRI/MMM", "rolling_machine", "1"},
            {"cutting_table", "FFF/MIM/MMM", "cutting_table", "1"},
            {"packing_machine", "IPI/IRI/III", "packing_machine", "1"},
            {"infuser", "GBG/GIG/MMM", "infuser", "1"},
            {"tobacco_fertilizer", "gdg/dbd/gdg", "tobacco_fertilizer", "4"},
            {"drying_timer", "nCn/CRC/nCn", "drying_timer", "1"},
            {"lighter_stats", "uLu/uRu/uIu", "lighter_stats", "1"},
            {"test_strip", "pyp/pWp/ppp", "test_strip", "4"},
            {"cigarette_paper", ".c./.c./.h.", "cigarette_paper", "4"},
            {"cardboard", "ppp/psp/ppp", "cardboard", "4"},
            {"fuel_pellets", "www/wsw/www", "fuel_pellets", "8"},
            {"auto_drying_rack", "IXI/IKI/MMM", "auto_drying_rack", "1"},
            {"cutting_machine", "FIF/IAI/MMM", "cutting_machine", "1"},
            {"rolling_press", "IPI/RNR/III", "rolling_press", "1"},
            {"packing_press", "ITI/IpI/III", "packing_press", "1"},
            {"smoking_pipe", "..I/.I./O..", "pipe", "1"},
            {"hookah", "IBI/IGI/MMM", "hookah", "1"},
            {"blending_table", "III/MZM/MMM", "blending_table", "1"},
            {"nicotine_patch", "ppp/pep/ppp", "nicotine_patch", "2"},
            {"smokescreen_cigarette", "k../.U./..p", "cigarette", "1"},
    };

    /**
     * Drops the slashes and maps the nine characters left through LEGEND. For example,
     * "..I/.I./O.." becomes "..I.I.O..", which puts iron in cells 2 and 4, oak planks in cell 6
     * and null elsewhere. Fewer than nine cells makes charAt throw. Each cell gets its own
     * single-item stack.
     */
    private static ItemStack[] grid(String rows) {
        String cells = rows.replace("/", "");
        ItemStack[] matrix = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            Material m = LEGEND.get(cells.charAt(i));
            if (m != null) matrix[i] = new ItemStack(m);
        }
        return matrix;
    }

    /**
     * Fills a crafting grid as a player would; the server then prepares its result. Returns the
     * crafting inventory.
     */
    private StandinCraftingInventory prepare(StandinPlayer player, ItemStack[] matrix) {
        // A new inventory per craft, so nothing is left over from the previous grid.
        StandinCraftingInventory inventory = new StandinCraftingInventory(player);
        inventory.setMatrix(matrix);
        inventory.prepare(new StandinInventoryView(player, inventory, player.getInventory(), Component.text("Crafting")));
        return inventory;
    }

    /**
     * The display name as plain text, which follows the current language.
     */
    private String name(ItemStack item) {
        return plain(item.getItemMeta().displayName());
    }

    @Test
    void everyRecipeCraftsItsPluginItem() {
        StandinPlayer steve = join("Steve");
        for (String[] r : RECIPES) {
            StandinCraftingInventory inventory = prepare(steve, grid(r[1]));
            // The key uses the plug-in's namespace and r[0], which can differ from the result id:
            // smoking_pipe gives pipe, and smokescreen_cigarette gives cigarette. If no recipe
            // matched, the cast result is null and the test fails with a NullPointerException.
            assertEquals(new NamespacedKey(plugin, r[0]), ((Keyed) inventory.getRecipe()).getKey(), r[1]);
            ItemStack result = inventory.getResult();
            assertNotNull(result, r[0]);
            assertEquals(r[2], id(result), r[0]);
            // The amount comes from the table text, e.g. fuel_pellets yields 8.
            assertEquals(Integer.parseInt(r[3]), result.getAmount(), r[0]);
        }
        // The same three ingredients as the smokescreen row, placed elsewhere: paper at top
        // middle, gunpowder at middle left, kelp at bottom right. The result id is a plain
        // cigarette, so the model prefix is what identifies the smokescreen.
        StandinCraftingInventory smoke = prepare(steve, grid(".p./U../..k"));
        assertTrue(model(smoke.getResult()).startsWith("smokescreen"), "shapeless in any slots");
    }

    @Test
    void thePipeResultIsMadeAnewOnEachCraft() throws Exception {
        StandinPlayer steve = join("Steve");
        // With the default English language the pipe is named "Pipe".
        assertEquals("Pipe", name(prepare(steve, grid("..I/.I./O..")).getResult()));
        // The admin switches the language: the pipe shown is built now, not the stack registered at enable.
        editConfigAndReload("language: en_us", "language: ru_ru");
        // The same grid after a reload to ru_ru gives the Russian name, so the result cannot be a
        // stack built once.
        assertEquals("Трубка", name(prepare(steve, grid("..I/.I./O..")).getResult()));
    }

    @Test
    void pluginItemsCraftOnlyInThePluginsOwnRecipes() {
        StandinPlayer steve = join("Steve");
        // Tobacco seeds are wheat seeds: the plug-in's own patch recipe takes them.
        ItemStack[] patch = grid("ppp/p.p/ppp");
        command(steve, "brarevik give seeds virginia --amount 1");
        command(steve, "brarevik give cut virginia");
        // Slot 0 holds the seed given first. The cut tobacco goes to slot 1.
        patch[4] = steve.getInventory().getItem(0);
        assertEquals("nicotine_patch", id(prepare(steve, patch).getResult()));
        // Cut tobacco is dried kelp: the server's dried kelp block recipe gives nothing for it.
        ShapedRecipe kelpBlock = new ShapedRecipe(NamespacedKey.minecraft("dried_kelp_block"), new ItemStack(Material.DRIED_KELP_BLOCK));
        kelpBlock.shape("kkk", "kkk", "kkk").setIngredient('k', Material.DRIED_KELP);
        server.addRecipe(kelpBlock);
        // With plain dried kelp the added recipe does give the block. The empty result below is
        // therefore caused only by the plug-in item in the last cell.
        assertEquals(Material.DRIED_KELP_BLOCK, prepare(steve, grid("kkk/kkk/kkk")).getResult().getType());
        ItemStack[] kelp = grid("kkk/kkk/kk.");
        kelp[8] = steve.getInventory().getItem(1);
        assertEquals("cut_tobacco", id(kelp[8]));
        // Eight plain kelp and one cut tobacco fill the block shape, but no result is given.
        assertNull(prepare(steve, kelp).getResult());
        // Spruce planks in the drying rack: no recipe.
        ItemStack[] rack = grid("SSS/S.S/SSS");
        // The rack shape with spruce instead of oak planks in the centre. Only oak matches the
        // rack, and no other recipe takes this grid.
        rack[4] = new ItemStack(Material.SPRUCE_PLANKS);
        assertNull(prepare(steve, rack).getResult());
    }
}

/*
 * Checks four protection rules. A cutting table's barrier refuses an ordinary break even in
 * creative, while a creative hit on its interaction dismantles it. Max health lowered by smoking
 * stays lowered after death and respawn. Plug-in items that share a vanilla material do not fill
 * vanilla recipes, while the plug-in's own recipe still works. Plug-in items cannot go into a
 * bundle, in either click direction. The craft helper opens a crafting grid, reads its prepared
 * result and closes it, while find and rawSlot fail the test at once when nothing matches.
 */
package com.brarevik.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarevik.BrarevikTestBase;

import java.util.function.Predicate;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Interaction;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.jupiter.api.Test;

import standin.StandinCraftingInventory;
import standin.StandinInventoryView;
import standin.StandinPlayer;

/** Issue 8: StationProtectionListener, DeathListener, ExploitProtectionListener, BundleProtectionListener. */
class ProtectionListenersTest extends BrarevikTestBase {

    @Test
    void stationBlockBreaksOnlyByDismantling() {
        StandinPlayer steve = join("Steve");
        Block block = world.getBlockAt(5, 70, 5);
        place(steve, give(steve, "cuttable"), block);
        Location loc = block.getLocation();
        assertTrue(plugin.getStationManager().isCuttingTable(loc));
        assertEquals(Material.BARRIER, block.getType());

        steve.setGameMode(GameMode.CREATIVE);
        assertTrue(fire(new BlockBreakEvent(block, steve)).isCancelled(), "breaking the barrier is refused");
        assertTrue(plugin.getStationManager().isCuttingTable(loc));

        Interaction hitbox = stationInteraction(loc);
        fire(new EntityDamageByEntityEvent(steve, hitbox, DamageCause.ENTITY_ATTACK, 1));
        assertFalse(plugin.getStationManager().isCuttingTable(loc), "a creative hit dismantles the table");
    }

    @Test
    void lungDamageSurvivesRespawn() {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik debug smoked 1000");
        // After smoked 1000, max health is 16, four points (two hearts) below the usual 20.
        assertEquals(16.0, steve.getAttribute(Attribute.MAX_HEALTH).getValue(), 1e-9);
        // 100 damage kills outright, so the respawn below really follows a death.
        steve.damage(100);
        assertTrue(steve.isDead());
        steve.respawn();
        assertEquals(16.0, steve.getAttribute(Attribute.MAX_HEALTH).getValue(), 1e-9, "two hearts still lost");
    }

    @Test
    void pluginItemsDoNotCraftAsTheirMaterial() {
        StandinPlayer steve = join("Steve");
        // The game's own torch recipe (the stand-in server keeps no vanilla recipes).
        server.addRecipe(new ShapedRecipe(NamespacedKey.minecraft("torch"), new ItemStack(Material.TORCH, 4))
                .shape("C", "S").setIngredient('C', Material.COAL).setIngredient('S', Material.STICK));
        command(steve, "brarevik give cigarette mint standard 1");
        command(steve, "brarevik give seeds virginia");
        ItemStack cigarette = find(steve, items()::isCigarette);
        ItemStack seeds = find(steve, items()::isTobaccoSeeds);
        ItemStack coal = new ItemStack(Material.COAL);
        ItemStack paper = new ItemStack(Material.PAPER);

        // The grid fills row by row, so indexes 0 and 3 are the top two cells of the left column:
        // coal over a stick.
        ItemStack torch = craft(steve, coal, null, null, new ItemStack(Material.STICK), null, null, null, null, null);
        assertEquals(Material.TORCH, torch == null ? null : torch.getType(), "plain sticks still make torches");
        // The same shape with the cigarette in the stick's cell gives no result; the stick search
        // below has to exclude cigarettes, which shows they share that material.
        assertNull(craft(steve, coal, null, null, cigarette, null, null, null, null, null), "a cigarette is no stick");
        // Eight paper around the seeds in the centre cell make the plug-in's own patch.
        ItemStack patch = craft(steve, paper, paper, paper, paper, seeds, paper, paper, paper, paper);
        assertTrue(patch != null && items().isBrarevikItem(patch, "nicotine_patch"), "the plug-in's own recipe: " + patch);
    }

    @Test
    void pluginItemsStayOutOfBundles() {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give cigarette mint standard 1");
        steve.getInventory().addItem(new ItemStack(Material.BUNDLE), new ItemStack(Material.STICK, 5));
        StandinInventoryView view = steve.getOpenInventory();
        int cigSlot = rawSlot(view, items()::isCigarette);
        int stickSlot = rawSlot(view, i -> i.getType() == Material.STICK && !items().isCigarette(i));
        int bundleSlot = rawSlot(view, i -> i.getType() == Material.BUNDLE);

        // A left click picks the bundle onto the cursor, and a right click with it over the
        // cigarette must be cancelled, leaving the cigarette in its slot.
        view.click(bundleSlot, ClickType.LEFT);
        assertEquals(Material.BUNDLE, steve.getItemOnCursor().getType());
        assertTrue(view.click(cigSlot, ClickType.RIGHT).isCancelled(), "bundle onto a cigarette");
        assertTrue(items().isCigarette(view.getItem(cigSlot)));
        InventoryClickEvent plain = view.click(stickSlot, ClickType.RIGHT);
        assertFalse(plain.isCancelled(), "a plain stick may go into the bundle");

        // The reverse direction: the cigarette goes on the cursor and is right-clicked onto the
        // bundle.
        steve.setItemOnCursor(null);
        view.click(cigSlot, ClickType.LEFT);
        assertTrue(items().isCigarette(steve.getItemOnCursor()));
        // The bundle's slot is looked up again rather than reused.
        bundleSlot = rawSlot(view, i -> i.getType() == Material.BUNDLE);
        assertTrue(view.click(bundleSlot, ClickType.RIGHT).isCancelled(), "cigarette onto a bundle");
    }

    /** A crafting table's grid, filled row by row: the server matches a recipe, shows its result and fires PrepareItemCraftEvent. */
    private ItemStack craft(StandinPlayer player, ItemStack... matrix) {
        StandinCraftingInventory grid = new StandinCraftingInventory(null);
        StandinInventoryView view = (StandinInventoryView) player.openInventory(grid);
        grid.setMatrix(matrix);
        grid.prepare(view);
        ItemStack result = grid.getResult();
        // The result is read before the grid is cleared and the window closed.
        grid.clear();
        player.closeInventory();
        return result;
    }

    private static ItemStack find(StandinPlayer player, Predicate<ItemStack> what) {
        for (ItemStack it : player.getInventory().getContents()) {
            if (it != null && what.test(it)) return it;
        }
        // An AssertionError fails the test right here with a message instead of a null later.
        throw new AssertionError("not in the inventory");
    }

    private static int rawSlot(StandinInventoryView view, Predicate<ItemStack> what) {
        // Scanning starts after the top inventory, so only the player's own slots in the window
        // are searched.
        for (int raw = view.getTopInventory().getSize(); raw < view.countSlots(); raw++) {
            ItemStack it = view.getItem(raw);
            if (it != null && what.test(it)) return raw;
        }
        throw new AssertionError("not in the window");
    }
}

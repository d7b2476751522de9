/*
 * Drives the handheld smoking items through a joined player. Each test puts an item in the main
 * hand, right-clicks, and checks the chat reply, the stack left in hand, potion effects, cooldowns
 * and saved player data. The patch test must run its steps in this order, because each refusal
 * depends on state the previous click set: no withdrawal, then applied, then still active, then
 * past ten minutes but still inside the cooldown. The lighter test reads the opened view slot by
 * slot. The last test checks item flags directly through the item helper.
 */
package com.brarevik.smoking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.brarevik.data.CigaretteType;
import com.brarevik.data.PlayerData;

import standin.StandinInventoryView;
import standin.StandinPlayer;

class SmokingItemsTest extends SmokingTestSupport {

    /** J25: a patch at stage 2 clears the withdrawal debuffs for 10 min; it is refused when not needed, active or too soon. */
    @Test
    void nicotinePatchSuppressesWithdrawal() {
        StandinPlayer p = join("Steve");
        // The off hand is emptied so only the patch is in play. This first click comes before any
        // withdrawal is set, so it must be refused.
        hold(p, giveKeepingInventory(p, "patch"), null);
        rightClick(p);
        assertTrue(chat(p).contains("You don't need a patch right now."), chat(p));
        // A refused click uses nothing, so the stack stays at its given count of four.
        assertEquals(4, main(p).getAmount());

        // Puts the player at withdrawal stage 2, the stage the patch acts on.
        command(p, "brarevik debug withdrawal 2");
        // Two debuffs and one buff, each lasting 1200 ticks so none runs out on its own during the
        // test.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 1200, 0));
        p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 1200, 0));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 1200, 0));
        rightClick(p);
        assertTrue(chat(p).contains("Patch applied. The craving fades.") && chat(p).contains("It only delays the withdrawal"), chat(p));
        assertEquals(3, main(p).getAmount());
        assertFalse(p.hasPotionEffect(PotionEffectType.SLOWNESS) || p.hasPotionEffect(PotionEffectType.NAUSEA));
        assertTrue(p.hasPotionEffect(PotionEffectType.SPEED), "only debuffs are removed");
        PlayerData data = data(p);
        assertTrue(data.isPatchActive());
        // Applying the patch puts a cooldown of 48,000 ticks on LEATHER, which is 40 minutes at 20
        // ticks a second, checked within 2 ticks.
        assertEquals(48_000, p.getCooldown(Material.LEATHER), 2);

        rightClick(p);
        // The time left may read 10:00 or a few seconds less, depending on how long the steps
        // above took.
        assertTrue(chat(p).matches("(?s).*A patch is already working \\((10:00|09:5\\d) left\\).*"), chat(p));

        // Backdating the apply time by 11 minutes ends the ten-minute effect. The refusal then
        // switches from "already working" to the cooldown, with twenty-odd minutes still left.
        data.setPatchAppliedTime(System.currentTimeMillis() - 11 * 60_000L);
        rightClick(p);
        assertTrue(chat(p).matches("(?s).*Too soon for another patch. Wait 2\\d:\\d\\d\\..*"), chat(p));
        assertEquals(3, main(p).getAmount());

        long applied = data.getPatchAppliedTime();
        // The apply time read before the restart must come back unchanged from storage after it.
        restart();
        assertEquals(applied, data(p).getPatchAppliedTime(), "saved in player_data");
    }

    /** J26: a test strip reads the cut quality of the tobacco in the off hand and is used up. */
    @Test
    void testStripReadsCutQuality() {
        StandinPlayer p = join("Steve");
        hold(p, giveKeepingInventory(p, "teststrip"), null);
        // This click comes with nothing in the off hand, so it is refused without using a strip.
        rightClick(p);
        assertTrue(chat(p).contains("Hold cut tobacco in your off hand."), chat(p));
        assertEquals(16, main(p).getAmount());

        p.getInventory().setItemInOffHand(giveKeepingInventory(p, "cut burley rough"));
        rightClick(p);
        // Reading the rough cut prints a three-line report and uses one strip, taking the stack
        // from 16 to 15.
        assertTrue(chat(p).contains("--- Test strip ---\nCut quality: Rough\nAn uneven cut. Average smokes."), chat(p));
        assertEquals(15, main(p).getAmount());
        assertEquals(1, off(p).getAmount(), "the tobacco is kept");
    }

    /** J27: the Lighter of Stats opens a read-only 9-slot view of the player's own stats. */
    @Test
    void lighterOfStatsShowsOwnStats() {
        StandinPlayer p = join("Steve");
        command(p, "brarevik debug smoked 7");
        command(p, "brarevik debug tolerance 0.5");
        command(p, "brarevik debug predisposition");
        hold(p, giveKeepingInventory(p, "lighter"), null);

        PlayerInteractEvent click = rightClick(p);
        // Denying the item use keeps the flint and steel from being used; the click only opens the
        // view.
        assertEquals(Event.Result.DENY, click.useItemInHand(), "the flint and steel is not used");
        StandinInventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        assertEquals(9, top.getSize());
        assertTrue(view.getTitle().endsWith("Smoker Stats"), view.getTitle());
        // The stats view puts the stage in the middle slot 4, tolerance in slot 2 and
        // predispositions in slot 6.
        ItemStack stage = top.getItem(4);
        assertEquals("Stage: Clean", plain(stage.getItemMeta().displayName()));
        List<String> stageLore = stage.getItemMeta().lore().stream().map(this::plain).toList();
        assertTrue(stageLore.contains("Total smoked: 7"), stageLore.toString());
        assertEquals("Tolerance", plain(top.getItem(2).getItemMeta().displayName()));
        // The debug tolerance of 0.5 is shown as 50%.
        assertTrue(top.getItem(2).getItemMeta().lore().stream().map(this::plain).anyMatch(l -> l.endsWith(": 50%")));
        assertEquals("Predispositions", plain(top.getItem(6).getItemMeta().displayName()));
        // After the predisposition debug command, one predisposition line ends in +2.
        assertTrue(top.getItem(6).getItemMeta().lore().stream().map(this::plain).anyMatch(l -> l.endsWith(": +2")));

        // A left click on the stage item is cancelled, so the item stays in the view and nothing
        // reaches the cursor.
        InventoryClickEvent take = view.click(4, ClickType.LEFT);
        assertTrue(take.isCancelled());
        assertEquals(stage, top.getItem(4));
        assertTrue(p.getItemOnCursor().isEmpty());
    }

    /** A raw batch keeps the premium and elite flags it was made with. */
    @Test
    void rawBatchKeepsItsFlags() {
        for (boolean premium : new boolean[] {false, true}) {
            // Premium and elite are always set opposite to each other, so a read that swapped the
            // two flags fails in both rounds.
            ItemStack batch = items().createRawBatch(CigaretteType.MINT, premium, !premium);
            assertEquals(List.of(premium, !premium), List.of(items().isBatchPremiumTobacco(batch), items().isBatchEliteLeaf(batch)));
        }
    }
}

/*
 * Exercises the infuser and the blending table GUI. The infuser brews a flavor bottle from a
 * flavor in the main hand and a glass bottle in the off hand. The blending table mixes two stacks
 * of cut tobacco into one blended stack. blend and clearInputs work as a pair: blend fills both
 * inputs, clears chat and clicks the blend button so the returned chat holds only the reply, and
 * clearInputs empties both slots and the player's inventory before the next case. The cases check
 * the ratio bounds, the flavor names, and how a blend combines elite, drying and cut quality.
 */
package com.brarevik.station;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.brarevik.data.BlendData;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.PlayerData;
import com.brarevik.gui.BlendingTableGui;

import standin.StandinInventoryView;
import standin.StandinPlayer;

class InfuserBlendingTest extends StationTestBase {

    /**
     * GUI slot numbers of the two inputs and the blend button.
     */
    private static final int A = 20, B = 24, BLEND = 40;

    @Test
    void infuserBrewsAFlavorBottle() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "infuser", 2);
        says(steve, "Infuser placed.");
        use(steve, null, loc);
        says(steve, "--- Infuser ---", "Off hand: a glass bottle.");
        // The mistake: no bottle in the off hand costs nothing.
        ItemStack mint = use(steve, "flavor mint raw --amount 2", loc);
        says(steve, "Hold a glass bottle in your off hand.");
        assertEquals(2, mint.getAmount());

        steve.getInventory().setItemInOffHand(new ItemStack(Material.GLASS_BOTTLE, 3));
        // With three bottles in the off hand, one brew uses one flavor and one bottle.
        click(steve, loc);
        says(steve, "Brewed a Mint flavor bottle.");
        assertEquals(1, mint.getAmount());
        assertEquals(2, steve.getInventory().getItemInOffHand().getAmount());
        // The brewed bottle is the second stack in the player's inventory listing.
        ItemStack bottle = inventoryItems(steve).get(1);
        assertEquals(Material.POTION, bottle.getType());
        assertTrue(items().isBrarevikItem(bottle, "flavor_mint"));
        assertEquals(CigaretteType.MINT, items().getCigaretteType(bottle));
        assertTrue(world.sounds().stream().anyMatch(s -> s.sound() == Sound.BLOCK_BREWING_STAND_BREW));
    }

    /** Puts both inputs in, clicks blend and returns the reply. */
    private String blend(StandinPlayer p, String a, String b) {
        putInGui(p, a, A);
        putInGui(p, b, B);
        p.clearMessages();
        p.getOpenInventory().click(BLEND, ClickType.LEFT);
        return chat(p);
    }

    /** Takes both inputs back out (shift-click) and puts them away. */
    private void clearInputs(StandinPlayer p) {
        p.getOpenInventory().click(A, ClickType.SHIFT_LEFT);
        p.getOpenInventory().click(B, ClickType.SHIFT_LEFT);
        // Shift-clicking moves the inputs into the player's inventory, and clearing it then
        // discards them so they can't turn up in a later case.
        p.getInventory().clear();
    }

    @Test
    void blendingTableBlendsTwoCutTobaccos() {
        StandinPlayer steve = join("Steve");
        StandinInventoryView view = openGui(steve, "blendingtable", 6);
        says(steve, "Blending table placed.");
        assertInstanceOf(BlendingTableGui.class, view.getTopInventory().getHolder());
        assertTrue(view.getTitle().contains("Blending Table"), view.getTitle());
        view.click(BLEND, ClickType.LEFT);
        says(steve, "Put tobacco into both input slots.");

        // The virginia is cut perfect, dried to perfect and elite. The burley is cut good, dried,
        // and elite.
        putInGui(steve, "cut virginia perfect perfect elite --amount 4", A);
        putInGui(steve, "cut burley good dried elite --amount 6", B);
        assertEquals("gui_blend_ready", model(view.getTopInventory().getItem(BLEND)));
        view.click(BLEND, ClickType.LEFT);
        // Four of ten units is 40% and six is 60%. The reply names virginia Vanilla and burley
        // Coffee.
        says(steve, "Blended 40% Vanilla + 60% Coffee (10 units).");
        assertNull(view.getTopInventory().getItem(A));
        assertNull(view.getTopInventory().getItem(B));
        List<ItemStack> out = inventoryItems(steve);
        assertEquals(1, out.size());
        ItemStack blend = out.get(0);
        assertTrue(items().isBlendedCutTobacco(blend));
        assertEquals(10, blend.getAmount());
        BlendData data = items().getBlendData(blend);
        assertEquals(List.of(CigaretteType.VANILLA, CigaretteType.COFFEE), List.of(data.getPrimary(), data.getSecondary()));
        assertEquals(0.4, data.getPrimaryRatio(), 1e-9);
        // Elite as both are, the worse drying level, count-weighted cut quality and seconds.
        assertTrue(items().isCutElite(blend));
        assertEquals(DryingLevel.DRIED, items().getDryingLevel(blend));
        // Cut quality: (4 × 2 + 6 × 1) / 10 = 1.4, which reads as 1.
        assertEquals(1, items().getCutQuality(blend));
        // Drying seconds: (4 × 300 + 6 × 180) / 10 = 228.
        assertEquals(228, items().getDryingSeconds(blend));
        PlayerData pd = data(steve);
        assertTrue(hasAchievement(steve, BrarevikAchievement.BLENDER));
        // One blend earns the BLENDER achievement and 0.008 mastery.
        assertEquals(0.008, pd.getMastery(), 1e-9);
    }

    @Test
    void blendsNeedTwoCutFlavorsEachThirtyToSeventyPercent() {
        StandinPlayer steve = join("Steve");
        openGui(steve, "blendingtable", 6);
        String ratio = "Each input must be 30-70% of the blend.";
        // Two of seven is under 30%, and below five of seven is over 70%, so both mixes are
        // refused.
        assertTrue(blend(steve, "cut virginia --amount 2", "cut burley --amount 5").contains(ratio));
        clearInputs(steve);
        assertTrue(blend(steve, "cut virginia --amount 5", "cut burley --amount 2").contains(ratio));
        clearInputs(steve);
        // Three of ten is exactly 30% and is accepted. Only the virginia side is elite, so the
        // blend is not.
        assertTrue(blend(steve, "cut virginia perfect perfect elite --amount 3", "cut burley --amount 7")
                .contains("Blended 30% Vanilla + 70% Coffee (10 units)."), chat(steve));
        assertFalse(items().isCutElite(inventoryItems(steve).get(0)), "elite only when both inputs are");
        steve.getInventory().clear();
        // Seven and three is exactly 70%; the reply names oriental Spice.
        assertTrue(blend(steve, "cut virginia --amount 7", "cut oriental --amount 3")
                .contains("Blended 70% Vanilla + 30% Spice (10 units)."), chat(steve));

        // Blended again, the same flavor twice, and a leaf are refused, and nothing is used up.
        moveToGui(steve, 0, A);
        putInGui(steve, "cut burley --amount 3", B);
        steve.clearMessages();
        steve.getOpenInventory().click(BLEND, ClickType.LEFT);
        says(steve, "A blend can't be blended again.");
        // A refusal leaves the inputs where they are, so the blend keeps all ten units.
        assertEquals(10, steve.getOpenInventory().getTopInventory().getItem(A).getAmount());
        clearInputs(steve);
        assertTrue(blend(steve, "cut virginia good --amount 3", "cut virginia bad --amount 3")
                .contains("Both inputs have the same flavor."));
        clearInputs(steve);
        assertTrue(blend(steve, "leaf virginia perfect --amount 3", "cut burley --amount 3")
                .contains("Only cut tobacco can be blended."));
        // The leaf refusal also leaves the burley's three units in place.
        assertEquals(3, steve.getOpenInventory().getTopInventory().getItem(B).getAmount());
    }
}

/*
 * Exercises the cutting table GUI and the cutting machine block. At the table, one knife click
 * starts a cursor running along a seven-slot bar. cutWhen then ticks the server until the cursor
 * stands where the test wants it relative to the green zone, and clicks the knife again to cut;
 * the cut quality follows that distance. The machine test places two machines, loads one with a
 * dried leaf and fuel, and counts ticks until the cut leaf drops.
 */
package com.brarevik.station;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.BiPredicate;

import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.brarevik.data.DryingLevel;
import com.brarevik.data.TobaccoType;
import com.brarevik.gui.CuttingTableGui;

import standin.StandinInventoryView;
import standin.StandinPlayer;

class CuttingTest extends StationTestBase {

    /**
     * GUI slot numbers: the input leaf, the output, the knife button, and the first of the seven
     * bar slots, 28 to 34.
     */
    private static final int INPUT = 12, OUTPUT = 16, KNIFE = 40, BAR = 28;

    /**
     * Lets the cursor run (tick by tick, at most two sweeps) until it stands where the test wants
     * it against the green zone, read from the bar's models, then clicks the knife.
     */
    private void cutWhen(StandinPlayer p, BiPredicate<Integer, Integer> pointerAndZoneStart) {
        StandinInventoryView view = p.getOpenInventory();
        // Eighty ticks is the bound; if the predicate never holds, the test fails instead of
        // looping.
        for (int t = 0; t < 80; t++) {
            server.tick();
            int pointer = -1, zone = -1;
            // Scanning from the right end down to the left means the last assignment wins. Pointer
            // and zone therefore end up at the lowest matching slot, so zone is the first slot of
            // the green zone. Both stay -1 when no slot matches.
            for (int i = 6; i >= 0; i--) {
                String model = model(view.getTopInventory().getItem(BAR + i));
                if (model.contains("pointer")) pointer = i;
                if (model.endsWith("target")) zone = i;
            }
            // A missing pointer skips the tick, but a missing zone reaches the predicate as -1.
            if (pointer >= 0 && pointerAndZoneStart.test(pointer, zone)) {
                view.click(KNIFE, ClickType.LEFT);
                return;
            }
        }
        fail("the cursor never stopped where wanted");
    }

    @Test
    void cuttingTableCutsDriedLeavesInItsGui() {
        StandinPlayer steve = join("Steve");
        StandinInventoryView view = openGui(steve, "cuttable", 2);
        says(steve, "Cutting table placed.");
        assertInstanceOf(CuttingTableGui.class, view.getTopInventory().getHolder());
        assertTrue(view.getTitle().contains("Cutting Table"), view.getTitle());

        putInGui(steve, "leaf virginia dried elite --amount 2", INPUT);
        // This first knife click starts the cursor; the cut itself is the click inside cutWhen.
        view.click(KNIFE, ClickType.LEFT);
        // Stopping on the zone's first slot or the one after it gives a perfect cut: quality 2 and
        // the perfect model.
        cutWhen(steve, (pointer, zone) -> pointer == zone || pointer == zone + 1);
        // One cut uses one of the two leaves.
        assertEquals(1, view.getTopInventory().getItem(INPUT).getAmount());
        view.click(OUTPUT, ClickType.LEFT);
        ItemStack cut = inventoryItems(steve).get(0);
        assertEquals(2, items().getCutQuality(cut));
        assertTrue(items().isCutElite(cut));
        assertEquals(DryingLevel.DRIED, items().getDryingLevel(cut));
        assertEquals("cut_tobacco_virginia_perfect", model(cut));
        // A single perfect elite cut adds 0.005 mastery.
        assertEquals(0.005, data(steve).getMastery(), 1e-9);

        // Closing hands back the leaf still waiting in the input.
        steve.closeInventory();
        assertEquals(1, inventoryItems(steve).stream().filter(items()::isTobaccoLeaf).mapToInt(ItemStack::getAmount).sum());
    }

    @Test
    void cutQualityFollowsTheCursorAndOnlyDriedLeavesAreCut() {
        StandinPlayer steve = join("Steve");
        StandinInventoryView view = openGui(steve, "cuttable", 2);
        view.click(KNIFE, ClickType.LEFT);
        says(steve, "Put a tobacco leaf in the input slot.");
        putInGui(steve, "leaf burley raw", INPUT);
        view.click(KNIFE, ClickType.LEFT);
        says(steve, "The leaf has to be dried first.");
        // Shift-clicking takes the refused raw leaf back out, leaving the input slot empty for the
        // next leaf.
        view.click(INPUT, ClickType.SHIFT_LEFT);
        assertNull(view.getTopInventory().getItem(INPUT));

        putInGui(steve, "leaf burley perfect --amount 2", INPUT);
        view.click(KNIFE, ClickType.LEFT);
        // Next to the green zone gives a good cut, further away a bad one.
        cutWhen(steve, (pointer, zone) -> pointer == zone - 1 || pointer == zone + 2);
        cutWhen(steve, (pointer, zone) -> pointer < zone - 1 || pointer > zone + 2);
        view.click(OUTPUT, ClickType.LEFT);
        assertEquals(List.of("cut_tobacco_burley_bad", "cut_tobacco_burley_good"),
                inventoryItems(steve).stream().filter(items()::isCutTobacco).map(this::model).sorted().toList());
        assertEquals(List.of(-1, 1), inventoryItems(steve).stream().filter(items()::isCutTobacco).map(items()::getCutQuality).sorted().toList());
    }

    @Test
    void cuttingMachineCutsOneLeafInFiveFuelledSeconds() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "cuttingmachine", 6);
        Location other = place(steve, "cuttingmachine", 9);
        says(steve, "Cutting machine placed.");
        // Using a two-leaf stack loads one leaf and leaves one in hand.
        assertEquals(1, use(steve, "leaf dark_fired perfect --amount 2", loc).getAmount());
        says(steve, "Leaf loaded.", "No fuel! Add fuel pellets.");

        // The mistakes: an undried leaf, and a second leaf while one is being cut.
        assertEquals(1, use(steve, "leaf dark_fired raw", other).getAmount());
        says(steve, "Right-click with a dried leaf or fuel pellets");
        // This dried leaf is loaded into the second machine. The click after it finds that machine
        // busy, and the stack stays at one.
        ItemStack two = use(steve, "leaf dark_fired perfect --amount 2", other);
        steve.clearMessages();
        click(steve, other);
        says(steve, "The machine is already cutting a leaf.");
        assertEquals(1, two.getAmount());

        // One pellet gives 20 seconds of fuel.
        use(steve, "fuelpellets --amount 1", loc);
        says(steve, "Fuel added. 20 s of fuel.");
        // Eighty ticks (four seconds) are not enough; the next twenty complete the five seconds
        // and the cut leaf drops.
        server.tick(80);
        assertEquals(List.of(), drops(loc));
        server.tick(20);
        ItemStack cut = drops(loc).get(0);
        assertTrue(items().isCutTobacco(cut));
        assertEquals(TobaccoType.DARK_FIRED, items().getTobaccoType(cut));
        assertEquals(DryingLevel.PERFECT, items().getDryingLevel(cut));
        // The assertion accepts either a good or a bad cut from the machine.
        assertTrue(List.of(1, -1).contains(items().getCutQuality(cut)));

        use(steve, null, loc);
        // Five seconds of cutting have burned the 20 s of fuel down to 15 s.
        says(steve, "Cutting machine: empty", "Fuel: 15 s");
    }
}

/*
 * Exercises the packing press and the crank-driven packing machine. A press takes cigarettes of
 * one flavor up to twenty, one cardboard and a dye, then packs on its own after some ticks and
 * drops a book pack. The machine packs only after five cranks from players. useDye empties the
 * hand and holds three of a given dye for one click. assertPack checks a pack's material, count
 * and color, and that every cigarette inside has the expected type and quality.
 */
package com.brarevik.station;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;

import standin.StandinPlayer;

class PackingTest extends StationTestBase {

    private ItemStack useDye(StandinPlayer p, Material dye, Location loc) {
        hold(p, null);
        // Three dyes, so the tests can see how many the station takes.
        p.getInventory().setItemInMainHand(new ItemStack(dye, 3));
        p.clearMessages();
        click(p, loc);
        // Returns the stack left in hand after the click.
        return p.getInventory().getItemInMainHand();
    }

    private void assertPack(ItemStack pack, int count, DyeColor color, CigaretteType type, CigaretteQuality quality) {
        assertEquals(Material.BOOK, pack.getType());
        assertTrue(items().isCigarettePack(pack));
        assertEquals(count, items().getPackCount(pack));
        assertEquals(color, items().getPackColor(pack));
        List<ItemStack> packed = items().getPackCigarettes(pack);
        assertEquals(count, packed.size());
        assertTrue(packed.stream().allMatch(c -> items().getCigaretteType(c) == type && items().getCigaretteQuality(c) == quality));
    }

    @Test
    void packingPressPacksTwentyCigarettes() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "packingpress", 2);
        Location other = place(steve, "packingpress", 5);
        says(steve, "Packing press placed.");
        // Each given cigarette stack is ten, so one use fills the press to 10 of 20.
        use(steve, "cigarette mint standard", loc);
        says(steve, "Cigarettes: 10/20.");
        // Loading mint into the second press gives it a flavor for the mismatch below.
        use(steve, "cigarette mint standard", other);
        assertEquals(0, use(steve, "cigarette mint standard", loc).getAmount());
        says(steve, "Cigarettes: 20/20.");
        // The mistake: a press holding one flavor takes no other.
        assertEquals(10, use(steve, "cigarette coffee standard", other).getAmount());
        says(steve, "The press already holds another flavor.");
        // The cardboard stack goes from 32 to 31.
        assertEquals(31, use(steve, "cardboard", loc).getAmount());
        says(steve, "Cardboard loaded (1/1).");
        useDye(steve, Material.RED_DYE, loc);
        says(steve, "Pack color: Red.");

        // Two seconds in nothing has dropped; by three seconds the pack is out.
        server.tick(40);
        assertEquals(List.of(), drops(loc));
        server.tick(20);
        List<ItemStack> out = drops(loc);
        assertEquals(1, out.size());
        assertPack(out.get(0), 20, DyeColor.RED, CigaretteType.MINT, CigaretteQuality.STANDARD);
        PackingPress press = plugin.getStationManager().getPackingPress(loc);
        // Packing empties the cigarettes and the cardboard but uses only one of the three dyes,
        // leaving two.
        assertEquals(List.of(0, 0, 2), List.of(press.getCigaretteCount(), press.getCardboardCount(),
                press.getDyeItem().getAmount()));
    }

    /** Stacks taken out of the press's own GUI are gone from it once the GUI is handed back. */
    @Test
    void pressGuiHandedBackKeepsOnlyWhatItHolds() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "packingpress", 2);
        use(steve, "cigarette mint standard", loc);
        use(steve, "cigarette mint standard", loc);
        use(steve, "cardboard", loc);
        useDye(steve, Material.RED_DYE, loc);
        PackingPress press = plugin.getStationManager().getPackingPress(loc);
        assertTrue(press.isReady());

        // Slot 0 holds the cigarettes, slot 1 the cardboard and slot 2 the dye, as the counts read
        // after setInventory show.
        Inventory gui = press.getInventory();
        gui.setItem(0, null);
        gui.setItem(2, null);
        // Handing the inventory back makes the press read its contents from it: no cigarettes, the
        // cardboard kept, and no dye, so no color.
        press.setInventory(gui);
        assertEquals(List.of(0, 1), List.of(press.getCigaretteCount(), press.getCardboardCount()));
        assertNull(press.getDyeColor(), "a colour with no dye");
        assertFalse(press.isReady());
    }

    @Test
    void packingMachinePacksByCrank() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "packer", 8);
        says(steve, "Packing machine placed.");
        use(steve, null, loc);
        says(steve, "Load fresh cigarettes first (up to 20).");
        // The whole ten-cigarette stack loads.
        assertEquals(0, use(steve, "cigarette cherry golden", loc).getAmount());
        says(steve, "Loaded 10 cigarettes. Now add a dye.");
        // The mistake: anything but a dye now only reminds of the dye.
        assertEquals(32, use(steve, "paper", loc).getAmount());
        says(steve, "Now add a dye for the pack color.");
        // One of the three dyes is taken.
        assertEquals(2, useDye(steve, Material.BLUE_DYE, loc).getAmount());
        says(steve, "Dye loaded: Blue. Crank it (right-click) to pack.");

        // One crank per 800 ms per player: Steve's second click at once does nothing; friends help.
        click(steve, loc);
        // The second click comes at once, inside the 800 ms, so the bar still shows one crank of
        // five.
        click(steve, loc);
        // The bars are stripped because their text carries padding around it.
        assertEquals(List.of("Cranking  [■□□□□]"), steve.actionBars().stream().map(String::strip).toList());
        // Four more players crank once each. The third of them brings the bar to four of five, and
        // the fourth completes the pack.
        for (String friend : List.of("Alex", "Sam", "Kim", "Lee")) click(join(friend), loc);
        assertEquals("Cranking  [■■■■□]", server.getPlayerExact("Kim").actionBars().get(0).strip());
        StandinPlayer lee = server.getPlayerExact("Lee");
        assertEquals(List.of("Packed!"), lee.actionBars());
        says(lee, "The pack is ready. Right-click to collect it.");

        // An empty hand collects the pack, after which the machine holds nothing.
        use(steve, null, loc);
        assertPack(inventoryItems(steve).get(0), 10, DyeColor.BLUE, CigaretteType.CHERRY, CigaretteQuality.GOLDEN);
        says(steve, "Collected a pack of 10 cigarettes.");
        assertFalse(plugin.getStationManager().getPackingStation(loc).hasItems());
    }
}

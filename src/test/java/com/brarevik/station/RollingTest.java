/*
 * Drives the rolling machine and the rolling press through the base-class helpers. Each test
 * places stations along x and holds items made from `/brarevik give` strings. It right-clicks,
 * then checks the chat replies and the product's type, quality, harmony and tobacco. Machine rolls
 * are ended by moving their start time back; the press runs on server ticks. Every test also tries
 * one wrong input and asserts that it stays in the hand.
 */
package com.brarevik.station;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.FlavorHarmony;
import com.brarevik.data.PlayerData;
import com.brarevik.data.SmokableType;
import com.brarevik.data.TobaccoType;

import standin.StandinPlayer;

class RollingTest extends StationTestBase {

    /** Ends the roll's 30 s by moving its start back. */
    private void rollDone(Location loc) {
        // The station is looked up by location, so a roll must already be running there. After
        // this, the next click at that location collects the batch instead of reporting the time
        // left.
        plugin.getStationManager().getRollingStation(loc).setStartTime(System.currentTimeMillis() - 30_000);
    }

    private ItemStack product(StandinPlayer p) {
        // orElseThrow fails the test when a collect gave nothing. Callers collect with an empty
        // hand, and holding nothing has just cleared the inventory, so only the newest product can
        // be found.
        return inventoryItems(p).stream().filter(i -> items().isCigarette(i) || items().isCigar(i)).findFirst().orElseThrow();
    }

    private void assertProduct(ItemStack item, CigaretteType type, CigaretteQuality quality, FlavorHarmony harmony,
            TobaccoType tobacco) {
        // Comparing two lists prints all four values at once when any of them is wrong.
        assertEquals(List.of(type, quality, harmony, tobacco), List.of(items().getCigaretteType(item),
                items().getCigaretteQuality(item), items().getFlavorHarmony(item), items().getProductTobacco(item)));
    }

    private double mastery(StandinPlayer p) {
        return data(p).getMastery();
    }

    @Test
    void rollingMachineRollsTenCigarettes() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "roller", 2);
        says(steve, "Rolling machine placed.");
        // Two cut tobacco are given and the machine takes one, leaving one in the hand.
        assertEquals(1, use(steve, "cut virginia perfect perfect elite --amount 2", loc).getAmount());
        says(steve, "Tobacco loaded (Perfect). Now add a flavor bottle.");
        // The mistake: an elite perfect leaf does not turn the loaded tobacco into a cigar; it stays in the hand.
        assertEquals(1, use(steve, "leaf virginia perfect elite", loc).getAmount());
        says(steve, "Add a flavor bottle.");
        // The loaded tobacco shows as an ItemDisplay just above the block's centre; the 0.1 box
        // finds only entities at that point.
        assertTrue(world.getNearbyEntities(loc.clone().add(0.5, 1.05, 0.5), 0.1, 0.1, 0.1).stream()
                .anyMatch(e -> e instanceof ItemDisplay d && items().isCutTobacco(d.getItemStack())));
        use(steve, "flavor vanilla bottle", loc);
        says(steve, "Flavor added. Rolling takes 30 s.");
        // An empty-hand click in the middle of a roll only reports the time left. 29 is also
        // allowed because a second may pass between the two clicks.
        use(steve, null, loc);
        assertTrue(chat(steve).matches("Rolling\\.\\.\\. (29|30) s left\\."), chat(steve));
        assertTrue(inventoryItems(steve).isEmpty());

        rollDone(loc);
        click(steve, loc);
        ItemStack cigs = product(steve);
        // Cigarettes are STICK stacks: 10 per roll, 5 puffs each.
        assertEquals(Material.STICK, cigs.getType());
        assertEquals(10, cigs.getAmount());
        assertEquals(5, items().getPuffsLeft(cigs));
        // 2 perfect drying + 2 perfect cut + 2 elite + predisposition (-2..2) x 0.5 is Blue; matched makes it Golden.
        assertProduct(cigs, CigaretteType.VANILLA, CigaretteQuality.GOLDEN, FlavorHarmony.MATCHED, TobaccoType.VIRGINIA);
        says(steve, "The flavor matches the tobacco perfectly.", "Rolled 10 Golden cigarettes.");
        // One cigarette roll takes a new player's mastery to 0.01.
        assertEquals(0.01, mastery(steve), 1e-9);
        assertFalse(plugin.getStationManager().getRollingStation(loc).hasLeaf());
    }

    @Test
    void cigarModeRollsOneVintageCigarFromThreeEliteLeaves() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "roller", 2);
        Location other = place(steve, "roller", 5);
        // Four leaves: three clicks go to loc and one to other, so each machine keeps its own
        // count.
        hold(steve, "leaf dark_fired perfect elite --amount 4");
        click(steve, loc);
        click(steve, other);
        click(steve, loc);
        click(steve, loc);
        // hold does not clear chat, so all three replies from loc are still there.
        says(steve, "Cigar leaf added (1/3).", "Cigar leaf added (2/3).",
                "3 leaves ready. Add a flavor bottle to roll the cigar.");
        // The mistake: a cigar's leaves must all be the same tobacco.
        assertEquals(1, use(steve, "leaf virginia perfect elite", other).getAmount());
        says(steve, "All cigar leaves must be the same tobacco.");

        // With three leaves loaded, the bottle starts the 30 s cigar roll at once.
        use(steve, "flavor shadow bottle", loc);
        says(steve, "Rolling a cigar... 30 s.");
        rollDone(loc);
        use(steve, null, loc);
        ItemStack cigar = product(steve);
        assertEquals(Material.BLAZE_ROD, cigar.getType());
        assertEquals(1, cigar.getAmount());
        assertEquals(SmokableType.CIGAR, items().getSmokableType(cigar));
        assertProduct(cigar, CigaretteType.SHADOW, CigaretteQuality.VINTAGE, FlavorHarmony.MATCHED, TobaccoType.DARK_FIRED);
        says(steve, "The flavor matches the tobacco perfectly.", "Your cigar is ready.");
        // A cigar adds 0.05 mastery, five times the 0.01 of a cigarette roll.
        assertEquals(0.05, mastery(steve), 1e-9);
    }

    @Test
    void qualityTiersAndHarmonyOfRolledCigarettes() {
        StandinPlayer steve = join("Steve");
        PlayerData data = data(steve);
        // Predisposition 0 removes the -2..2 x 0.5 term, so quality rests on the cut and the
        // mastery alone.
        data.setPredisposition(CigaretteType.MINT, 0);
        // Each roll's cut tobacco and the mastery it is collected with; every flavor is mint.
        List<String> cuts = List.of("cut ancient perfect perfect elite", "cut ancient perfect perfect elite",
                "cut ancient perfect perfect elite", "cut virginia rough dried", "cut caravan bad raw");
        // The first two rolls differ only in mastery, so for this cut Golden needs more than
        // 0.2375; at 1.0 the same cut is Vintage.
        double[] mastery = {0.25, 0.2375, 1.0, 0.5, 0.0};
        List<CigaretteQuality> expected = List.of(CigaretteQuality.GOLDEN, CigaretteQuality.BLUE,
                CigaretteQuality.VINTAGE, CigaretteQuality.BLUE, CigaretteQuality.STANDARD);
        // An empty text always passes says, so no reply is checked for the three neutral rolls.
        List<String> harmony = List.of("", "", "", "The flavor clashes with the tobacco.",
                "The caravan tobacco fights this flavor a little.");
        Location[] rollers = new Location[cuts.size()];
        // Rollers stand at x = 2, 5, 8, 11 and 14, each loaded with its own cut.
        for (int i = 0; i < rollers.length; i++) use(steve, cuts.get(i), rollers[i] = place(steve, "roller", 2 + 3 * i));
        // The mistake: a wrong item on an empty machine only explains what it takes.
        assertEquals(32, use(steve, "paper", place(steve, "roller", 20)).getAmount());
        says(steve, "Load cut tobacco, or 3 elite perfect leaves for a cigar.");
        // Every roll is flavored and finished before any is collected, so only the mastery set at
        // collection differs.
        for (Location roller : rollers) {
            use(steve, "flavor mint bottle", roller);
            rollDone(roller);
        }
        for (int i = 0; i < rollers.length; i++) {
            data.setMastery(mastery[i]);
            use(steve, null, rollers[i]);
            ItemStack cigs = product(steve);
            assertEquals(expected.get(i), items().getCigaretteQuality(cigs), cuts.get(i) + " at mastery " + mastery[i]);
            says(steve, harmony.get(i));
            // Mint is neutral with ancient tobacco, clashes with virginia, and gives caravan's own
            // clash.
            assertEquals(i < 3 ? FlavorHarmony.NEUTRAL : i == 3 ? FlavorHarmony.CLASHED : FlavorHarmony.CARAVAN_CLASHED,
                    items().getFlavorHarmony(cigs));
        }
        assertTrue(hasAchievement(steve, BrarevikAchievement.PERFECTIONIST));
    }

    @Test
    void rollingPressMakesEightCigarettesPerFuelledBatch() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "rollingpress", 2);
        Location other = place(steve, "rollingpress", 5);
        says(steve, "Rolling press placed.");
        use(steve, "flavor vanilla bottle", loc);
        says(steve, "Flavor set: Vanilla.");
        use(steve, "flavor mint bottle", other);
        // All ten cut tobacco are taken, out of room for 64.
        assertEquals(0, use(steve, "cut virginia perfect perfect elite --amount 10", loc).getAmount());
        says(steve, "Tobacco: 10/64.");
        // The mistake: once a press has a flavor it takes no other.
        assertEquals(1, use(steve, "flavor vanilla bottle", other).getAmount());
        says(steve, "The press already holds a different flavor.");
        use(steve, "paper", loc);
        says(steve, "Paper: 32/64.");
        use(steve, "fuelpellets --amount 1", loc);
        says(steve, "Fuel added. 20 s of fuel.");

        // 180 ticks bring no batch yet; 20 more finish one.
        server.tick(180);
        assertEquals(List.of(), drops(loc));
        server.tick(20);
        List<ItemStack> out = drops(loc);
        assertEquals(1, out.size());
        // A batch lies on the ground near the press as one stack of 8.
        assertEquals(8, out.get(0).getAmount());
        assertProduct(out.get(0), CigaretteType.VANILLA, CigaretteQuality.GOLDEN, FlavorHarmony.MATCHED, TobaccoType.VIRGINIA);
        RollingPress press = plugin.getStationManager().getRollingPress(loc);
        // The batch used 8 tobacco (10 to 2) and 1 paper (32 to 31); fuel fell from 20 s to 10 s
        // over the 200 ticks.
        assertEquals(List.of(2, 31, 10), List.of(press.getTobaccoAmount(), press.getPaperAmount(), press.getFuelSeconds()));
    }
}

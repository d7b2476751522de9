/*
 * Exercises the manual drying rack and the fuelled auto drying rack. Server ticks drive particles,
 * ejection and fuel, but drying time is measured from wall-clock start times, so the tests set
 * those directly. backdate gives the first leaves a chosen age. elapse ticks the server and pushes
 * every start time back by the same span. Leaf displays are found as item-display entities above a
 * rack, and the drying timer's reply is parsed for seconds. The cases trace where drying levels
 * switch, how weather and a roof scale drying, and how the auto rack uses fuel.
 */
package com.brarevik.station;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.brarevik.data.DryingLevel;

import standin.StandinPlayer;

class DryingTest extends StationTestBase {

    private DryingStation rack(Location loc) {
        return plugin.getStationManager().getDryingStation(loc);
    }

    /**
     * Ages are given in seconds, in hang order: the i-th value goes to the i-th leaf entry. The
     * manual rack is used when one stands at that spot, otherwise the auto rack.
     */
    private void backdate(Location loc, long... secondsAgo) {
        long now = System.currentTimeMillis();
        DryingStation rack = rack(loc);
        AutoDryingRack auto = plugin.getStationManager().getAutoDryingRack(loc);
        for (int i = 0; i < secondsAgo.length; i++) {
            if (rack != null) rack.getLeafEntries().get(i).setStartTime(now - secondsAgo[i] * 1000);
            else auto.getLeafEntries().get(i).setStartTime(now - secondsAgo[i] * 1000);
        }
    }

    /** Ticks the seconds by and moves the racks' leaves back as far, as that much wall time would. */
    private void elapse(int seconds, Location... racks) {
        // Ticks alone do not move the clock the racks compare start times against, so shifting the
        // start times back stands for the time that passed.
        server.tick(20 * seconds);
        for (Location loc : racks) {
            DryingStation rack = rack(loc);
            AutoDryingRack auto = plugin.getStationManager().getAutoDryingRack(loc);
            if (rack != null) rack.getLeafEntries().forEach(e -> e.setStartTime(e.getStartTime() - seconds * 1000L));
            if (auto != null) auto.getLeafEntries().forEach(e -> e.setStartTime(e.getStartTime() - seconds * 1000L));
        }
    }

    private List<ItemDisplay> leafDisplayList(Location loc) {
        // The search box reaches one block each way around the centre of the block above the rack,
        // where the hung leaves show.
        return world.getNearbyEntities(loc.clone().add(0.5, 1, 0.5), 1, 1, 1).stream()
                .filter(e -> e instanceof ItemDisplay d && items().isTobaccoLeaf(d.getItemStack())).map(ItemDisplay.class::cast).toList();
    }

    private long leafDisplays(Location loc) {
        return leafDisplayList(loc).size();
    }

    /** The drying timer reads out the expected seconds for the rack's first leaf (or one more, as time runs). */
    private void timerReads(int expected, StandinPlayer p, Location loc) {
        timerClick(p, loc);
        // Takes the first number between ": " and " s"; it may be negative.
        Matcher m = Pattern.compile(": (-?\\d+) s").matcher(chat(p));
        assertTrue(m.find(), chat(p));
        // One second more is accepted because the wall clock may pass a second between setting the
        // times and reading the timer.
        assertTrue(List.of(expected, expected + 1).contains(Integer.parseInt(m.group(1))), expected + ": " + chat(p));
    }

    @Test
    void dryingRackHangsLeavesAndGivesThemBackDried() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "dryrack", 2);
        says(steve, "Drying rack placed");
        ItemStack hand = hold(steve, "leaf virginia raw --amount 5");
        // The click is cancelled and the rack takes one leaf of the five.
        assertTrue(click(steve, loc).isCancelled());
        says(steve, "Leaf hung (1/16)");
        // Sneaking hangs every leaf left in hand at once, here four, up to the rack's sixteen.
        sneakClick(steve, loc);
        says(steve, "Hung 4 leaves (5/16)");
        assertEquals(0, hand.getAmount());
        assertEquals(5, leafDisplays(loc));
        // Each leaf lies flat, its face (the item's z axis) turned up or down whatever its spin.
        for (ItemDisplay shown : leafDisplayList(loc)) {
            Transformation t = shown.getTransformation();
            // Rotating the z axis by the left and then the right rotation must give y of plus or
            // minus one, so the leaf's face points straight up or down.
            assertEquals(1, Math.abs(t.getLeftRotation().mul(t.getRightRotation()).transform(new Vector3f(0, 0, 1)).y), 1e-4, t.toString());
        }

        // Four leaves are set to 200 s and the last to 310 s; the plain click below takes the 310
        // s leaf.
        backdate(loc, 200, 200, 200, 200, 310);
        hold(steve, null);
        click(steve, loc);
        ItemStack leaf = inventoryItems(steve).get(0);
        // Stored seconds are cut down to the level's starting threshold: 310 s becomes 300
        // (Perfect), and further down 200 s becomes 180 (Dried).
        assertEquals(300, items().getDryingSeconds(leaf));
        assertEquals(DryingLevel.PERFECT, items().getDryingLevel(leaf));
        assertEquals("tobacco_leaf_dried_virginia", model(leaf));
        says(steve, "Took a leaf: · Perfect (4 left)");

        sneakClick(steve, loc);
        says(steve, "Took 4 leaves: 4x Dried");
        assertEquals(4, inventoryItems(steve).stream().filter(i -> items().getDryingSeconds(i) == 180).mapToInt(ItemStack::getAmount).sum());
        assertTrue(rack(loc).isEmpty());
        assertEquals(0, leafDisplays(loc));
    }

    @Test
    void dryingLevelsFollowTheThresholds() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "dryrack", 2);
        hold(steve, "leaf oriental raw --amount 8");
        sneakClick(steve, loc);
        // The ages sit two seconds before and right at each threshold: 60 Damp, 180 Dried, 300
        // Perfect, 420 Overdried. Each pair therefore splits across a level.
        backdate(loc, 58, 60, 178, 180, 298, 300, 418, 420);

        use(steve, "paper", loc);
        // The leaves at 58, 178, 298 and 418 s are each two seconds from the next level, hence "in
        // 2 s". Only the leaf at 420 s is overdried.
        says(steve, "Drying rack: 8 leaves", "Raw: 1", "Damp: 2", "Dried: 2", "Perfect: 2", "Overdried: 1",
                "Next drying level in 2 s.");
        server.tick(20);
        // A tick later the overdried leaf gives off red dust.
        assertTrue(world.particles().stream().anyMatch(p -> p.particle() == Particle.DUST), "red dust: overdried");

        hold(steve, null);
        sneakClick(steve, loc);
        List<Integer> seconds = inventoryItems(steve).stream().flatMap(i -> Collections.nCopies(i.getAmount(),
                items().getDryingSeconds(i)).stream()).sorted().toList();
        // Taken out, each age is cut down to its threshold (58 becomes 0, 178 becomes 60, and so
        // on). Each stored level must match the level the config gives for those seconds.
        assertEquals(List.of(0, 60, 60, 180, 180, 300, 300, 420), seconds);
        assertTrue(inventoryItems(steve).stream().allMatch(i -> items().getDryingLevel(i)
                == plugin.getConfigManager().getDryingLevel(items().getDryingSeconds(i))));

        // The mistake: a wrong item on an empty rack only says it is empty.
        ItemStack paper = use(steve, "paper", loc);
        says(steve, "The rack is empty.");
        // The refused paper keeps all 32.
        assertEquals(32, paper.getAmount());
    }

    @Test
    void rainAndThunderSlowDryingOnlyUnderOpenSky() {
        StandinPlayer steve = join("Steve");
        Location open = place(steve, "dryrack", 2);
        Location roofed = place(steve, "dryrack", 4);
        // A stone block above the second rack roofs it over.
        Block roof = world.getBlockAt(4, 67, 3);
        roof.setType(Material.STONE);
        use(steve, "leaf virginia raw", open);
        use(steve, "leaf virginia raw", roofed);
        backdate(open, 100);
        backdate(roofed, 100);

        // Ten seconds of rain count as five under open sky, ten under a roof.
        world.setStorm(true);
        elapse(10, open, roofed);
        // Under open sky, ten seconds of rain count as five, so 100 + 5 = 105. Under the roof they
        // count in full, so 100 + 10 = 110.
        timerReads(105, steve, open);
        timerReads(110, steve, roofed);

        // A roof built over one rack and broken over the other swap them; thunder counts three in ten.
        place(steve, new ItemStack(Material.STONE), world.getBlockAt(2, 70, 3));
        fire(new BlockBreakEvent(roof, steve));
        roof.setType(Material.AIR);
        world.setThundering(true);
        elapse(10, open, roofed);
        // Now roofed, the first rack counts the full ten seconds: 105 + 10 = 115. Under open sky
        // in thunder, the second counts three: 110 + 3 = 113.
        timerReads(115, steve, open);
        timerReads(113, steve, roofed);
    }

    @Test
    void autoRackBurnsFuelAndEjectsLeavesOnceDried() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "autodryrack", 6);
        says(steve, "Auto drying rack placed.");
        // The whole pellet stack goes in and gives 1280 s, 20 s for each of 64 pellets.
        assertEquals(0, use(steve, "fuelpellets", loc).getAmount());
        says(steve, "Fuel added. 1280 s of fuel.");
        ItemStack leaves = hold(steve, "leaf burley raw --amount 6");
        sneakClick(steve, loc);
        // The auto rack holds four leaves, so two of the six stay in hand.
        says(steve, "Added 4 leaves (4/4)");
        assertEquals(2, leaves.getAmount());

        // Only the first two entries are backdated. In these readings the auto rack counts each
        // second twice: 150 s reads as 300 s (Perfect), and that leaf is ejected within one tick.
        // The 100 s leaf reads as 200 s.
        backdate(loc, 150, 100);
        server.tick(20);
        List<ItemStack> ejected = drops(loc);
        assertEquals(1, ejected.size());
        // The ejected leaf keeps 300 s, the perfect threshold.
        assertEquals(300, items().getDryingSeconds(ejected.get(0)));
        assertEquals(DryingLevel.PERFECT, items().getDryingLevel(ejected.get(0)));
        assertTrue(world.sounds().stream().anyMatch(s -> s.sound() == Sound.ENTITY_ITEM_PICKUP));

        use(steve, null, loc);
        // One second of ticking burned one second of fuel. The remaining leaf, 100 s in, shows 200
        // s.
        says(steve, "Fuel: 1279 s", "Leaves: 3/4", "Burley: Dried (200 s)");
        // 1279 s of fuel still shows as 64 pellets, so the fuel slot is full.
        assertEquals(64, use(steve, "fuelpellets", loc).getAmount());
        says(steve, "The fuel slot is full.");
    }

    @Test
    void autoRackWithoutFuelHoldsItsProgress() {
        StandinPlayer steve = join("Steve");
        Location loc = place(steve, "autodryrack", 6);
        use(steve, "leaf dark_fired raw", loc);
        says(steve, "Leaf added (1/4)");
        // Fifty seconds on the clock reads as 100 s. The five seconds elapsed afterwards add
        // nothing without fuel, so the leaf stays at 100 s.
        backdate(loc, 50);
        elapse(5, loc);
        use(steve, null, loc);
        says(steve, "Dark Fired: Damp (100 s)", "No fuel! Add fuel pellets.");
        // The mistake: any other item only explains what the rack takes.
        assertEquals(32, use(steve, "paper", loc).getAmount());
        says(steve, "Right-click with tobacco leaves or fuel pellets");
    }

    @Test
    void dryingTimerReadsBothKindsOfRack() {
        StandinPlayer steve = join("Steve");
        Location rack = place(steve, "dryrack", 2);
        Location auto = place(steve, "autodryrack", 6);
        Location empty = place(steve, "dryrack", 10);
        use(steve, "leaf virginia raw", rack);
        use(steve, "leaf oriental raw", auto);
        // The manual rack's leaf at 200 s is Dried. The auto rack's leaf at 50 s reads 100 s,
        // which is Damp.
        backdate(rack, 200);
        backdate(auto, 50);

        // The timer click is cancelled, and reading the rack takes no leaf from it.
        assertTrue(timerClick(steve, rack).isCancelled());
        says(steve, "--- Drying timer ---", "Leaves: 1", "Virginia: 200 s (Dried)");
        assertTrue(steve.sounds().stream().anyMatch(s -> s.sound() == Sound.BLOCK_NOTE_BLOCK_CHIME));
        assertEquals(1, rack(rack).getTotalLeaves());

        // A plain stone block draws the third reply, the one for a block that is not a rack.
        Block stone = world.getBlockAt(2, 63, 8);
        stone.setType(Material.STONE);
        // The auto rack, the empty rack and the stone are read in that order, matching the three
        // replies below.
        for (Block block : List.of(world.getBlockAt(auto), world.getBlockAt(empty), stone))
            rightClickBlock(steve, block);
        says(steve, "Oriental: 100 s (Damp)", "Nothing is drying here.", "That isn't a drying rack.");
    }
}

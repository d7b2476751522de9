/*
 * Exercises the plug-in's public API from the side of another plug-in. Each test joins players,
 * places and loads stations or registers new types through BrarevikAPI's static methods, then
 * checks what the API returns, what survives restart(), and which events reach listeners the test
 * registers itself. The inherited helpers (join, give, use, place, rightClick, restart, pause)
 * drive the server, while the nested Recorder and Claims listeners collect what a third party
 * would hear. Registered types stay in static registries for the whole JVM, so every test picks
 * ids with a prefix of its own and no id may repeat between tests.
 */
package com.brarevik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.PlayerData;
import com.brarevik.data.SmokeEffect;
import com.brarevik.data.TobaccoType;
import com.brarevik.protection.PlayerActions;
import com.brarevik.station.StationBreakCheckEvent;
import com.brarevik.station.StationManager;

import net.kyori.adventure.text.format.NamedTextColor;
import standin.StandinPlayer;

/**
 * J59-J63: the API as another plug-in uses it. The test plays that plug-in: it calls BrarevikAPI's static methods and
 * registers listeners of its own. Registered types stay in the JVM's registries, so each test uses names of its own.
 */
class ApiTest extends PlayerActions {

    /** The other plug-in's listener: records every Brarevik event it hears. */
    public static class Recorder implements Listener {
        /**
         * Holds events in arrival order across all three handlers; it is never cleared, so a test
         * that needs silence checks that it is empty rather than counting new entries.
         */
        final List<Event> heard = new ArrayList<>();
        /**
         * One handler per event type, with no ignoreCancelled flag, so by Bukkit's default even
         * cancelled events are recorded.
         */
        @EventHandler public void tobacco(BrarevikTobaccoEvent e) { heard.add(e); }
        @EventHandler public void puff(BrarevikPuffEvent e) { heard.add(e); }
        @EventHandler public void addiction(BrarevikAddictionChangeEvent e) { heard.add(e); }

        <T extends Event> List<T> of(Class<T> type) {
            // Filters by runtime type and keeps the order heard: with heard = [tobacco, puff,
            // tobacco], of(BrarevikTobaccoEvent.class) returns the two tobacco events in that
            // order, as an unmodifiable list from Stream.toList.
            return heard.stream().filter(type::isInstance).map(type::cast).toList();
        }
    }

    /**
     * Puts the item in the main hand, optionally one in the off hand, then right-clicks the air or
     * the given block; a null off hand leaves whatever was already held there.
     */
    private void rightClick(StandinPlayer p, ItemStack main, ItemStack off, Block block) {
        p.getInventory().setItemInMainHand(main);
        if (off != null) p.getInventory().setItemInOffHand(off);
        if (block == null) rightClick(p);
        else rightClickBlock(p, block);
    }

    /** J59: an add-on flavour and tobacco are given by /brarevik give; a pipe of the tobacco gives the flavour's effects and tolerance, which is saved. */
    @Test
    void addonFlavorAndTobaccoWorkInGiveAndSmoking() {
        // The id carries the APITEST_ prefix because registration refuses an id without a prefix,
        // as the bare LIME case in apiErrorPaths shows.
        CigaretteType lime = new CigaretteType("APITEST_LIME", "Lime", NamedTextColor.GREEN, Material.LIME_DYE, 80);
        // The flavour is registered before the tobacco, since registerTobacco refuses a base
        // flavour that is not yet registered.
        BrarevikAPI.registerFlavor(lime, List.of(new SmokeEffect(PotionEffectType.LUCK, 30, 0, 1, false)));
        TobaccoType leaf = new TobaccoType("APITEST_LEAF", "Test Leaf", 4000, 0, new String[0], 0.0, 6);
        // The matched and clashed sets must not share a flavour and may hold only registered ones;
        // apiErrorPaths checks both refusals.
        BrarevikAPI.registerTobacco(leaf, lime, Set.of(CigaretteType.MINT), Set.of(CigaretteType.SHADOW));

        StandinPlayer steve = join("Steve");
        // Tab completion lists the new flavour in lower case, so registration alone is enough to
        // reach the give command's arguments.
        assertTrue(server.tabComplete(steve, "brarevik give cigarette ").contains("apitest_lime"),
                server.tabComplete(steve, "brarevik give cigarette ").toString());
        ItemStack cigarettes = give(steve, "cigarette apitest_lime golden");
        assertEquals(lime, items().getCigaretteType(cigarettes));
        // With no count on the command line, ten cigarettes arrive, the same default the built-in
        // flavours get.
        assertEquals(10, cigarettes.getAmount());
        assertEquals(leaf, items().getTobaccoType(give(steve, "seeds apitest_leaf")));

        PlayerData data = data(steve);
        data.setPredispositionGenerated(true);
        ItemStack pipe = give(steve, "pipe");
        // The first right-click holds the pipe with cut tobacco of the new leaf in the off hand,
        // which loads the pipe; the second uses what is now in the main hand, the loaded pipe, to
        // smoke it.
        rightClick(steve, pipe, give(steve, "cut apitest_leaf"), null);
        rightClick(steve, steve.getInventory().getItemInMainHand(), null, null);
        assertTrue(steve.hasPotionEffect(PotionEffectType.LUCK), "the add-on flavour's effect missing: " + steve.getActivePotionEffects());
        // The tolerance is read before restart() and compared with data(steve) fetched afterwards,
        // so the second value comes from what the restart loaded.
        double tolerance = data.getTolerance(lime);
        assertTrue(tolerance > 0, "no tolerance for the add-on flavour");
        restart();
        assertEquals(tolerance, data(steve).getTolerance(lime), "add-on tolerance not saved");
    }

    /** J60: scores are read and set silently (no message, no event); the stage follows and they are kept across a restart. */
    @Test
    void addictionScoresAreReadAndSet() {
        // The recorder is registered to prove that the setters below fire no event at all.
        Recorder recorder = new Recorder();
        server.getPluginManager().registerEvents(recorder, plugin);
        StandinPlayer steve = join("Steve");
        UUID id = steve.getUniqueId();
        // Join messages are cleared first so the empty-inbox check below sees only what the
        // setters would have sent.
        steve.clearMessages();

        BrarevikAPI.setPhysicalScore(id, 25.0);
        BrarevikAPI.setPsychologicalScore(id, 8.0);
        assertEquals(25.0, BrarevikAPI.getPhysicalScore(id));
        assertEquals(8.0, BrarevikAPI.getPsychologicalScore(id));
        PlayerData data = BrarevikAPI.getPlayerData(id);
        // Setting a score moves the stage straight to its target, and a physical score of 25 must
        // land on stage 2 or higher.
        assertEquals(data.getTargetPhysicalStage(), data.getPhysicalStage());
        assertTrue(data.getPhysicalStage() >= 2, "stage " + data.getPhysicalStage());
        assertTrue(steve.messages().isEmpty() && recorder.heard.isEmpty(), steve.messages() + " " + recorder.heard);
        // NaN and infinities are refused with IllegalArgumentException; these calls come after the
        // valid sets, so the kept values stay 25 and 8.
        assertThrows(IllegalArgumentException.class, () -> BrarevikAPI.setPhysicalScore(id, Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> BrarevikAPI.setPsychologicalScore(id, Double.POSITIVE_INFINITY));

        // restart() reloads the plug-in, so the scores read afterwards come from storage keyed by
        // the same UUID.
        restart();
        assertEquals(25.0, BrarevikAPI.getPhysicalScore(id), "physical score not kept");
        assertEquals(8.0, BrarevikAPI.getPsychologicalScore(id), "psychological score not kept");
    }

    /**
     * All stations sit in one row at y = 64, z = 1, and at(n) is the block at x = n, matching the
     * loop that places kinds[i] at x = i + 1.
     */
    private Location at(int x) {
        return new Location(world, x, 64, 1);
    }

    /** J61: each of the twelve extract methods takes its item out of a station a player loaded. */
    @Test
    void itemsArePulledOutOfEveryStation() {
        StandinPlayer steve = join("Steve");
        steve.setGameMode(GameMode.SURVIVAL);
        // The order decides position: dryrack at x = 1 through packer at x = 7, which every at(n)
        // call below relies on.
        String[] kinds = {"dryrack", "autodryrack", "cuttingmachine", "rollingpress", "packingpress", "roller", "packer"};
        for (int i = 0; i < kinds.length; i++) place(steve, give(steve, kinds[i]), world.getBlockAt(i + 1, 64, 1));
        ItemStack leaf = give(steve, "leaf virginia dried");
        // Eight cut tobacco go into the rolling press and come back as a stack of eight, while the
        // rolling machine at x = 6 hands back only one.
        ItemStack cut = give(steve, "cut virginia --amount 8");
        ItemStack cigarettes = give(steve, "cigarette mint standard 5");
        ItemStack fuel = give(steve, "fuelpellets --amount 3");
        // A machine takes one click per 300 ms (a drying rack or rolling machine per 200 ms), so the loading goes round them.
        use(steve, at(1), leaf.clone());
        use(steve, at(2), leaf.clone());
        use(steve, at(3), fuel.clone());
        use(steve, at(4), cut.clone());
        use(steve, at(5), cigarettes.clone());
        use(steve, at(6), cut.clone());
        use(steve, at(7), cigarettes.clone());
        // The 310 ms pause clears the longest per-click limit, 300 ms, with a small margin, so
        // every station accepts its next click.
        pause(310);
        // Second round: fuel for the auto rack, leaf for the cutting machine, paper for the
        // rolling press and cardboard for the packing press.
        use(steve, at(2), fuel.clone());
        use(steve, at(3), leaf.clone());
        use(steve, at(4), give(steve, "paper --amount 2"));
        use(steve, at(5), give(steve, "cardboard --amount 1"));
        pause(310);
        // Third round fills the last inputs: fuel for the rolling press and a plain red dye for
        // the packing press.
        use(steve, at(4), fuel.clone());
        use(steve, at(5), new ItemStack(Material.RED_DYE));

        StationManager sm = plugin.getStationManager();
        // Each check takes the returned stack, its kind and the expected amount; the station's
        // state is then read to confirm the item really left it.
        check(BrarevikAPI.extractLeafFromDryingStation(at(1)), items()::isTobaccoLeaf, 1);
        assertTrue(sm.getDryingStation(at(1)).isEmpty());
        // The leaf's display entity floats one block above the rack, at y = 65 and x = 1, and none
        // may remain once the leaf is out.
        assertTrue(world.getEntitiesByClass(ItemDisplay.class).stream().noneMatch(d -> d.getLocation().getBlockY() == 65
                && d.getLocation().getBlockX() == 1), "the leaf display stayed");
        // The auto rack is addressed by slot: 0 is the first leaf and 4 holds the fuel, which
        // comes back as the whole stack of three.
        check(BrarevikAPI.extractItemFromAutoDryingRack(at(2), 0), items()::isTobaccoLeaf, 1);
        check(BrarevikAPI.extractItemFromAutoDryingRack(at(2), 4), items()::isFuelPellets, 3);
        assertTrue(sm.getAutoDryingRack(at(2)).getLeafEntries().isEmpty() && !sm.getAutoDryingRack(at(2)).hasFuel());
        // The leaf was given already dried, so it comes back passing isDriedTobaccoLeaf rather
        // than isTobaccoLeaf.
        check(BrarevikAPI.extractLeafFromCuttingMachine(at(3)), items()::isDriedTobaccoLeaf, 1);
        check(BrarevikAPI.extractFuelFromCuttingMachine(at(3)), items()::isFuelPellets, 3);
        assertFalse(sm.getCuttingMachine(at(3)).hasItem() || sm.getCuttingMachine(at(3)).hasFuel());
        check(BrarevikAPI.extractTobaccoFromRollingPress(at(4)), items()::isCutTobacco, 8);
        check(BrarevikAPI.extractPaperFromRollingPress(at(4)), items()::isCigarettePaper, 2);
        check(BrarevikAPI.extractFuelFromRollingPress(at(4)), items()::isFuelPellets, 3);
        check(BrarevikAPI.extractCigarettesFromPackingPress(at(5)), items()::isCigarette, 5);
        check(BrarevikAPI.extractCardboardFromPackingPress(at(5)), items()::isCardboard, 1);
        check(BrarevikAPI.extractDyeFromPackingPress(at(5)), i -> i.getType() == Material.RED_DYE, 1);
        assertFalse(sm.getPackingPress(at(5)).hasItems());
        check(BrarevikAPI.extractLeafFromRollingStation(at(6)), items()::isCutTobacco, 1);
        assertFalse(sm.getRollingStation(at(6)).hasLeaf());
        // The packing station returns a list with one element per loaded cigarette, so the stack
        // of five comes back as five entries.
        List<ItemStack> packed = BrarevikAPI.extractCigarettesFromPackingStation(at(7));
        assertEquals(5, packed.size(), String.valueOf(packed));
        assertTrue(packed.stream().allMatch(items()::isCigarette));
        assertTrue(sm.getPackingStation(at(7)).getLoadedCigarettes().isEmpty());
    }

    /** J61: a leaf pulled out of an auto drying rack keeps the drying it reached, snapped to that level's start. */
    @Test
    void autoRackLeafKeepsItsDrying() {
        StandinPlayer steve = join("Steve");
        place(steve, give(steve, "autodryrack"), world.getBlockAt(1, 64, 1));
        use(steve, at(1), give(steve, "leaf oriental"));
        plugin.getStationManager().getAutoDryingRack(at(1)).getLeafEntries().get(0)
                .setStartTime(System.currentTimeMillis() - 100_000); // 200 s at double speed: Dried
        ItemStack leaf = BrarevikAPI.extractItemFromAutoDryingRack(at(1), 0);
        // The leaf reports 180 drying seconds rather than the 200 it reached: the value is snapped
        // down to the start of the level it got to.
        assertEquals(180, items().getDryingSeconds(leaf));
        assertEquals(TobaccoType.ORIENTAL, items().getTobaccoType(leaf));
    }

    /**
     * Function<ItemStack, Boolean> lets method references such as items()::isTobaccoLeaf be passed
     * in; a null item fails first with its own message.
     */
    private static void check(ItemStack item, Function<ItemStack, Boolean> kind, int amount) {
        assertNotNull(item, "nothing extracted");
        assertTrue(kind.apply(item), "wrong item " + item);
        assertEquals(amount, item.getAmount(), "amount of " + item);
    }

    /** Error paths: no station there, an empty or flavoured station, a bad slot, unknown or malformed type names. */
    @Test
    void apiErrorPaths() {
        // No station was ever placed at 30, 64, 30, so every extract method is called at an empty
        // spot.
        Location nowhere = new Location(world, 30, 64, 30);
        // Arrays.asList is used because List.of rejects null elements, and every entry here is
        // expected to be null.
        List<Object> none = Arrays.asList(BrarevikAPI.extractLeafFromDryingStation(nowhere),
                BrarevikAPI.extractItemFromAutoDryingRack(nowhere, 0), BrarevikAPI.extractLeafFromCuttingMachine(nowhere),
                BrarevikAPI.extractFuelFromCuttingMachine(nowhere), BrarevikAPI.extractTobaccoFromRollingPress(nowhere),
                BrarevikAPI.extractPaperFromRollingPress(nowhere), BrarevikAPI.extractFuelFromRollingPress(nowhere),
                BrarevikAPI.extractCigarettesFromPackingPress(nowhere), BrarevikAPI.extractCardboardFromPackingPress(nowhere),
                BrarevikAPI.extractDyeFromPackingPress(nowhere), BrarevikAPI.extractLeafFromRollingStation(nowhere),
                BrarevikAPI.extractCigarettesFromPackingStation(nowhere));
        assertTrue(none.stream().allMatch(o -> o == null), none.toString());

        StandinPlayer steve = join("Steve");
        place(steve, give(steve, "autodryrack"), world.getBlockAt(1, 64, 1));
        place(steve, give(steve, "roller"), world.getBlockAt(2, 64, 1));
        // An empty rack gives null for slot 0 instead of throwing.
        assertNull(BrarevikAPI.extractItemFromAutoDryingRack(at(1), 0), "leaf from an empty rack");
        use(steve, at(1), give(steve, "leaf virginia"));
        // The rack holds one leaf, in slot 0, so slot 7 yields null.
        assertNull(BrarevikAPI.extractItemFromAutoDryingRack(at(1), 7), "slot 7");
        use(steve, at(2), give(steve, "cut virginia"));
        // The 250 ms pause exceeds the rolling machine's 200 ms click limit, so the flavour bottle
        // is accepted.
        pause(250);
        use(steve, at(2), give(steve, "flavor mint bottle"));
        // Once a flavour has gone in, the leaf is locked: the extract returns null and the station
        // still holds the leaf.
        assertNull(BrarevikAPI.extractLeafFromRollingStation(at(2)), "leaf taken after the flavour was added");
        assertTrue(plugin.getStationManager().getRollingStation(at(2)).hasLeaf());

        // Inventory and messages are cleared so the next two commands are judged on their own.
        steve.getInventory().clear();
        steve.clearMessages();
        command(steve, "brarevik give cigarette apierr_nosuch golden");
        command(steve, "brarevik give seeds apierr_nosuch");
        assertTrue(steve.getInventory().isEmpty(), "something given for an unknown type");
        // Only the first message is compared; the unknown type is reported as an invalid argument,
        // followed by the list of known types.
        assertEquals(List.of("Invalid argument."), steve.messages().subList(0, 1));
        assertTrue(chat(steve).contains("Available types:") && chat(steve).toLowerCase().contains("virginia"), chat(steve));

        // Three ids probe registration: LIME has no prefix, apierr_lime is lower case, and
        // APIERR_UNREG is built but never registered.
        CigaretteType bare = new CigaretteType("LIME", "Lime", NamedTextColor.GREEN, Material.LIME_DYE, 81);
        CigaretteType lower = new CigaretteType("apierr_lime", "Lime", NamedTextColor.GREEN, Material.LIME_DYE, 82);
        CigaretteType unregistered = new CigaretteType("APIERR_UNREG", "Unreg", NamedTextColor.GREEN, Material.LIME_DYE, 83);
        assertThrows(IllegalArgumentException.class, () -> BrarevikAPI.registerFlavor(bare, List.of()), "id without a prefix");
        // The constructor upper-cases the id, so the later duplicate written in upper case clashes
        // with it.
        assertEquals("APIERR_LIME", lower.name(), "ids are upper-cased");
        BrarevikAPI.registerFlavor(lower, List.of());
        assertThrows(IllegalArgumentException.class, () -> BrarevikAPI.registerFlavor(
                new CigaretteType("APIERR_LIME", "Lime", NamedTextColor.GREEN, Material.LIME_DYE, 84), List.of()), "registered twice");
        TobaccoType tobacco = new TobaccoType("APIERR_LEAF", "Leaf", 4000, 0, new String[0], 0.0, 7);
        // A tobacco is refused when its base flavour is unregistered, when MINT is both matched
        // and clashed, and when a matched flavour is unregistered.
        assertThrows(IllegalArgumentException.class, () -> BrarevikAPI.registerTobacco(tobacco, unregistered, Set.of(), Set.of()));
        assertThrows(IllegalArgumentException.class, () -> BrarevikAPI.registerTobacco(tobacco, lower,
                Set.of(CigaretteType.MINT), Set.of(CigaretteType.MINT)), "matched and clashed");
        assertThrows(IllegalArgumentException.class, () -> BrarevikAPI.registerTobacco(tobacco, lower, Set.of(unregistered), Set.of()));
        // After three refusals the tobacco must be absent from the registry, so each refusal
        // happens before anything is added.
        assertFalse(TobaccoType.values().contains(tobacco), "a refused tobacco was registered");
    }

    /** J62: another plug-in hears planting and growth (BrarevikTobaccoEvent), a puff and the addiction change it causes. */
    @Test
    void eventsReachAnotherPlugin() {
        Recorder recorder = new Recorder();
        server.getPluginManager().registerEvents(recorder, plugin);
        StandinPlayer steve = join("Steve");
        // The farmland is at y = 63, so the seed is planted at y = 64, the location the planted
        // event reports.
        Block farmland = world.getBlockAt(5, 63, 5);
        farmland.setType(Material.FARMLAND);
        rightClick(steve, give(steve, "seeds virginia"), null, farmland);
        // Crops grow at most 20 times, stopping as soon as a second tobacco event arrives, which
        // bounds the loop whatever the growth chance.
        for (int i = 0; i < 20 && recorder.of(BrarevikTobaccoEvent.class).size() < 2; i++) world.growCrops();

        List<BrarevikTobaccoEvent> tobacco = recorder.of(BrarevikTobaccoEvent.class);
        assertEquals(List.of(BrarevikTobaccoEvent.Action.PLANTED, BrarevikTobaccoEvent.Action.GROWN),
                tobacco.stream().map(BrarevikTobaccoEvent::getAction).toList());
        assertEquals(steve, tobacco.get(0).getPlayer());
        assertEquals(new Location(world, 5, 64, 5), tobacco.get(0).getLocation());
        assertTrue(items().isTobaccoSeeds(tobacco.get(0).getResult()));
        // Growth happens without a player, so its event carries null.
        assertNull(tobacco.get(1).getPlayer(), "growth has no player");

        // The cigarette is built with one puff left, so a single use is its last puff.
        ItemStack lastPuff = items().createCigarette(CigaretteType.MINT, CigaretteQuality.STANDARD, 1, 1, 8);
        rightClick(steve, lastPuff, null, null);
        // Twenty ticks let any delayed work after the puff run before the events are counted.
        server.tick(20);
        List<BrarevikPuffEvent> puffs = recorder.of(BrarevikPuffEvent.class);
        assertEquals(1, puffs.size(), recorder.heard.toString());
        assertEquals(steve, puffs.get(0).getPlayer());
        // The event gives 0 puffs left, the count after the puff, while its item still shows 1,
        // the state before it.
        assertEquals(0, puffs.get(0).getPuffsLeft());
        assertEquals(1, items().getPuffsLeft(puffs.get(0).getCigaretteItem()), "the item before the puff");
        List<BrarevikAddictionChangeEvent> changes = recorder.of(BrarevikAddictionChangeEvent.class);
        assertEquals(1, changes.size(), recorder.heard.toString());
        assertEquals(steve.getUniqueId(), changes.get(0).getPlayerId());
        // Either score may rise, so the check accepts a rise in one or the other.
        assertTrue(changes.get(0).getPhysical() > changes.get(0).getOldPhysical()
                || changes.get(0).getPsychological() > changes.get(0).getOldPsychological(), "scores unchanged");
        // The event's new physical score equals what the API reads afterwards, so the event
        // carries the stored value.
        assertEquals(BrarevikAPI.getPhysicalScore(steve.getUniqueId()), changes.get(0).getPhysical());
    }

    /** A protection plug-in that cancels the dismantle check keeps a station in one spot only. */
    public static class Claims implements Listener {
        /**
         * The one protected block; it stays null until the test sets it, and null matches no
         * block.
         */
        Location claimed;
        final List<BlockBreakEvent> checks = new ArrayList<>();

        /**
         * LOW priority runs before handlers at NORMAL or higher.
         */
        @EventHandler(priority = EventPriority.LOW)
        public void onBreak(BlockBreakEvent event) {
            // Every check is recorded, cancelled or not, so the test can count both.
            checks.add(event);
            if (event.getBlock().getLocation().equals(claimed)) event.setCancelled(true);
        }
    }

    /** J63: hitting a station in a claimed spot is vetoed through StationBreakCheckEvent; elsewhere it is dismantled. */
    @Test
    void protectionPluginVetoesDismantling() {
        Claims claims = new Claims();
        server.getPluginManager().registerEvents(claims, plugin);
        StandinPlayer steve = join("Steve");
        steve.setGameMode(GameMode.CREATIVE);
        place(steve, give(steve, "dryrack"), world.getBlockAt(1, 64, 1));
        place(steve, give(steve, "dryrack"), world.getBlockAt(2, 64, 1));
        claims.claimed = at(1);

        // Hitting each rack's interaction entity is what starts a dismantle; the damage event is
        // the same one a player's punch would produce.
        for (int x = 1; x <= 2; x++) fire(new EntityDamageByEntityEvent(steve, interaction(at(x)), EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1));

        assertEquals(2, claims.checks.size(), claims.checks.toString());
        // Each check arrives as a StationBreakCheckEvent, a BlockBreakEvent carrying the hitting
        // player, so a listener written for block breaks also sees station dismantles.
        assertTrue(claims.checks.stream().allMatch(e -> e instanceof StationBreakCheckEvent && e.getPlayer() == steve));
        assertNotNull(plugin.getStationManager().getDryingStation(at(1)), "claimed rack dismantled");
        // The kept rack still has its barrier block and interaction entity; the dismantled one
        // leaves air and neither of them.
        assertEquals(Material.BARRIER, world.getBlockAt(1, 64, 1).getType());
        assertNotNull(interaction(at(1)));
        assertNull(plugin.getStationManager().getDryingStation(at(2)), "unclaimed rack kept");
        assertEquals(Material.AIR, world.getBlockAt(2, 64, 1).getType());
        assertNull(interaction(at(2)));
        // In creative mode a dismantle drops nothing.
        assertTrue(drops().isEmpty(), "a creative dismantle dropped the rack");
    }
}

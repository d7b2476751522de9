/*
 * Places each station and machine as a player and checks what stands at its spot: a barrier block,
 * exactly one tagged display and one interaction entity, and one database row. It then hits the
 * interaction three times and checks that all of that is gone and that the station item dropped.
 * The STATIONS rows drive the loop: the give kind picks the item, the message is matched in chat,
 * and the table name feeds the row count. A second test covers a veto through a listener, refused
 * block breaking, the hit count starting over after a pause, dropped contents and creative mode. A
 * third test checks that placed stations survive a restart.
 */
package com.brarevik.farming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.brarevik.station.StationBreakCheckEvent;

import standin.StandinPlayer;

/** J05: placing every station and machine, and dismantling it with three hits. */
class StationPlacementTest extends FarmTestBase {

    /** give kind, item id, placement message, table. */
    private static final String[][] STATIONS = {
            {"dryrack", "drying_rack", "Drying rack placed.", "drying_stations"},
            {"infuser", "infuser", "Infuser placed.", "infusers"},
            {"roller", "rolling_machine", "Rolling machine placed.", "rolling_stations"},
            {"cuttable", "cutting_table", "Cutting table placed.", "cutting_tables"},
            {"autodryrack", "auto_drying_rack", "Auto drying rack placed.", "auto_drying_racks"},
            {"cuttingmachine", "cutting_machine", "Cutting machine placed.", "cutting_machines"},
            {"rollingpress", "rolling_press", "Rolling press placed.", "rolling_presses"},
            {"packingpress", "packing_press", "Packing press placed.", "packing_presses"},
            {"packer", "packing_machine", "Packing machine placed.", "packing_stations_manual"},
            {"hookah", "hookah", "Hookah placed.", "hookah_stations"},
            {"blendingtable", "blending_table", "Blending table placed.", "blending_tables"},
    };

    /** The player places the given item kind at the block: the server puts the block, then fires BlockPlaceEvent. */
    private Block place(StandinPlayer player, String kind, Block at) {
        // If the place event was cancelled, the block is reset to air, so a refused placement
        // leaves no block and the later barrier check fails plainly.
        if (place(player, give(player, kind), at).isCancelled()) at.setType(Material.AIR);
        return at;
    }

    private void hit(StandinPlayer player, Block station) {
        // The hit targets the Interaction entity tagged station_display at the block, not the
        // barrier, because dismantling runs through entity damage.
        fire(new EntityDamageByEntityEvent(player, interaction("station_display", station), DamageCause.ENTITY_ATTACK, 1));
    }

    private int rows(String table, Block at, int expected) {
        // The coordinates bind to the three placeholders in x, y, z order; the expected count is
        // handed to awaitCount together with the query.
        return awaitCount(expected, "SELECT COUNT(*) FROM " + table + " WHERE x = ? AND y = ? AND z = ?", at.getX(), at.getY(), at.getZ());
    }

    private void assertStanding(Block at, String table) {
        // Each check demands exactly one match, so a duplicated display or interaction fails as
        // surely as a missing one.
        assertEquals(Material.BARRIER, at.getType(), "barrier at " + at);
        assertEquals(1, tagged(ItemDisplay.class, "station_display", at).size(), "display at " + at);
        assertEquals(1, tagged(Interaction.class, "station_display", at).size(), "interaction at " + at);
        assertEquals(1, rows(table, at, 1), table);
    }

    private void assertDismantled(Block at, String table) {
        assertEquals(Material.AIR, at.getType());
        // Entity.class matches displays and interactions alike, so a leftover of either kind fails
        // the check.
        assertEquals(List.of(), tagged(Entity.class, "station_display", at));
        assertEquals(0, rows(table, at, 0), table);
    }

    @Test
    void placeAndDismantleEveryStationAndMachine() {
        StandinPlayer steve = join("Steve");
        // Stations sit three blocks apart along x (0, 3, 6 … 30 for the eleven rows), so no two
        // share a block.
        for (int i = 0; i < STATIONS.length; i++) {
            String[] s = STATIONS[i];
            // Messages are cleared per station so the contains check sees only this placement's
            // message.
            steve.clearMessages();
            Block at = place(steve, s[0], world.getBlockAt(i * 3, 64, 0));
            assertTrue(chat(steve).contains(s[2]), s[0] + ": " + chat(steve));
            assertStanding(at, s[3]);

            steve.actionBars().clear();
            clearDrops();
            // Three hits give only two action-bar lines: the first two show progress and the third
            // dismantles without a progress line.
            for (int h = 0; h < 3; h++) hit(steve, at);
            assertEquals(List.of("Dismantling... [■□□]", "Dismantling... [■■□]"), steve.actionBars(), s[0]);
            assertDismantled(at, s[3]);
            // Exactly one item with the station's id must drop, so the station is neither lost nor
            // doubled.
            assertEquals(1, drops(s[1]).size(), s[0] + " item back");
        }
    }

    @Test
    void dismantlingRules() {
        StandinPlayer steve = join("Steve");
        Block rack = place(steve, "dryrack", world.getBlockAt(0, 64, 0));
        // A protection plug-in vetoes the dismantling through StationBreakCheckEvent.
        boolean[] veto = {true};
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onCheck(BlockBreakEvent event) {
                // Only the StationBreakCheckEvent subclass is cancelled; ordinary BlockBreakEvents
                // pass, so the refusal further down comes from the plug-in itself.
                if (veto[0] && event instanceof StationBreakCheckEvent) event.setCancelled(true);
            }
        }, plugin);
        for (int h = 0; h < 3; h++) hit(steve, rack);
        // A vetoed hit shows no progress line at all.
        assertEquals(List.of(), steve.actionBars());
        assertStanding(rack, "drying_stations");
        veto[0] = false;

        // Breaking the barrier like a block is refused.
        assertTrue(fire(new BlockBreakEvent(rack, steve)).isCancelled());
        assertStanding(rack, "drying_stations");

        // Hits more than 4 s apart start the count again.
        hit(steve, rack);
        hit(steve, rack);
        // 81 ticks is just over 4 s at 20 ticks a second, so the next hit falls outside the window
        // and the bar restarts at the first step.
        server.tick(81);
        hit(steve, rack);
        assertEquals("Dismantling... [■□□]", steve.actionBars().get(steve.actionBars().size() - 1));

        // The contents come back: a damp leaf on the rack drops at the start of its level.
        steve.getInventory().clear();
        command(steve, "brarevik give leaf virginia damp");
        rightClickEntity(steve, interaction("station_display", rack));
        // Right-clicking with the leaf in hand moves it onto the rack, leaving the main hand
        // empty.
        assertTrue(steve.getInventory().getItemInMainHand().isEmpty(), "leaf put on the rack");
        clearDrops();
        // The count already stands at one from the hit after the pause, so these two hits make
        // three and dismantle the rack.
        hit(steve, rack);
        hit(steve, rack);
        assertDismantled(rack, "drying_stations");
        List<ItemStack> leaves = drops("tobacco_leaf");
        assertEquals(1, leaves.size());
        assertEquals(plugin.getConfigManager().getThresholdStart(com.brarevik.data.DryingLevel.DAMP),
                items().getDryingSeconds(leaves.get(0)));
        assertEquals(1, drops("drying_rack").size());

        // In creative one hit is enough and the station item does not drop.
        Block hookah = place(steve, "hookah", world.getBlockAt(5, 64, 0));
        // The hookah is placed before the switch to creative, so only the dismantling runs in
        // creative; drops() must be empty, station item included.
        steve.setGameMode(GameMode.CREATIVE);
        clearDrops();
        hit(steve, hookah);
        assertDismantled(hookah, "hookah_stations");
        assertEquals(List.of(), drops());
    }

    @Test
    void placedStationsComeBackAfterARestart() {
        StandinPlayer steve = join("Steve");
        place(steve, "packer", world.getBlockAt(0, 64, 0));
        place(steve, "cuttable", world.getBlockAt(3, 64, 0));
        restart();
        Block packer = world.getBlockAt(0, 64, 0), table = world.getBlockAt(3, 64, 0);
        server.tick(60); // the station watchdog puts the entities back
        assertStanding(packer, "packing_stations_manual");
        assertStanding(table, "cutting_tables");
        // The player joins again after the restart before hitting the restored packer.
        steve = join("Steve");
        for (int h = 0; h < 3; h++) hit(steve, packer);
        assertDismantled(packer, "packing_stations_manual");
        assertEquals(1, drops("packing_machine").size());
    }
}

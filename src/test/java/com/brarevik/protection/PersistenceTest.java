/*
 * Checks that player data, stations and tobacco plants survive flushes, quits, chunk reloads and
 * plugin restarts. Player data is checked in the SQLite table player_data through base-class
 * helpers that read, await or open the database. Stations and plants are checked through the
 * display and Interaction entities found at their blocks. Tick counts let the timed flush and the
 * watchdog run. Coordinates are fixed, so the chunks to unload follow from them.
 */
package com.brarevik.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.brarevik.data.PlayerData;
import com.brarevik.data.TobaccoType;

import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;
import net.kyori.adventure.text.Component;
import standin.StandinPlayer;

/** J45 player data, J46 stations and J47 tobacco plants kept across flushes, chunk reloads and restarts. */
class PersistenceTest extends PlayerActions {

    /** total_smoked of the player's row in plugins/Brarevik/brarevik.db: read once (awaited null), or once the I/O thread wrote the awaited value (at most ~1 s). */
    private Integer totalSmokedInDb(UUID id, Integer awaited) {
        String sql = "SELECT total_smoked FROM player_data WHERE uuid = ?";
        // With no awaited value, the row is read once. Otherwise awaitDbValue polls until the
        // column reads as the awaited text.
        String found = awaited == null ? dbValue(sql, id.toString()) : awaitDbValue(awaited.toString(), sql, id.toString());
        return found == null ? null : Integer.valueOf(found);
    }

    /** J45: a change is written by the 30 s flush, again on quit, read back on join, and saved on disable. */
    @Test
    void playerDataFollowsJoinQuitFlushAndRestart() throws Exception {
        StandinPlayer steve = join("Steve");
        UUID id = steve.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(id);
        data.setTotalSmoked(5);
        plugin.getPlayerDataManager().save(id);
        server.tick(590);
        // After 590 ticks the value must not be written yet. The expected value is boxed because
        // the row may be missing, which gives null.
        assertNotEquals(Integer.valueOf(5), totalSmokedInDb(id, null), "written before the flush");
        // The 10 extra ticks reach 600, the flush period (30 s at 20 ticks per second).
        server.tick(10);
        assertEquals(5, totalSmokedInDb(id, 5), "not written by the 600-tick flush");

        data.setTotalSmoked(6);
        server.quit(steve);
        assertEquals(6, totalSmokedInDb(id, 6), "not written on quit");
        // Quitting writes the data and evicts the object from the cache.
        assertFalse(plugin.getPlayerDataManager().getAllLoaded().contains(data), "still cached after quit");

        // A load the database fails is not handed out (and later saved) as a new player's data.
        try (Connection c = openDatabase(); Statement s = c.createStatement()) {
            // Renaming the table makes the load fail. The rename back happens inside the same try,
            // so later steps find the table.
            s.execute("ALTER TABLE player_data RENAME TO player_data_away");
            assertThrows(IllegalStateException.class, () -> plugin.getPlayerDataManager().getData(id));
            s.execute("ALTER TABLE player_data_away RENAME TO player_data");
        }
        assertTrue(plugin.getPlayerDataManager().getAllLoaded().isEmpty(), "a failed load cached");

        // The row is changed behind the plugin's back, so reading 9 after the join proves the join
        // loads from the database.
        try (Connection c = openDatabase();
             PreparedStatement ps = c.prepareStatement("UPDATE player_data SET total_smoked = 9 WHERE uuid = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        }
        steve = join("Steve");
        data = plugin.getPlayerDataManager().getData(id);
        assertEquals(9, data.getTotalSmoked(), "not read from the database on join");

        data.setTotalSmoked(11);
        plugin.getPlayerDataManager().save(id);
        // The restart comes well before a 600-tick flush, so 11 can only have been written on
        // disable.
        restart();
        join("Steve");
        assertEquals(11, plugin.getPlayerDataManager().getData(id).getTotalSmoked(), "not saved on disable");
    }

    /** A login another plug-in refuses leaves no preloaded data in the cache. */
    @Test
    void refusedLoginDropsPreloadedData() {
        server.getPluginManager().registerEvents(new Listener() {
            // A LOW-priority listener refuses every login by setting a kick message, so join
            // returns null.
            @EventHandler(priority = EventPriority.LOW)
            public void whitelist(PlayerConnectionValidateLoginEvent event) {
                event.kickMessage(Component.text("not whitelisted"));
            }
        }, plugin);
        assertNull(server.join("Mallory"));
        assertTrue(plugin.getPlayerDataManager().getAllLoaded().isEmpty(), "Mallory's data kept");
    }

    private List<Entity> entitiesIn(int x, int y, int z) {
        // Returns every entity found at that block.
        return entitiesIn(Entity.class, world.getBlockAt(x, y, z));
    }

    /**
     * A station at (20, 64, 20) is a barrier block with one machine ItemDisplay and one
     * Interaction. Its leaf displays sit one block above.
     */
    private void assertStationEntities(String when, int leafDisplays) {
        List<Entity> at = entitiesIn(20, 64, 20);
        assertEquals(Material.BARRIER, world.getBlockAt(20, 64, 20).getType(), when);
        assertEquals(1, at.stream().filter(e -> e instanceof ItemDisplay).count(), when + ": machine display " + at);
        assertEquals(1, at.stream().filter(e -> e instanceof Interaction).count(), when + ": interaction " + at);
        assertEquals(leafDisplays, entitiesIn(20, 65, 20).stream().filter(e -> e instanceof ItemDisplay).count(), when + ": leaf displays");
    }

    /** J46: a drying rack with a leaf keeps its displays through the watchdog, a chunk reload and a restart. */
    @Test
    void stationsSurviveChunkReloadAndRestart() {
        StandinPlayer steve = join("Steve");
        place(steve, give(steve, "dryrack"), world.getBlockAt(20, 64, 20));
        use(steve, new Location(world, 20, 64, 20), give(steve, "leaf virginia dried"));
        assertStationEntities("placed", 1);

        // Only the machine display is removed. Sixty ticks later it must be back, restored by the
        // watchdog.
        entitiesIn(20, 64, 20).stream().filter(e -> e instanceof ItemDisplay).forEach(Entity::remove);
        server.tick(60);
        assertStationEntities("watchdog", 1);

        // Block x 20 and z 20 lie in chunk (1, 1), since 20 >> 4 = 1.
        world.unloadChunk(1, 1);
        assertTrue(world.getChunkAt(1, 1).getEntities().length == 0, "entities left in the unloaded chunk");
        world.loadChunk(1, 1);
        assertStationEntities("chunk loaded again", 1);

        restart();
        server.tick(60);
        assertStationEntities("restarted", 1);
        steve = join("Steve");
        // An empty-hand use after the restart returns the dried leaf to slot 0 and leaves the
        // station empty.
        use(steve, new Location(world, 20, 64, 20), null);
        assertTrue(items().isTobaccoLeaf(steve.getInventory().getItem(0)), "leaf not collected after restart");
        assertTrue(plugin.getStationManager().getDryingStation(new Location(world, 20, 64, 20)).isEmpty());
    }

    private void assertPlantEntities(String when) {
        // A plant at (40, 64, 40) is a crop ItemDisplay plus one Interaction.
        List<Entity> at = entitiesIn(40, 64, 40);
        assertEquals(1, at.stream().filter(e -> e instanceof ItemDisplay).count(), when + ": crop display " + at);
        assertEquals(1, at.stream().filter(e -> e instanceof Interaction).count(), when + ": interaction " + at);
    }

    /** J47: a grown tobacco plant keeps its stage and entities through a chunk reload, a restart and the watchdog; without its wheat it drops a seed. */
    @Test
    void tobaccoPlantsSurviveChunkReloadAndRestart() {
        StandinPlayer steve = join("Steve");
        // The farmland is at y 63, so the crop stands at y 64. Both lie in chunk (2, 2), since 40
        // >> 4 = 2.
        Block farmland = world.getBlockAt(40, 63, 40);
        farmland.setType(Material.FARMLAND);
        steve.getInventory().setItemInMainHand(give(steve, "seeds burley"));
        rightClickBlock(steve, farmland);
        assertEquals(Material.WHEAT, world.getBlockAt(40, 64, 40).getType());
        assertPlantEntities("planted");
        // Growth is called at most 50 times, stopping once the plant leaves stage 0. The restart
        // check below expects exactly stage 1.
        for (int i = 0; i < 50 && plugin.getTobaccoManager().getPlantAt(new Location(world, 40, 64, 40)).getStage() == 0; i++) {
            world.growCrops();
        }

        world.unloadChunk(2, 2);
        world.loadChunk(2, 2);
        server.tick(2);
        assertPlantEntities("chunk loaded again");

        restart();
        server.tick(100);
        assertPlantEntities("restarted");
        Location at = new Location(world, 40, 64, 40);
        assertEquals(1, plugin.getTobaccoManager().getPlantAt(at).getStage(), "stage lost");
        assertEquals(TobaccoType.BURLEY, plugin.getTobaccoManager().getPlantAt(at).getTobaccoType());

        entitiesIn(40, 64, 40).stream().filter(e -> e instanceof ItemDisplay).forEach(Entity::remove);
        server.tick(100);
        assertPlantEntities("watchdog");

        // Removing the wheat must, within 60 ticks, remove the plant and its Interaction and drop
        // a burley seed.
        world.getBlockAt(40, 64, 40).setType(Material.AIR);
        server.tick(60);
        assertNull(plugin.getTobaccoManager().getPlantAt(at), "plant kept without its wheat");
        assertTrue(entitiesIn(40, 64, 40).stream().noneMatch(e -> e instanceof Interaction), "entities kept without the wheat");
        // fail is generic, so it serves as the supplier and ends the test when nothing dropped.
        ItemStack seed = drops().stream().findFirst().orElseGet(() -> fail("no seed"));
        assertEquals(TobaccoType.BURLEY, items().getTobaccoType(seed));
    }
}

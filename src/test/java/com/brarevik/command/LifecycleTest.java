/*
 * Checks the plug-in's lifecycle against the server log, the SQLite file and command replies.
 * Enabling must log its start before the deferred manager loads, log no warning and create exactly
 * the thirteen tables. Disabling must write unsaved player data before the database closes and
 * clear the static instance. The other tests compare the copied config and language files byte for
 * byte with the bundled resources, then edit them on disk to show that a change applies only after
 * the reload command, and that Russian is used both after a reload and after a restart.
 */
package com.brarevik.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.brarevik.Brarevik;
import com.brarevik.BrarevikTestBase;

import net.kyori.adventure.text.Component;
import standin.StandinPlayer;

/** Enable and disable (J48), config and language files and their reload (J49). */
class LifecycleTest extends BrarevikTestBase {

    /**
     * Returns the position of the first log line that contains the text, or -1 if none does. A
     * missing line gives -1, which fails any "comes after" check against a line that was found.
     */
    private int logIndex(String text) {
        List<String> log = server.log();
        for (int i = 0; i < log.size(); i++) if (log.get(i).contains(text)) return i;
        return -1;
    }

    /**
     * The cooldown is shown on the last lore line, read here as plain text. An item without lore
     * makes this throw, which fails the test.
     */
    private String lastLore(ItemStack item) {
        List<Component> lore = item.getItemMeta().lore();
        return plain(lore.get(lore.size() - 1));
    }

    @Test
    void enableCreatesTablesAndStartsLaterDisableSavesAndCloses() throws Exception {
        // the deferred start of the tobacco and station managers ran after onEnable returned
        int enabled = logIndex("Brarevik loaded. Light up.");
        // On failure the message is the whole log, so it shows what enabling printed.
        assertTrue(enabled >= 0, String.join("\n", server.log()));
        assertTrue(logIndex("Loaded tobacco manager.") > enabled);
        assertTrue(logIndex("Loaded stations:") > enabled);
        // config and language are complete: no warning while enabling
        assertEquals(List.of(), server.log().stream().filter(l -> l.startsWith("[WARNING]")).toList());

        // A sorted set makes the comparison independent of the order sqlite_master lists tables
        // in, and a failure lists the names alphabetically. An extra table fails the test as
        // surely as a missing one.
        Set<String> tables = new TreeSet<>();
        try (Connection c = openDatabase();
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        assertEquals(new TreeSet<>(List.of("player_data", "tobacco_plants", "auto_drying_racks", "cutting_machines",
                "rolling_presses", "packing_presses", "packing_stations_manual", "drying_stations", "rolling_stations",
                "hookah_stations", "cutting_tables", "blending_tables", "infusers")), tables);

        // a change nobody saved yet is written by onDisable before the database closes
        StandinPlayer steve = join("Steve");
        // The value is changed only in memory. Finding 12 in the file after the disable shows that
        // onDisable saved it.
        data(steve).setTotalSmoked(12);
        server.disablePlugin(plugin);
        // The shutdown line must come after the close line, so closing is part of onDisable and
        // not a later step.
        assertTrue(logIndex("Brarevik disabled. Last drag.") > logIndex("Database closed."));
        assertEquals(List.of(), server.log().stream().filter(l -> l.startsWith("[SEVERE]")).toList());
        // The static instance is cleared on disable, so anything still calling getInstance gets
        // null.
        assertNull(Brarevik.getInstance());
        // The file is read directly because the plug-in is disabled. The uuid is put into the SQL
        // as text, as the player_data key is stored.
        try (Connection c = openDatabase();
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT total_smoked FROM player_data WHERE uuid = '" + steve.getUniqueId() + "'")) {
            assertTrue(rs.next());
            assertEquals(12, rs.getInt(1));
        }
    }

    @Test
    void configIsCopiedAndAChangedValueAppliesAfterReload() throws Exception {
        // Each copied file must equal its bundled resource exactly. The assertion message names
        // the file that differs.
        for (String name : List.of("config.yml", "lang/en_us.json", "lang/ru_ru.json")) {
            try (InputStream in = plugin.getResource(name)) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(pluginFile(name)), name);
            }
        }
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give patch");
        // 40 minutes is the value in the bundled config.
        assertEquals("Cooldown: 40 min", lastLore(steve.getInventory().getItem(0)));

        // The edits change only the files on disk. Nothing is read yet.
        editFile("config.yml", "patch-cooldown-minutes: 40", "patch-cooldown-minutes: 7");
        editFile("lang/en_us.json", "Config and language reloaded.", "Reloaded, boss.");
        // Clearing the inventory puts the next patch in slot 0 again.
        steve.getInventory().clear();
        command(steve, "brarevik give patch");
        // The old value still shows because config values are read only at start and on reload.
        assertEquals("Cooldown: 40 min", lastLore(steve.getInventory().getItem(0)), "read only on reload");

        // The reply text itself comes from the edited language file, so the language reloads
        // together with the config.
        assertEquals("Reloaded, boss.", run(steve, "brarevik reload"));
        steve.getInventory().clear();
        command(steve, "brarevik give patch");
        assertEquals("Cooldown: 7 min", lastLore(steve.getInventory().getItem(0)));
    }

    @Test
    void russianLanguage() throws Exception {
        StandinPlayer steve = join("Steve");
        // Only the language key changes. The reply below is already in Russian, so the new
        // language applies within the same reload.
        editFile("config.yml", "language: en_us", "language: ru_ru");
        assertEquals("Конфиг и язык перезагружены.", run(steve, "brarevik reload"));
        String help = run(steve, "brarevik help");
        assertTrue(help.contains("Выращивайте, сушите") && help.contains("выдать предметы"), help);
        // No missing-key warning means ru_ru.json covers every key used so far.
        assertFalse(server.log().stream().anyMatch(l -> l.contains("missing from ru_ru.json")));

        // read at start as well, and every message the commands send is translated
        restart();
        steve = join("Steve");
        assertEquals(help, run(steve, "brarevik help"));
        // Each command reply must contain at least one Cyrillic character, so an English-only
        // reply fails and the line and reply are named.
        for (String line : List.of("stats", "achievements", "give cigarette mint golden", "debug smoked 3", "pipe")) {
            String reply = run(steve, "brarevik " + line);
            assertTrue(reply.chars().anyMatch(ch -> Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.CYRILLIC), line + ": " + reply);
        }
    }
}

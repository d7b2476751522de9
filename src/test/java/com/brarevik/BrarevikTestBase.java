/*
 * Base class for the plug-in's integration tests. Each test gets a fresh temporary folder, a
 * StandinServer started on it, the plug-in loaded from the classpath and enabled, and the world
 * named "world". The protected helpers then act as a player or an admin would. They join, run
 * commands, fire events, place blocks, right-click, give items, edit config files and reload, and
 * read the plug-in's SQLite database. After each test the server shuts down, and two checks run on
 * what was gathered before the shutdown.
 */
package com.brarevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.PlayerData;
import com.brarevik.item.ItemManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.StandinPlayer;
import standin.StandinServer;
import standin.StandinWorld;

/**
 * Starts the stand-in server in a fresh folder, loads the plug-in from the build's classpath by
 * its plugin.yml and enables it, as the server does. After each test no SEVERE line may be in
 * the log (a handler's exception is logged there, not thrown), and no text an online player or
 * the console received may name a missing language key.
 */
public abstract class BrarevikTestBase {

    /**
     * JUnit makes a new temporary directory for each test. restart reuses it, so the plug-in's
     * files survive a restart within one test.
     */
    @TempDir
    protected Path dir;
    protected StandinServer server;
    protected Brarevik plugin;
    protected StandinWorld world;

    @BeforeEach
    void startServer() {
        start();
    }

    @AfterEach
    void stopServer() {
        // The log and every online player's messages and action bars are gathered first. shutdown
        // runs before the asserts, so the server is stopped even when a check fails.
        List<String> severe = server.log().stream().filter(l -> l.startsWith("[SEVERE]")).toList();
        List<String> missing = new ArrayList<>(server.getConsole().messages());
        for (StandinPlayer p : server.getOnlinePlayers()) {
            missing.addAll(p.messages());
            missing.addAll(p.actionBars());
        }
        // Keeps only lines containing "Missing". chat checks the same marker with a colon.
        missing.removeIf(m -> !m.contains("Missing"));
        server.shutdown();
        // Comparing with List.of() makes a failure print the offending lines.
        assertEquals(List.of(), severe, "errors in the server log");
        assertEquals(List.of(), missing, "texts with no language key");
    }

    /** Starts the server and the plug-in, then ticks so the deferred start of the managers runs. */
    protected void start() {
        server = StandinServer.start(dir.toFile());
        // Loading through this test class's class loader means the build's classpath, plugin.yml
        // included, is what gets loaded.
        plugin = (Brarevik) server.loadPluginFromClasspath(getClass().getClassLoader());
        server.enablePlugin(plugin);
        server.tick(2);
        // The cast gives helpers such as drops and entitiesIn the StandinWorld type they use.
        world = (StandinWorld) server.getWorld("world");
    }

    /** Disables the plug-in, stops the server and starts both again on the same folder. */
    protected void restart() {
        // shutdown disables the old instance, and start then loads a new one on the same dir. Only
        // what the plug-in stored in its folder survives, and the plugin, server and world fields
        // point to new objects afterwards.
        server.shutdown();
        start();
    }

    protected StandinPlayer join(String name) {
        return server.join(name);
    }

    protected void command(CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
    }

    /**
     * callEvent runs the handlers before returning, so the returned event shows their outcome,
     * such as isCancelled after a handler cancelled it.
     */
    protected <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** All chat lines the player received, joined, after checking none is an unknown lang key. */
    protected String chat(StandinPlayer player) {
        // Fails with the whole joined text as the message, so the offending line shows in the
        // report.
        String text = String.join("\n", player.messages());
        assertFalse(text.contains("Missing:"), text);
        return text;
    }

    /** Runs the command and returns only what the player received from it. */
    protected String run(StandinPlayer p, String line) {
        // Clearing first means the result holds only this command's replies.
        p.clearMessages();
        command(p, line);
        return chat(p);
    }

    // ------------------------------------------------------------------ the plug-in's view of a player and items

    protected ItemManager items() {
        return plugin.getItemManager();
    }

    /** The player's PlayerData, as the plug-in holds it. */
    protected PlayerData data(StandinPlayer p) {
        return plugin.getPlayerDataManager().getData(p.getUniqueId());
    }

    protected boolean hasAchievement(StandinPlayer p, BrarevikAchievement achievement) {
        return plugin.getAchievementManager().has(data(p), achievement);
    }

    /** The stacks in the player's inventory, slot by slot, empty slots left out. */
    protected List<ItemStack> inventoryItems(StandinPlayer p) {
        // getContents has null for empty slots. Those are filtered out, so list positions do not
        // match slot numbers.
        return Arrays.stream(p.getInventory().getContents()).filter(i -> i != null).toList();
    }

    /** The plug-in's PDC string under brarevik:&lt;key&gt;, or null. */
    protected String pdc(ItemStack item, String key) {
        if (item == null || !item.hasItemMeta()) return null;
        // A NamespacedKey built from the plug-in instance uses the plug-in's namespace, and only
        // STRING entries are read.
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, key), PersistentDataType.STRING);
    }

    /** The plug-in's item id (brarevik:brarevik_item), or null. */
    protected String id(ItemStack item) {
        return pdc(item, "brarevik_item");
    }

    /** The item's custom model data strings. */
    protected List<String> modelStrings(ItemStack item) {
        return item.getItemMeta().getCustomModelDataComponent().getStrings();
    }

    /** The item's first custom model data string (the plug-in sets one), or null. */
    protected String model(ItemStack item) {
        List<String> strings = modelStrings(item);
        // An empty list gives null instead of failing in get(0).
        return strings.isEmpty() ? null : strings.get(0);
    }

    protected String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    /** The plain text of a language key, as the plug-in sends it. */
    protected String text(String key) {
        return plain(plugin.getLanguageManager().get(key));
    }

    /** The item's lore as plain text, a line each. */
    protected String lore(ItemStack item) {
        return String.join("\n", item.getItemMeta().lore().stream().map(this::plain).toList());
    }

    // ------------------------------------------------------------------ items from an admin

    /**
     * Empties the inventory, runs "/brarevik give ARGS" for the player and takes the first stack it got out of the
     * inventory, which is left empty.
     */
    protected ItemStack give(StandinPlayer p, String args) {
        // Clearing first makes the first non-null slot after the command the stack that was given.
        p.getInventory().clear();
        command(p, "brarevik give " + args);
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null) {
                // The stack is cloned before the inventory is cleared, and clear also removes any
                // further stacks the command gave.
                ItemStack got = item.clone();
                p.getInventory().clear();
                return got;
            }
        }
        // fail always throws, and its generic return type lets it stand as the return value. The
        // message includes the player's chat, such as an error reply to the command.
        return fail("nothing given for " + args + ": " + chat(p));
    }

    /**
     * Runs "/brarevik give ARGS" for the player and takes the new stack (in a slot that was empty) out of the
     * inventory; what the player held before stays where it was.
     */
    protected ItemStack giveKeepingInventory(StandinPlayer p, String args) {
        // Only slots 0-35, the storage and hotbar slots, are snapshotted. The first of those that
        // went from empty to filled holds the new stack: with slots 0 and 1 filled, a give landing
        // in slot 2 is returned. A stack merged into an occupied slot is not found, and the method
        // throws.
        boolean[] empty = new boolean[36];
        for (int i = 0; i < 36; i++) empty[i] = p.getInventory().getItem(i) == null;
        command(p, "brarevik give " + args);
        for (int i = 0; i < 36; i++) {
            ItemStack now = p.getInventory().getItem(i);
            if (empty[i] && now != null) {
                // Unlike give, only the slot that received the stack is emptied.
                p.getInventory().setItem(i, null);
                return now;
            }
        }
        throw new AssertionError("nothing given for " + args + ": " + chat(p));
    }

    // ------------------------------------------------------------------ what an admin does

    /** A file in the plug-in's data folder, plugins/Brarevik/. */
    protected Path pluginFile(String name) {
        return dir.resolve("plugins/Brarevik").resolve(name);
    }

    /** Replaces text in a file of the plug-in's data folder, as an admin would before /brarevik reload; the text must be there. */
    protected void editFile(String name, String from, String to) {
        Path file = pluginFile(name);
        try {
            String text = Files.readString(file);
            // fail throws an AssertionError, not an IOException, so it passes through the catch
            // below.
            if (!text.contains(from)) fail(name + " has no " + from);
            // replace swaps every occurrence of the text, not just the first.
            Files.writeString(file, text.replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An admin edits config.yml (the text to replace must be there) and runs /brarevik reload from the console. */
    protected void editConfigAndReload(String from, String to) {
        editFile("config.yml", from, to);
        // The reload runs from the console sender, so no player needs to be online for it.
        command(server.getConsoleSender(), "brarevik reload");
    }

    /** Lowers smoking.puff-cooldown-ms to 1 ms in config.yml and reloads, so that a test can puff again at once. */
    protected void fastPuffs() {
        // The text must match config.yml exactly as written. If it differs, editFile fails with
        // "config.yml has no …".
        editConfigAndReload("puff-cooldown-ms: 2500", "puff-cooldown-ms: 1");
        // Reading the value back through the config manager proves the reload took effect.
        assertEquals(1L, plugin.getConfigManager().getPuffCooldownMs());
    }

    // ------------------------------------------------------------------ the plug-in's database

    /** A connection to the plug-in's database, plugins/Brarevik/brarevik.db. */
    protected Connection openDatabase() throws SQLException {
        // Opens a separate JDBC connection on the same file the plug-in writes, and each dbValue
        // call opens and closes its own connection.
        return DriverManager.getConnection("jdbc:sqlite:" + pluginFile("brarevik.db"));
    }

    /** The first column of the first row the query gives, as text, or null when it gives no row. */
    protected String dbValue(String sql, Object... params) {
        try (Connection c = openDatabase(); PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, so params[0] binds the first "?".
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // getString returns any column as text, so an INTEGER column holding 5 comes back
                // as "5".
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            // SQLException is wrapped in an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads dbValue until it is the expected value, as the plug-in writes on its I/O thread a little later: at
     * most 100 reads, 10 ms apart (about 1 s). Returns the last value read.
     */
    protected String awaitDbValue(String expected, String sql, Object... params) {
        String value = dbValue(sql, params);
        // The first read happens before the loop, so the loop adds at most 99 more. A value
        // written at 35 ms is seen by about the fifth read. expected must not be null, because
        // equals is called on it.
        for (int i = 1; i < 100 && !expected.equals(value); i++) {
            pause(10);
            value = dbValue(sql, params);
        }
        // Nothing is asserted here; the caller compares the result, which may still differ after
        // about one second.
        return value;
    }

    // ------------------------------------------------------------------ what a player does

    /** The player places the item as the block (it goes into the main hand, the block is set, then BlockPlaceEvent fires). */
    protected BlockPlaceEvent place(StandinPlayer p, ItemStack item, Block block) {
        // The block is set before the event fires, as on a server, and the block below is passed
        // as the block placed against.
        p.getInventory().setItemInMainHand(item);
        block.setType(item.getType());
        // The event's item is read back from the main hand, and canBuild is passed as true.
        return fire(new BlockPlaceEvent(block, block.getRelative(0, -1, 0), p.getInventory().getItemInMainHand(), p,
                true, EquipmentSlot.HAND));
    }

    /** The stacks lying in the world as dropped items. */
    protected List<ItemStack> drops() {
        return world.getEntitiesByClass(Item.class).stream().map(Item::getItemStack).toList();
    }

    /** The valid entities of the type whose location is in the block. */
    protected <T extends Entity> List<T> entitiesIn(Class<T> type, Block block) {
        // Compares the block coordinates of each entity's location, so an entity anywhere inside
        // the block's cube matches. An entity at 10.5, 64.5, -3.2 lies in block 10, 64, -4.
        return world.getEntitiesByClass(type).stream()
                .filter(e -> e.getLocation().getBlockX() == block.getX() && e.getLocation().getBlockY() == block.getY()
                        && e.getLocation().getBlockZ() == block.getZ())
                .toList();
    }

    /** The Interaction entity standing on the block (stations and plants put theirs at the block's centre), or null. */
    protected Interaction interaction(Location block) {
        // Takes the first match, so with several Interaction entities in one block, which one is
        // returned depends on the world's order.
        return entitiesIn(Interaction.class, world.getBlockAt(block)).stream().findFirst().orElse(null);
    }

    /** The Interaction entity the station manager has registered for the station at the block. */
    protected Interaction stationInteraction(Location block) {
        // Matches through the station manager's own id mapping, not by position. It throws an
        // AssertionError when no entity is registered for the location.
        return world.getEntitiesByClass(Interaction.class).stream()
                .filter(i -> block.equals(plugin.getStationManager().getInteractionLocation(i.getUniqueId())))
                .findFirst().orElseThrow(() -> new AssertionError("no Interaction entity registered at " + block));
    }

    /** A right-click in the air with the main hand's item; as on a server it starts out cancelled. */
    protected PlayerInteractEvent rightClick(StandinPlayer p) {
        // The block and face are null, since a click in the air has neither.
        return fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getInventory().getItemInMainHand(),
                null, null, EquipmentSlot.HAND));
    }

    /** A right-click on the top face of the block with the main hand's item. */
    protected PlayerInteractEvent rightClickBlock(StandinPlayer p, Block block) {
        return fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getInventory().getItemInMainHand(),
                block, BlockFace.UP, EquipmentSlot.HAND));
    }

    /** A right-click on the entity with the main hand. */
    protected PlayerInteractEntityEvent rightClickEntity(StandinPlayer p, Entity target) {
        return fire(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
    }

    /** A right-click with the main hand on the Interaction entity standing on the block; there must be one. */
    protected PlayerInteractEntityEvent rightClickInteraction(StandinPlayer p, Location block) {
        Interaction target = interaction(block);
        // fail throws, so rightClickEntity is never called with null.
        if (target == null) fail("no Interaction entity at " + block);
        return rightClickEntity(p, target);
    }

    // ------------------------------------------------------------------ wall-clock time

    /** Sleeps for the wall-clock ms the plug-in counts (puff cooldowns, click locks, writes queued to its database). */
    protected static void pause(long ms) {
        // An interruption ends the sleep early and sets the interrupt flag again instead of losing
        // it.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Drives the /brarevik command as players and as the console, then checks replies, inventory
 * contents, player data and saved database rows. Replies are read through run() and chat(), while
 * runConsole() and items() adapt the same checks to the console and to plug-in items counted by
 * id. Saving is not immediate, so savedColumn() waits for a row to show the expected value before
 * asserting. Joined players can use the admin subcommands, so tests call setOp(false) or remove a
 * permission to reach the denied paths.
 */
package com.brarevik.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import com.brarevik.BrarevikTestBase;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.PlayerData;

import standin.ConsoleSender;
import standin.StandinPlayer;
import standin.StandinWorld;

/** The /brarevik command (J50 to J58), run as players and the console. */
class CommandTest extends BrarevikTestBase {

    // ------------------------------------------------------------------ helpers

    private String runConsole(String line) {
        // The console sender is shared by every command, so its messages are cleared first and
        // only this command's reply is returned.
        ConsoleSender console = server.getConsoleSender();
        console.clearMessages();
        command(console, line);
        String text = String.join("\n", console.messages());
        // Any console reply containing Missing fails the test at once.
        assertFalse(text.contains("Missing"), text);
        return text;
    }

    /** Plugin items in the inventory: brarevik_item id -> total count. */
    private Map<String, Integer> items(StandinPlayer p) {
        // A TreeMap sorts by id, and Map equality ignores the implementation, so the result
        // compares equal to a Map.of whatever the slot order.
        Map<String, Integer> found = new TreeMap<>();
        for (ItemStack it : p.getInventory().getContents()) {
            // Empty slots and items without meta are skipped, so plain items with no meta are
            // never counted.
            if (it == null || !it.hasItemMeta()) continue;
            // Stacks with the same id are summed: four stacks of ten cigarettes give cigarette ->
            // 40. String.valueOf turns a null id into the key "null".
            found.merge(String.valueOf(id(it)), it.getAmount(), Integer::sum);
        }
        return found;
    }

    /** Waits (bounded) until the saved player_data row has the value in the column; returns the value read. */
    private String savedColumn(UUID uuid, String column, String expected) {
        // Only the column name is concatenated into the SQL; the UUID is bound as a parameter, and
        // the tests pass only fixed column names.
        return awaitDbValue(expected, "SELECT " + column + " FROM player_data WHERE uuid = ?", uuid.toString());
    }

    // ------------------------------------------------------------------ J50 help

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        StandinPlayer steve = join("Steve");
        // run() returns the player's reply as text, and plain /brarevik must give the same help.
        String help = run(steve, "brarevik help");
        assertTrue(help.contains("Brarevik v" + plugin.getPluginMeta().getVersion()), help);
        assertTrue(help.contains("/brarevik stats") && help.contains("/brarevik give"), help);
        assertEquals(help, run(steve, "brarevik"));

        // Without op the player keeps the user lines but loses the admin ones, and an admin
        // subcommand is reported as unknown.
        steve.setOp(false);
        help = run(steve, "brarevik help");
        assertTrue(help.contains("/brarevik achievements"), help);
        assertFalse(help.contains("/brarevik give") || help.contains("/brarevik reload"), help);
        assertTrue(run(steve, "brarevik smokeall").contains("Unknown subcommand"));
    }

    // ------------------------------------------------------------------ J51 stats

    @Test
    void statsShowOwnAndAnotherPlayersState() {
        StandinPlayer steve = join("Steve");
        StandinPlayer alex = join("Alex");
        String own = run(steve, "brarevik stats");
        assertTrue(own.contains("Smoking stats") && own.contains("Addiction: Clean") && own.contains("Total smoked: 0"), own);

        // Setting withdrawal stage 2 also sets the total smoked, which shows as 15, and Hooked is
        // that stage's name.
        command(steve, "brarevik debug withdrawal 2 --player Alex");
        command(steve, "brarevik debug sober 1.5 --player Alex");
        String other = run(steve, "brarevik stats Alex");
        assertTrue(other.contains("Addiction: Hooked") && other.contains("Total smoked: 15"), other);
        // Either decimal separator is accepted, since the hours follow the locale's number format.
        assertTrue(other.contains("Sober time: 1.5h") || other.contains("Sober time: 1,5h"), other);
        // each flavour listed twice: smoked counts and tolerance, two per line
        assertTrue(other.contains("Mint: 0") && other.contains("Shadow: 0%"), other);
        // Predispositions show only if they were generated for the player, so the expected text
        // follows the flag.
        assertTrue(other.contains(data(alex).isPredispositionGenerated() ? "Predispositions:" : "unknown"), other);
    }

    @Test
    void statsErrors() {
        StandinPlayer steve = join("Steve");
        StandinPlayer alex = join("Alex");
        alex.setOp(false);
        // Without op, another player's stats are refused, and the console must name a player
        // because it has no stats of its own.
        assertTrue(run(alex, "brarevik stats Steve").contains("don't have permission"));
        assertTrue(run(steve, "brarevik stats Nobody").contains("not online"));
        assertTrue(runConsole("brarevik stats").contains("must name a player"));
        // Taking brarevik.use away also blocks the player's own stats.
        alex.setPermission("brarevik.use", false);
        assertTrue(run(alex, "brarevik stats").contains("don't have permission"));
        assertTrue(runConsole("brarevik stats Alex").contains("Total smoked"));
    }

    // ------------------------------------------------------------------ J52 top

    @Test
    void topReadsTheDatabaseAsyncAndCachesTheBoard() throws Exception {
        StandinPlayer steve = join("Steve");
        StandinPlayer alex = join("Alex");
        join("Nina");
        // The first player's total is set to 40, and withdrawal stage 3 sets the second player's
        // total to 35.
        command(steve, "brarevik debug smoked 40");
        command(steve, "brarevik debug withdrawal 3 --player Alex");
        // Waiting for both rows ensures the saves finished before /brarevik top queries the
        // database.
        assertEquals("40", savedColumn(steve.getUniqueId(), "total_smoked", "40"));
        assertEquals("35", savedColumn(alex.getUniqueId(), "total_smoked", "35"));

        steve.clearMessages();
        command(steve, "brarevik top");
        // The top query runs asynchronously: awaitAsync finishes it and one tick delivers the
        // reply sent back on the main thread.
        server.getScheduler().awaitAsync();
        server.tick();
        String board = chat(steve);
        assertTrue(board.contains("Top smokers"), board);
        // Ranking is by total smoked, 40 above 35, each with its stage name: Clean for the player
        // with no stage set and Heavy for stage 3.
        assertTrue(board.contains("🥇 Steve - 40 smoked (Clean)"), board);
        assertTrue(board.contains("🥈 Alex - 35 smoked (Heavy)"), board);
        assertFalse(board.contains("Nina"), board); // never smoked: not on the board

        // within 60 s the cached board is shown at once, without a new query
        command(steve, "brarevik debug smoked 90 --player Alex");
        assertEquals("90", savedColumn(alex.getUniqueId(), "total_smoked", "90"));
        // The second player now has 90 saved, yet the board still shows 35 and the old order,
        // which shows the cached board was used.
        String cached = run(alex, "brarevik top");
        assertTrue(cached.contains("🥇 Steve - 40") && cached.contains("🥈 Alex - 35"), cached);
    }

    @Test
    void topWithNobodySmokedSaysSo() {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik top");
        server.getScheduler().awaitAsync();
        server.tick();
        // With nobody above zero, the board is replaced by this message.
        assertTrue(chat(steve).contains("Nobody has smoked yet"), chat(steve));
    }

    // ------------------------------------------------------------------ J53 achievements

    @Test
    void achievementsListEachOneLockedOrUnlocked() {
        StandinPlayer steve = join("Steve");
        // Granting one achievement directly makes the header read 1 out of the total.
        plugin.getAchievementManager().grant(steve, BrarevikAchievement.FIRST_DRAG);
        String list = run(steve, "brarevik achievements");
        int total = BrarevikAchievement.values().length;
        assertTrue(list.contains("Achievements (1/" + total + ")"), list);
        assertTrue(list.contains("✔ First Drag - Smoke your first cigarette"), list);
        assertTrue(list.contains("✘ Chain Smoker"), list);
        // Counts ✘ marks: split with limit -1 gives one more piece than there are marks, so with
        // 10 achievements and one granted, 9 marks make 10 pieces.
        assertEquals(total - 1, list.split("✘", -1).length - 1, list);
        // The console has no achievements, so it is refused.
        assertTrue(runConsole("brarevik achievements").contains("Only players"));
    }

    // ------------------------------------------------------------------ J54 give

    @Test
    void giveCigarettesAsTheIssueSays() {
        StandinPlayer steve = join("Steve");
        assertTrue(run(steve, "brarevik give cigarette mint golden").contains("Gave 10 Golden Mint cigarette(s)"));
        // All ten cigarettes land in the first slot as one stack.
        ItemStack cig = steve.getInventory().getItem(0);
        assertEquals(10, cig.getAmount());
        assertEquals(Map.of("cigarette", 10), items(steve));
        assertTrue(lore(cig).contains("Mint · Golden"), lore(cig));
    }

    @Test
    void giveEveryKindGivesItsItem() {
        StandinPlayer steve = join("Steve");
        // LinkedHashMap keeps the rows in the written order, so a failure names the first broken
        // row.
        Map<String, Map<String, Integer>> table = new LinkedHashMap<>();
        int tobaccoTypes = com.brarevik.data.TobaccoType.values().size();
        // A seeds or leaf line without a type gives every registered tobacco: four seeds or one
        // leaf each. The count scales with TobaccoType.values(), which also includes types other
        // tests registered.
        table.put("seeds", Map.of("tobacco_seeds", 4 * tobaccoTypes));
        table.put("seeds burley", Map.of("tobacco_seeds", 16));
        table.put("leaf", Map.of("tobacco_leaf", tobaccoTypes));
        table.put("leaf oriental dried elite", Map.of("elite_leaf", 1));
        table.put("cut", Map.of("cut_tobacco", 1));
        table.put("cut virginia good damp normal", Map.of("cut_tobacco", 1));
        // A flavour without a form gives both the raw ingredient and the bottle, one of each.
        table.put("flavor cherry", Map.of("raw_ingredient_cherry", 1, "flavor_cherry", 1));
        table.put("flavor cherry bottle", Map.of("flavor_cherry", 1));
        table.put("cigarette coffee blue 3", Map.of("cigarette", 3));
        table.put("cigar vanilla vintage", Map.of("cigar", 4));
        table.put("pack blue", Map.of("cigarette_pack", 1));
        table.put("smokescreen", Map.of("cigarette", 4));
        table.put("paper", Map.of("cigarette_paper", 32));
        table.put("cardboard", Map.of("cardboard", 32));
        table.put("fuelpellets", Map.of("fuel_pellets", 64));
        table.put("patch", Map.of("nicotine_patch", 4));
        table.put("teststrip", Map.of("test_strip", 16));
        table.put("fertilizer", Map.of("tobacco_fertilizer", 16));
        table.put("timer", Map.of("drying_timer", 1));
        table.put("lighter", Map.of("lighter_stats", 1));
        table.put("pipe", Map.of("pipe", 1));
        table.put("hookah", Map.of("hookah", 1));
        table.put("dryrack", Map.of("drying_rack", 1));
        table.put("autodryrack", Map.of("auto_drying_rack", 1));
        table.put("cuttable", Map.of("cutting_table", 1));
        table.put("cuttingmachine", Map.of("cutting_machine", 1));
        table.put("infuser", Map.of("infuser", 1));
        table.put("roller", Map.of("rolling_machine", 1));
        table.put("rollingpress", Map.of("rolling_press", 1));
        table.put("packer", Map.of("packing_machine", 1));
        table.put("packingpress", Map.of("packing_press", 1));
        table.put("blendingtable", Map.of("blending_table", 1));
        // --amount overrides the default and may come before the kind, as the last row shows.
        table.put("paper --amount 40", Map.of("cigarette_paper", 40));
        table.put("--amount 2 flavor mint", Map.of("raw_ingredient_mint", 2, "flavor_mint", 2));
        for (Map.Entry<String, Map<String, Integer>> row : table.entrySet()) {
            steve.getInventory().clear();
            String reply = run(steve, "brarevik give " + row.getKey());
            // Some kinds answer Gave and others Items given, so either is accepted.
            assertTrue(reply.contains("Gave") || reply.contains("Items given"), row.getKey() + ": " + reply);
            // items() must equal the row exactly, so any extra item given fails that row.
            assertEquals(row.getValue(), items(steve), row.getKey());
        }
        // the item's own values reach the PDC
        steve.getInventory().clear();
        // For this line the item's persistent data holds cut_quality 1, drying_quality DAMP and
        // elite_leaf 1 under the plug-in's keys.
        command(steve, "brarevik give cut virginia good damp elite");
        ItemStack cut = steve.getInventory().getItem(0);
        var pdc = cut.getItemMeta().getPersistentDataContainer();
        assertEquals(1, pdc.get(new NamespacedKey(plugin, "cut_quality"), PersistentDataType.INTEGER));
        assertEquals("DAMP", pdc.get(new NamespacedKey(plugin, "drying_quality"), PersistentDataType.STRING));
        assertEquals(1, pdc.get(new NamespacedKey(plugin, "elite_leaf"), PersistentDataType.INTEGER));

        // 40 of an item that stacks to 10 arrive as 10 + 10 + 10 + 10; --player gives to another
        StandinPlayer alex = join("Alex");
        command(steve, "brarevik give cigarette mint standard --player Alex --amount 40");
        assertEquals(Map.of("cigarette", 40), items(alex));
        // Slot 3 holds the fourth stack, which has 10 like the others.
        assertEquals(10, alex.getInventory().getItem(3).getAmount());
    }

    @Test
    void giveErrors() {
        StandinPlayer steve = join("Steve");
        // No bad line may give anything; the inventory is checked once after all of them.
        assertTrue(run(steve, "brarevik give lollipop").contains("Unknown item"));
        // Amounts run from 1 to 64, and 0, 65 and non-numbers share one message.
        assertTrue(run(steve, "brarevik give paper --amount 0").contains("from 1 to 64"));
        assertTrue(run(steve, "brarevik give paper --amount 65").contains("from 1 to 64"));
        assertTrue(run(steve, "brarevik give paper --amount many").contains("from 1 to 64"));
        assertTrue(run(steve, "brarevik give paper --player Nobody").contains("not online"));
        assertTrue(run(steve, "brarevik give paper --player").contains("Invalid argument"));
        // A count together with --amount is refused, as are a quality not in the list and a count
        // of 65.
        assertTrue(run(steve, "brarevik give cigarette mint golden 5 --amount 5").contains("Invalid argument"));
        assertTrue(run(steve, "brarevik give cigarette mint gold").contains("Invalid argument"));
        assertTrue(run(steve, "brarevik give cigarette mint golden 65").contains("Invalid argument"));
        // A cigarette or cigar without a quality prints that kind's usage line.
        assertTrue(run(steve, "brarevik give cigarette mint").contains("Usage: /brarevik give cigarette"));
        assertTrue(run(steve, "brarevik give cigar mint").contains("Usage: /brarevik give cigar"));
        assertTrue(run(steve, "brarevik give flavor").contains("Usage: /brarevik give flavor"));
        assertTrue(run(steve, "brarevik give flavor lemon").contains("Available types"));
        assertTrue(run(steve, "brarevik give seeds lemon").contains("Available types"));
        assertTrue(run(steve, "brarevik give leaf virginia soggy").contains("Usage: /brarevik give leaf"));
        assertTrue(run(steve, "brarevik give pack plaid").contains("Invalid argument"));
        assertTrue(run(steve, "brarevik give timer now").contains("Invalid argument"));
        assertTrue(run(steve, "brarevik give").contains("/brarevik give"));
        assertTrue(items(steve).isEmpty(), items(steve).toString());

        // The console must name a player with --player, and then the default of 32 paper goes to
        // that player.
        assertTrue(runConsole("brarevik give paper").contains("must name a player"));
        assertTrue(runConsole("brarevik give paper --player Steve").contains("Gave 32"));
        assertEquals(Map.of("cigarette_paper", 32), items(steve));
        steve.setOp(false);
        assertTrue(run(steve, "brarevik give paper").contains("don't have permission"));
    }

    // ------------------------------------------------------------------ J55 debug

    @Test
    void debugSetsEachKindAndSavesIt() throws Exception {
        StandinPlayer steve = join("Steve");
        UUID id = steve.getUniqueId();
        PlayerData d = data(steve);

        // Stage 3 also sets the total smoked to 35, the sober seconds to zero and the last smoke
        // to one hour ago; the 5 s delta allows for the time the command takes.
        assertTrue(run(steve, "brarevik debug withdrawal 3").contains("Addiction stage set to 3 (Heavy)"));
        assertEquals(3, d.getAddictionStage());
        assertEquals(35, d.getTotalSmoked());
        assertEquals(0, d.getOnlineSoberSeconds());
        assertEquals(3_600_000L, System.currentTimeMillis() - d.getLastSmokeTime(), 5_000L);
        // savedColumn returns the value as text, so numbers are compared as strings.
        assertEquals("3", savedColumn(id, "addiction_stage", "3"));

        // A tolerance of 0.25 is shown as 25% and applied to every flavour in
        // CigaretteType.values().
        assertTrue(run(steve, "brarevik debug tolerance 0.25").contains("set to 25%"));
        for (CigaretteType t : CigaretteType.values()) assertEquals(0.25, d.getTolerance(t), 1e-9, t.name());
        assertEquals("0.25", savedColumn(id, "tolerance_shadow", "0.25"));

        double fullHealth = steve.getAttribute(Attribute.MAX_HEALTH).getValue();
        assertTrue(run(steve, "brarevik debug smoked 1200").contains("Total smoked set to 1200"));
        assertEquals(1200, d.getTotalSmoked());
        // A total of 1200 smoked lowers the max health attribute at once.
        assertTrue(steve.getAttribute(Attribute.MAX_HEALTH).getValue() < fullHealth, "lung damage applied");
        assertEquals("1200", savedColumn(id, "total_smoked", "1200"));

        // Sober hours are stored as seconds: 2 h is 7200 s.
        assertTrue(run(steve, "brarevik debug sober 2").contains("(7200 s)"));
        assertEquals(7200, d.getOnlineSoberSeconds());
        assertEquals("7200", savedColumn(id, "online_sober_seconds", "7200"));

        String pred = run(steve, "brarevik debug predisposition");
        assertTrue(d.isPredispositionGenerated());
        int sumAbs = 0;
        for (CigaretteType t : CigaretteType.values()) {
            assertTrue(pred.contains(items().formatTypeName(t) + ": "), pred);
            sumAbs += Math.abs(d.getPredisposition(t));
        }
        // Predispositions are random, so only the sum of their absolute values is checked against
        // the spread in the assertion message.
        assertTrue(sumAbs >= 6, "one +2, two +1, one -2 and two -1 at least");
        assertEquals("1", savedColumn(id, "predisposition_generated", "1"));

        // Reset clears the stage, total and tolerance, gives back full health, and the zeroed row
        // is saved.
        assertTrue(run(steve, "brarevik debug reset").contains("All progress reset"));
        assertEquals(0, d.getAddictionStage());
        assertEquals(0, d.getTotalSmoked());
        assertEquals(0.0, d.getTolerance(CigaretteType.MINT));
        assertEquals(fullHealth, steve.getAttribute(Attribute.MAX_HEALTH).getValue());
        assertEquals("0", savedColumn(id, "total_smoked", "0"));

        StandinWorld w = (StandinWorld) steve.getWorld();
        // Particles are counted before and after, so particles already in the world don't matter.
        int before = (int) w.particles().stream().filter(p -> p.particle() == Particle.DAMAGE_INDICATOR).count();
        String blood = run(steve, "brarevik debug blood");
        // The reply lists nine positions, each introduced by " at ".
        assertEquals(9, blood.split(" at ", -1).length - 1, blood);
        server.tick(31);
        // After 31 ticks only three damage-indicator particles have appeared, so the nine listed
        // positions are not all spawned at once.
        assertEquals(before + 3, w.particles().stream().filter(p -> p.particle() == Particle.DAMAGE_INDICATOR).count());
    }

    @Test
    void debugErrors() {
        StandinPlayer steve = join("Steve");
        StandinPlayer alex = join("Alex");
        // Stage 5 is above 4, tolerance 1.5 is above 1, smoked -1 is below 0 and lots is not a
        // number, and all four give Invalid number.
        assertTrue(run(steve, "brarevik debug withdrawal 5").contains("Invalid number"));
        assertTrue(run(steve, "brarevik debug tolerance 1.5").contains("Invalid number"));
        assertTrue(run(steve, "brarevik debug smoked -1").contains("Invalid number"));
        assertTrue(run(steve, "brarevik debug sober lots").contains("Invalid number"));
        assertTrue(run(steve, "brarevik debug smoked").contains("Missing value"));
        assertTrue(run(steve, "brarevik debug cough").contains("Unknown debug action"));
        assertTrue(run(steve, "brarevik debug smoked 5 --amount 5").contains("Invalid argument"));
        assertTrue(run(steve, "brarevik debug").contains("/brarevik debug"));
        // None of the failed debug commands changed the total.
        assertEquals(0, data(steve).getTotalSmoked());
        alex.setOp(false);
        // Both the command aimed at the non-op player and the one run by that player are refused,
        // and that player's total stays 0.
        assertTrue(run(steve, "brarevik debug smoked 5 --player Alex").contains("don't have permission"));
        assertTrue(run(alex, "brarevik debug smoked 5").contains("don't have permission"));
        assertEquals(0, data(alex).getTotalSmoked());
    }

    // ------------------------------------------------------------------ J56 reload

    @Test
    void reloadReschedulesTheWithdrawalCheck() throws Exception {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik debug withdrawal 2");
        double score = data(steve).getPhysicalScore();
        server.tick(40); // the check runs every 60 s by default: nothing yet
        assertEquals(score, data(steve).getPhysicalScore());

        // editFile swaps the line in config.yml, reload reschedules the check at one second, and
        // within 40 ticks, two seconds at 20 per second, the physical score falls.
        editFile("config.yml", "withdrawal-check-seconds: 60", "withdrawal-check-seconds: 1");
        assertTrue(run(steve, "brarevik reload").contains("Config and language reloaded"));
        server.tick(40);
        assertTrue(data(steve).getPhysicalScore() < score, "withdrawal checks now run every second");

        steve.setOp(false);
        assertTrue(run(steve, "brarevik reload").contains("don't have permission"));
    }

    // ------------------------------------------------------------------ J57 analytics

    @Test
    void analyticsWritesTheReport() throws Exception {
        StandinPlayer steve = join("Steve");
        assertTrue(run(steve, "brarevik analytics").contains("Analytics report printed"));
        // The report goes both to the server log and to analytics_report.yml in the plug-in's
        // folder.
        assertTrue(server.log().stream().anyMatch(l -> l.contains("BRAREVIK ANALYTICS REPORT")));
        assertTrue(server.log().stream().anyMatch(l -> l.contains("Total Cigarettes Smoked: 0")));
        assertTrue(Files.readString(pluginFile("analytics_report.yml")).contains("total_cigarettes: 0"));
        steve.setOp(false);
        assertTrue(run(steve, "brarevik analytics").contains("don't have permission"));
    }

    // ------------------------------------------------------------------ J58 tab completion

    @Test
    void tabCompletion() {
        StandinPlayer steve = join("Steve");
        StandinPlayer alex = join("Alex");
        // Subcommands are offered in a fixed order, not alphabetically.
        assertEquals(List.of("help", "stats", "top", "achievements", "give", "reload", "debug", "analytics"),
                server.tabComplete(steve, "brarevik "));
        assertEquals(List.of("give"), server.tabComplete(steve, "brarevik gi"));
        assertEquals(28, server.tabComplete(steve, "brarevik give ").size());
        // Prefix matches keep the listing order, so cut comes before cigarette.
        assertEquals(List.of("cut", "cigarette", "cigar", "cuttable", "cardboard", "cuttingmachine"),
                server.tabComplete(steve, "brarevik give c"));
        assertEquals(List.of("mint"), server.tabComplete(steve, "brarevik give cigarette mi"));
        assertEquals(List.of("standard", "blue", "golden", "vintage"), server.tabComplete(steve, "brarevik give cigar mint "));
        assertEquals(List.of("bad", "rough", "good", "perfect"), server.tabComplete(steve, "brarevik give cut virginia "));
        assertEquals(List.of("raw", "damp", "dried", "perfect", "overdried"), server.tabComplete(steve, "brarevik give leaf virginia "));
        // After a cut tobacco's quality and drying state, the next argument is the elite flag.
        assertEquals(List.of("normal", "elite"), server.tabComplete(steve, "brarevik give cut virginia good raw "));
        assertEquals(List.of("raw", "bottle", "both"), server.tabComplete(steve, "brarevik give flavor mint "));
        assertTrue(server.tabComplete(steve, "brarevik give pack ").contains("light_blue"));
        assertEquals(List.of("--player", "--amount"), server.tabComplete(steve, "brarevik give paper --"));
        assertEquals(List.of("1", "4", "16", "32", "64"), server.tabComplete(steve, "brarevik give paper --amount "));
        // Player names complete from the online players matching the prefix.
        assertEquals(List.of("Alex"), server.tabComplete(steve, "brarevik give paper --player A"));
        assertEquals(List.of("Alex"), server.tabComplete(steve, "brarevik stats A"));
        assertEquals(List.of("withdrawal", "tolerance", "smoked", "reset", "predisposition", "sober", "blood"),
                server.tabComplete(steve, "brarevik debug "));
        assertEquals(List.of("0", "1", "2", "3", "4"), server.tabComplete(steve, "brarevik debug withdrawal "));
        assertEquals(List.of("--player"), server.tabComplete(steve, "brarevik debug smoked --"));

        alex.setOp(false);
        // Non-operators see only the four user subcommands and get no completions for give or for
        // another player's stats.
        assertEquals(List.of("help", "stats", "top", "achievements"), server.tabComplete(alex, "brarevik "));
        assertEquals(List.of(), server.tabComplete(alex, "brarevik give "));
        assertEquals(List.of(), server.tabComplete(alex, "brarevik stats "));
    }
}

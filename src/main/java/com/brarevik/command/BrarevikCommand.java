/*
 * Implements the /brarevik command for a Bukkit server: onCommand reads the first argument and
 * hands the rest to one handler per subcommand, and every reply is built from language-manager
 * keys filled with MiniMessage placeholders. The give and debug paths first pass through
 * dispatchTarget, which removes the --player and --amount flags, resolves the target player and
 * then passes the remaining words on with the subcommand still at index 0. The leaderboard is the
 * only shared state: cachedTop, cachedTopAt, topWaiters and topRefreshing together make sure that
 * one async database load runs at a time and that every sender who asked while it ran gets the
 * result back on the main thread. Debug changes are written through saveNow right after they are
 * applied.
 */
package com.brarevik.command;

import com.brarevik.Brarevik;
import com.brarevik.BrarevikColors;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.DatabaseManager;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.PlayerData;
import com.brarevik.data.TobaccoType;
import com.brarevik.item.ItemManager;
import com.brarevik.mechanic.AchievementManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Handles the /brarevik subcommands. Leaderboard data is read on an async task and cached here.
 * Everything else runs on the calling thread.
 */
public class BrarevikCommand implements CommandExecutor {

    private final Brarevik plugin;

    /**
     * One leaderboard row whose player name was already looked up on the async task, so showing it
     * needs no further lookup.
     */
    private record ResolvedLeaderEntry(String name, int totalSmoked, int addictionStage, int rank) {
    }

    /**
     * Volatile because the async loader writes these fields and the command thread reads them.
     * With cachedTopAt at 0, the first /top always counts as stale, because the current time minus
     * 0 is far above the 60-second TTL.
     */
    private volatile List<ResolvedLeaderEntry> cachedTop = List.of();
    private volatile long cachedTopAt = 0;
    /**
     * Senders who asked for /top while a load was pending. Every add and drain is synchronized on
     * this list itself.
     */
    private final List<CommandSender> topWaiters = new ArrayList<>();
    /**
     * Set by the one caller that starts the async load and cleared when the load ends, so
     * concurrent /top calls never start a second query.
     */
    private final AtomicBoolean topRefreshing = new AtomicBoolean(false);
    private static final long TOP_CACHE_TTL_MS = 60_000L;

    public BrarevikCommand(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Looks up a formatted message by key and fills its placeholders from the given resolvers.
     */
    private Component msg(String key, TagResolver... p) {
        return plugin.getLanguageManager().get(key, p);
    }

    /**
     * Same as msg, but returns the multi-line form of the entry, one component per line.
     */
    private List<Component> msgList(String key, TagResolver... p) {
        return plugin.getLanguageManager().getLore(key, p);
    }

    /**
     * Unformatted text for a key. handleAchievements treats a result equal to the key itself as a
     * missing translation.
     */
    private String raw(String key) {
        return plugin.getLanguageManager().getRaw(key);
    }

    /**
     * Only the upper end is capped. Stage 7 reads cmd_stage_4, while a negative stage builds a key
     * such as cmd_stage_-1.
     */
    private String getStageName(int stage) {
        return raw("cmd_stage_" + Math.min(stage, 4));
    }

    /**
     * Unlike getStageName, this does not cap the stage. Stage 5 therefore gets the stage-4 name
     * but the ASH colour.
     */
    private TextColor getStageColor(int stage) {
        return switch (stage) {
            case 0 -> BrarevikColors.SUCCESS;
            case 1 -> BrarevikColors.WARNING;
            case 2 -> BrarevikColors.CARAMEL;
            case 3 -> BrarevikColors.EMBER;
            case 4 -> BrarevikColors.ERROR;
            default -> BrarevikColors.ASH;
        };
    }

    /**
     * Predisposition values run from -2 to 2. Any other value shows a bare "?" and is not
     * translated.
     */
    private String getPredLabel(int value) {
        return switch (value) {
            case -2 -> raw("cmd_pred_catastrophic");
            case -1 -> raw("cmd_pred_bad");
            case 0 -> raw("cmd_pred_neutral");
            case 1 -> raw("cmd_pred_golden");
            case 2 -> raw("cmd_pred_favorite");
            default -> "?";
        };
    }

    /**
     * Both positive values share the success colour, and values outside -2..2 fall back to ASH.
     */
    private TextColor getPredColor(int value) {
        return switch (value) {
            case -2 -> BrarevikColors.ERROR;
            case -1 -> BrarevikColors.EMBER;
            case 0 -> BrarevikColors.WARNING;
            case 1, 2 -> BrarevikColors.SUCCESS;
            default -> BrarevikColors.ASH;
        };
    }

    /**
     * Always returns true, so Bukkit never prints the usage text from the plugin description. No
     * arguments, or "help" in any case, shows the help screen.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            showHelp(sender);
            return true;
        }

        // The subcommand is matched without regard to case, and anything not listed gets
        // cmd_unknown.
        switch (args[0].toLowerCase()) {
            case "give" -> dispatchTarget(sender, args, false);
            case "debug" -> dispatchTarget(sender, args, true);
            case "stats" -> handleStats(sender, args);
            case "top" -> handleTop(sender);
            case "achievements" -> handleAchievements(sender);
            case "analytics" -> handleAnalytics(sender);
            case "reload" -> handleReload(sender);
            default -> sender.sendMessage(msg("cmd_unknown"));
        }
        return true;
    }

    /**
     * Needs brarevik.admin from the sender. Each flag takes the following word as its value, and
     * all other words stay in order as positional arguments. For example, "give --player P cigar T
     * Q" becomes target P with positional "give cigar T Q".
     */
    private void dispatchTarget(CommandSender sender, String[] original, boolean debug) {
        if (!sender.hasPermission("brarevik.admin")) {
            sender.sendMessage(msg("cmd_no_permission"));
            return;
        }
        // Just "give" or "debug" on its own prints that subcommand's help and does nothing else.
        if (original.length == 1) {
            sender.sendMessage(msg(debug ? "cmd_debug_header" : "cmd_give_header"));
            for (Component line : msgList(debug ? "cmd_debug_help" : "cmd_give_help")) {
                sender.sendMessage(line);
            }
            return;
        }

        List<String> positional = new ArrayList<>();
        String targetName = null;
        Integer amount = null;
        for (int i = 0; i < original.length; i++) {
            if (!original[i].equalsIgnoreCase("--player") && !original[i].equalsIgnoreCase("--amount")) {
                positional.add(original[i]);
                continue;
            }
            boolean isPlayer = original[i].equalsIgnoreCase("--player");
            // The ternary binds as isPlayer ? (targetName != null) : (amount != null || debug). It
            // rejects a flag with no value after it, a repeated --player, a repeated --amount, and
            // any --amount on debug. The ++i also skips the value word, so the loop does not add
            // it to the positional list.
            if (++i >= original.length || (isPlayer ? targetName != null : amount != null || debug)) {
                sender.sendMessage(msg("cmd_invalid_argument"));
                return;
            }
            if (isPlayer) {
                targetName = original[i];
            } else {
                // Out-of-range numbers are turned into NumberFormatException so that "0", "65" and
                // "abc" all get the same cmd_invalid_amount reply.
                try {
                    amount = Integer.parseInt(original[i]);
                    if (amount < 1 || amount > 64)
                        throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    sender.sendMessage(msg("cmd_invalid_amount"));
                    return;
                }
            }
        }

        // --player needs the exact name of an online player. Without it, a player sender targets
        // themselves, while the console must name someone.
        Player target;
        if (targetName != null) {
            target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                sender.sendMessage(msg("cmd_target_offline"));
                return;
            }
        } else if (sender instanceof Player self) {
            target = self;
        } else {
            sender.sendMessage(msg("cmd_target_required"));
            return;
        }

        // The positional array still holds the subcommand at index 0, which is why handleGive and
        // handleDebug read their action from args[1].
        String[] args = positional.toArray(String[]::new);
        if (debug)
            handleDebug(sender, target, args);
        else
            handleGive(sender, target, args, amount);
    }

    /**
     * A null amount means the item's own stack amount is used, and an --amount value replaces it.
     * The total is handed out in batches of at most one full stack. For example, 40 of an item
     * that stacks to 16 gives 16, 16, then 8.
     */
    private void give(Player player, ItemStack item, Integer amount) {
        int remaining = amount == null ? item.getAmount() : amount;
        int max = item.getMaxStackSize();
        while (remaining > 0) {
            ItemStack batch = item.clone();
            batch.setAmount(Math.min(remaining, max));
            remaining -= batch.getAmount();
            // addItem returns whatever did not fit, and those stacks are dropped at the player's
            // feet so nothing is lost.
            for (ItemStack overflow : player.getInventory().addItem(batch).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), overflow);
            }
        }
    }

    /**
     * The header shows the plugin version, and the admin lines are added only for senders with
     * brarevik.admin.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(Component.empty());
        sender.sendMessage(msg("cmd_help_header",
                Placeholder.unparsed("version", plugin.getPluginMeta().getVersion())));
        sender.sendMessage(msg("cmd_help_subtitle"));
        sender.sendMessage(Component.empty());

        for (Component line : msgList("cmd_help_player")) {
            sender.sendMessage(line);
        }
        if (sender.hasPermission("brarevik.admin")) {
            for (Component line : msgList("cmd_help_admin")) {
                sender.sendMessage(line);
            }
        }
        sender.sendMessage(Component.empty());
    }

    /**
     * With no argument, shows the sender's own stats. Only brarevik.admin may name one other online
     * player. Any other extra argument is refused as missing permission.
     */
    private void handleStats(CommandSender sender, String[] args) {
        // Viewing any stats, even your own, needs brarevik.use.
        if (!sender.hasPermission("brarevik.use")) {
            sender.sendMessage(msg("cmd_no_permission"));
            return;
        }

        Player player;
        // Exactly one extra word plus admin rights means an online player is named. An admin who
        // gives two or more extra words falls through to the next branch and is refused.
        if (args.length == 2 && sender.hasPermission("brarevik.admin")) {
            player = Bukkit.getPlayerExact(args[1]);
            if (player == null) {
                sender.sendMessage(msg("cmd_target_offline"));
                return;
            }
        } else if (args.length > 1) {
            sender.sendMessage(msg("cmd_no_permission"));
            return;
        } else if (sender instanceof Player self) {
            player = self;
        } else {
            sender.sendMessage(msg("cmd_target_required"));
            return;
        }

        // Stats are read by the player's UUID from the player data manager.
        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
        int stage = data.getAddictionStage();

        sender.sendMessage(Component.empty());
        sender.sendMessage(msg("cmd_stats_header"));
        sender.sendMessage(msg("cmd_stats_addiction",
                Placeholder.styling("stage_color", getStageColor(stage)),
                Placeholder.unparsed("stage_name", getStageName(stage))));
        sender.sendMessage(msg("cmd_stats_total", Placeholder.unparsed("total", String.valueOf(data.getTotalSmoked()))));
        // Under an hour, minutes are shown by integer division, so 125 s reads "2m". From an hour
        // up, one decimal is shown, so 5400 s reads "1.5h". The decimal separator follows the
        // default locale.
        long soberSec = data.getOnlineSoberSeconds();
        String soberStr = soberSec < 3600
                ? (soberSec / 60) + "m"
                : String.format("%.1fh", soberSec / 3600.0);
        sender.sendMessage(msg("cmd_stats_sober", Placeholder.unparsed("time", soberStr)));

        // values() here yields a collection, which is copied to an array so entries can be paired
        // by index.
        CigaretteType[] types = CigaretteType.values().toArray(new CigaretteType[0]);
        sender.sendMessage(msg("cmd_stats_smoked_header"));
        // Two entries per line. With an odd count, the last one stands alone; five types give the
        // pairs (0,1), (2,3) and then (4).
        for (int i = 0; i < types.length; i += 2) {
            Component line = formatSmokedEntry(types[i], data);
            if (i + 1 < types.length) {
                line = line.append(Component.text("  ")).append(formatSmokedEntry(types[i + 1], data));
            }
            sender.sendMessage(line);
        }

        sender.sendMessage(msg("cmd_stats_tolerance_header"));
        for (int i = 0; i < types.length; i += 2) {
            Component line = formatToleranceEntry(types[i], data);
            if (i + 1 < types.length) {
                line = line.append(Component.text("  ")).append(formatToleranceEntry(types[i + 1], data));
            }
            sender.sendMessage(line);
        }

        // Mastery is a fraction shown as a whole percent, so 0.456 reads "46%".
        sender.sendMessage(msg("cmd_stats_mastery",
                Placeholder.unparsed("mastery", String.format("%.0f%%", data.getMastery() * 100))));

        // Predispositions are listed only once they have been generated. Before that, a single
        // "unknown" line is shown.
        if (data.isPredispositionGenerated()) {
            sender.sendMessage(msg("cmd_stats_pred_header"));
            for (CigaretteType type : types) {
                sender.sendMessage(formatPredEntry(type, data));
            }
        } else {
            sender.sendMessage(msg("cmd_stats_pred_unknown"));
        }

        sender.sendMessage(Component.empty());
    }

    /**
     * One cell of the smoked grid: the type name in its colour and the player's count for that
     * type.
     */
    private Component formatSmokedEntry(CigaretteType type, PlayerData data) {
        return msg("cmd_stats_smoked_entry",
                Placeholder.styling("type_color", BrarevikColors.forType(type)),
                Placeholder.unparsed("name", formatName(type)),
                Placeholder.unparsed("count", String.valueOf(data.getSmoked(type))));
    }

    /**
     * One cell of the tolerance grid. The stored fraction is shown as a rounded percent.
     */
    private Component formatToleranceEntry(CigaretteType type, PlayerData data) {
        return msg("cmd_stats_tolerance_entry",
                Placeholder.styling("type_color", BrarevikColors.forType(type)),
                Placeholder.unparsed("name", formatName(type)),
                Placeholder.unparsed("value", String.format("%.0f%%", data.getTolerance(type) * 100)));
    }

    /**
     * One line per type, with the label and colour both chosen from the predisposition value.
     */
    private Component formatPredEntry(CigaretteType type, PlayerData data) {
        int value = data.getPredisposition(type);
        return msg("cmd_stats_pred_entry",
                Placeholder.styling("type_color", BrarevikColors.forType(type)),
                Placeholder.unparsed("name", formatName(type)),
                Placeholder.styling("value_color", getPredColor(value)),
                Placeholder.unparsed("label", getPredLabel(value)));
    }

    /**
     * args[0] is "give" and args[1] is the item kind. overrideAmount is the --amount value, or
     * null if none was given.
     */
    private void handleGive(CommandSender sender, Player player, String[] args, Integer overrideAmount) {
        if (args.length < 2) {
            sender.sendMessage(Component.empty());
            sender.sendMessage(msg("cmd_give_header"));
            for (Component line : msgList("cmd_give_help")) {
                sender.sendMessage(line);
            }
            sender.sendMessage(Component.empty());
            return;
        }
        ItemManager im = plugin.getItemManager();

        // Highest argument count each item kind accepts
        String kind = args[1].toLowerCase(Locale.ROOT);
        // The counts include "give" and the kind. For example, cut allows "give cut TYPE QUALITY
        // DRYING GRADE" (6), and leaf drops the quality (5). The default of 2 means kinds without
        // options accept no extra words, so "give foo bar" gets cmd_invalid_argument rather than
        // the unknown-item reply.
        int maxArgs = switch (kind) {
            case "cigarette", "cigar" -> 5;
            case "cut" -> 6;
            case "leaf" -> 5;
            case "seeds" -> 3;
            case "flavor" -> 4;
            case "pack" -> 3;
            default -> 2;
        };
        // && binds tighter than ||. A cigar or cigarette that has both a fifth positional amount
        // and --amount is refused, because both would set the count.
        if (args.length > maxArgs
                || overrideAmount != null && args.length == 5 && (kind.equals("cigar") || kind.equals("cigarette"))) {
            sender.sendMessage(msg("cmd_invalid_argument"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "smokescreen" -> {
                // The reported count is the one passed to the factory unless --amount replaced it,
                // which matches the amount give itself uses.
                give(player, im.createSmokescreenCigarette(4), overrideAmount);
                sender.sendMessage(msg("cmd_give_smokescreen",
                        Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : 4))));
            }
            case "paper" -> {
                give(player, im.createCigarettePaper(32), overrideAmount);
                sender.sendMessage(msg("cmd_give_paper",
                        Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : 32))));
            }
            case "cardboard" -> {
                give(player, im.createCardboard(32), overrideAmount);
                sender.sendMessage(msg("cmd_give_cardboard",
                        Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : 32))));
            }
            case "fuelpellets" -> {
                give(player, im.createFuelPellets(64), overrideAmount);
                sender.sendMessage(msg("cmd_give_fuelpellets",
                        Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : 64))));
            }
            // Machines and tools are created without a count, so give hands out the item's own
            // amount or the override, and the message shows no number.
            case "autodryrack" -> {
                give(player, im.createAutoDryingRack(), overrideAmount);
                sender.sendMessage(msg("cmd_give_autodryrack"));
            }
            case "cuttingmachine" -> {
                give(player, im.createCuttingMachine(), overrideAmount);
                sender.sendMessage(msg("cmd_give_cuttingmachine"));
            }
            case "rollingpress" -> {
                give(player, im.createRollingPress(), overrideAmount);
                sender.sendMessage(msg("cmd_give_rollingpress"));
            }
            case "packingpress" -> {
                give(player, im.createPackingPress(), overrideAmount);
                sender.sendMessage(msg("cmd_give_packingpress"));
            }

            case "dryrack" -> {
                give(player, im.createDryingRack(), overrideAmount);
                sender.sendMessage(msg("cmd_give_dryrack"));
            }

            case "cuttable" -> {
                give(player, im.createCuttingTable(), overrideAmount);
                sender.sendMessage(msg("cmd_give_cuttable"));
            }

            case "roller" -> {
                give(player, im.createRollingMachine(), overrideAmount);
                sender.sendMessage(msg("cmd_give_roller"));
            }

            case "infuser" -> {
                give(player, im.createInfuser(), overrideAmount);
                sender.sendMessage(msg("cmd_give_infuser"));
            }

            case "patch" -> {
                give(player, im.createNicotinePatch(4), overrideAmount);
                sender.sendMessage(msg("cmd_give_patch",
                        Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : 4))));
            }

            case "timer" -> {
                give(player, im.createDryingTimer(), overrideAmount);
                sender.sendMessage(msg("cmd_give_timer"));
            }

            case "teststrip" -> {
                give(player, im.createTestStrip(16), overrideAmount);
                sender.sendMessage(msg("cmd_give_teststrip",
                        Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : 16))));
            }

            case "fertilizer" -> {
                give(player, im.createTobaccoFertilizer(16), overrideAmount);
                sender.sendMessage(msg("cmd_give_fertilizer",
                        Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : 16))));
            }

            // With a type, 16 seeds of that type are given. Without one, each tobacco type gets 4,
            // and with --amount each type gets the override instead.
            case "seeds" -> {
                if (args.length >= 3) {
                    try {
                        // valueOf throws IllegalArgumentException for an unknown name, and the
                        // catch below answers with the list of valid types.
                        TobaccoType t = TobaccoType.valueOf(args[2].toUpperCase());
                        give(player, im.createTobaccoSeeds(t, 16), overrideAmount);
                        sender.sendMessage(msg("cmd_give_seeds_type",
                                Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : 16)),
                                Placeholder.unparsed("type", plugin.getItemManager().formatTobaccoTypeName(t))));
                    } catch (IllegalArgumentException ex) {
                        sender.sendMessage(msg("cmd_give_types",
                                Placeholder.unparsed("types", tobaccoTypeList())));
                    }
                } else {
                    for (TobaccoType t : TobaccoType.values())
                        give(player, im.createTobaccoSeeds(t, 4), overrideAmount);
                    sender.sendMessage(msg("cmd_give_seeds_all"));
                }
            }

            // The colour defaults to red. A word such as "light_blue" is upper-cased to match the
            // DyeColor constant. The pack is created with an empty content list.
            case "pack" -> {
                DyeColor color = DyeColor.RED;
                if (args.length >= 3) {
                    try {
                        color = DyeColor.valueOf(args[2].toUpperCase());
                    } catch (IllegalArgumentException e) {
                        sender.sendMessage(msg("cmd_invalid_argument"));
                        return;
                    }
                }
                give(player, im.createCigarettePack(new ArrayList<>(), color), overrideAmount);
                sender.sendMessage(msg("cmd_give_pack"));
            }

            case "packer" -> {
                give(player, im.createPackingMachine(), overrideAmount);
                sender.sendMessage(msg("cmd_give_packer"));
            }

            case "pipe" -> {
                give(player, im.createPipe(), overrideAmount);
                sender.sendMessage(msg("cmd_give_pipe"));
            }

            case "hookah" -> {
                give(player, im.createHookah(), overrideAmount);
                sender.sendMessage(msg("cmd_give_hookah"));
            }

            case "blendingtable" -> {
                give(player, im.createBlendingTable(), overrideAmount);
                sender.sendMessage(msg("cmd_give_blendingtable"));
            }

            case "lighter" -> {
                give(player, im.createLighterOfStats(), overrideAmount);
                sender.sendMessage(msg("cmd_give_lighter"));
            }

            // Without a type, cut gives one non-elite VIRGINIA portion at PERFECT drying with
            // quality 2, and leaf gives one non-elite leaf of each tobacco type. Both then return
            // early.
            case "leaf", "cut" -> {
                boolean cut = args[1].equalsIgnoreCase("cut");
                if (args.length < 3) {
                    if (cut) {
                        give(player, im.createCutTobacco(TobaccoType.VIRGINIA, false,
                                DryingLevel.PERFECT, plugin.getConfigManager().getThresholdStart(DryingLevel.PERFECT), 2),
                                overrideAmount);
                    } else {
                        for (TobaccoType type : TobaccoType.values())
                            give(player, im.createTobaccoLeaf(type, false), overrideAmount);
                    }
                    sender.sendMessage(msg("cmd_give_simple_success"));
                    return;
                }

                // Words are read left to right through index: the type, then a quality word for
                // cut only, then the drying level, then the grade. Any bad word ends in
                // IllegalArgumentException and the usage message. For example, "give cut T perfect
                // D elite" gives quality 2, drying D and elite, ending with index 6, which equals
                // the argument count.
                try {
                    TobaccoType type = TobaccoType.valueOf(args[2].toUpperCase(Locale.ROOT));
                    // Quality 1 is the value the word "good" maps to, and it is used when cut
                    // gives no quality word.
                    int quality = 1;
                    int index = 3;

                    if (cut && args.length > index) {
                        quality = switch (args[index++].toLowerCase(Locale.ROOT)) {
                            case "bad" -> -1;
                            case "rough" -> 0;
                            case "good" -> 1;
                            case "perfect" -> 2;
                            default -> throw new IllegalArgumentException();
                        };
                    }

                    // A cut left without a drying word is PERFECT, and a leaf is RAW.
                    DryingLevel drying = args.length > index
                            ? DryingLevel.valueOf(args[index++].toUpperCase(Locale.ROOT))
                            : (cut ? DryingLevel.PERFECT : DryingLevel.RAW);

                    String grade = args.length > index ? args[index++].toLowerCase(Locale.ROOT) : "normal";

                    // The grade must be "normal" or "elite", and every word must have been used.
                    if (index != args.length || !(grade.equals("normal") || grade.equals("elite"))) {
                        throw new IllegalArgumentException();
                    }

                    // The item's drying time is set to the configured start of the chosen level,
                    // so it counts as having just reached that level.
                    int seconds = plugin.getConfigManager().getThresholdStart(drying);
                    ItemStack item = cut
                            ? im.createCutTobacco(type, grade.equals("elite"), drying, seconds, quality)
                            : im.createTobaccoLeaf(type, grade.equals("elite"), seconds);

                    give(player, item, overrideAmount);
                    sender.sendMessage(msg("cmd_give_simple_success"));
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(msg("cmd_give_tobacco_usage"));
                }
            }

            // The variant defaults to "both", which gives the raw ingredient and the bottle, each
            // in the override amount if one is set. An unknown type lists the valid types, while
            // an unknown variant gets cmd_invalid_argument.
            case "flavor" -> {
                if (args.length < 3) {
                    sender.sendMessage(msg("cmd_give_flavor_usage"));
                    sender.sendMessage(msg("cmd_give_types", Placeholder.unparsed("types", cigaretteTypeList())));
                    return;
                }
                try {
                    CigaretteType type = CigaretteType.valueOf(args[2].toUpperCase());
                    String variant = args.length >= 4 ? args[3].toLowerCase() : "both";
                    switch (variant) {
                        case "raw" -> {
                            give(player, im.createRawIngredient(type), overrideAmount);
                            sender.sendMessage(msg("cmd_give_flavor_raw",
                                    Placeholder.unparsed("type", formatName(type))));
                        }
                        case "bottle" -> {
                            give(player, im.createFlavorBottle(type), overrideAmount);
                            sender.sendMessage(msg("cmd_give_flavor_bottle",
                                    Placeholder.unparsed("type", formatName(type))));
                        }
                        case "both" -> {
                            give(player, im.createRawIngredient(type), overrideAmount);
                            give(player, im.createFlavorBottle(type), overrideAmount);
                            sender.sendMessage(msg("cmd_give_flavor_both",
                                    Placeholder.unparsed("type", formatName(type))));
                        }
                        default -> sender.sendMessage(msg("cmd_invalid_argument"));
                    }
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(msg("cmd_give_types",
                            Placeholder.unparsed("types", cigaretteTypeList())));
                }
            }

            // Needs a type and a quality. The optional fifth word is a count from 1 to 64 that
            // defaults to 10. A non-number there throws NumberFormatException, which is a subclass
            // of IllegalArgumentException, so the same catch handles it.
            case "cigarette" -> {
                if (args.length < 4) {
                    sender.sendMessage(msg("cmd_give_cigarette_usage"));
                    sender.sendMessage(msg("cmd_give_types",
                            Placeholder.unparsed("types", cigaretteTypeList())));
                    sender.sendMessage(msg("cmd_give_quality_list"));
                    return;
                }
                try {
                    CigaretteType type = CigaretteType.valueOf(args[2].toUpperCase());
                    CigaretteQuality quality = CigaretteQuality.valueOf(args[3].toUpperCase());
                    int amount = 10; // default for cigarettes
                    if (args.length >= 5) {
                        amount = Integer.parseInt(args[4]);
                        if (amount < 1 || amount > 64)
                            throw new IllegalArgumentException();
                    }
                    // The parsed count goes to the factory, and give still lets --amount replace
                    // it. handleGive has already refused the case where both are given.
                    give(player, im.createCigarette(type, quality, amount), overrideAmount);
                    sender.sendMessage(msg("cmd_give_cigarette",
                            Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : amount)),
                            Placeholder.unparsed("type", formatName(type)),
                            Placeholder.unparsed("quality", formatName(quality))));
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(msg("cmd_invalid_argument"));
                }
            }

            // Same parsing as cigarette, but the count defaults to 4 and the message reports only
            // the amount.
            case "cigar" -> {
                if (args.length < 4) {
                    sender.sendMessage(msg("cmd_give_cigar_usage"));
                    return;
                }
                try {
                    CigaretteType type = CigaretteType.valueOf(args[2].toUpperCase());
                    CigaretteQuality quality = CigaretteQuality.valueOf(args[3].toUpperCase());
                    int amount = args.length >= 5 ? Integer.parseInt(args[4]) : 4; // default for cigars
                    if (amount < 1 || amount > 64)
                        throw new IllegalArgumentException();
                    give(player, im.createCigar(type, quality, amount), overrideAmount);
                    sender.sendMessage(msg("cmd_give_cigar",
                            Placeholder.unparsed("amount", String.valueOf(overrideAmount != null ? overrideAmount : amount))));
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(msg("cmd_invalid_argument"));
                }
            }

            default -> sender.sendMessage(msg("cmd_give_unknown_item"));
        }
    }

    /**
     * The withdrawal interval is recorded before the reload, so the withdrawal task is rescheduled
     * only when the value really changed. Language files are reloaded after the config.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("brarevik.admin")) {
            sender.sendMessage(msg("cmd_no_permission"));
            return;
        }

        int previousInterval = plugin.getConfigManager().getWithdrawalCheckSeconds();
        plugin.getConfigManager().reload();
        if (previousInterval != plugin.getConfigManager().getWithdrawalCheckSeconds()) {
            plugin.getWithdrawalTask().rescheduleWithdrawal();
        }
        plugin.getLanguageManager().load();
        sender.sendMessage(msg("cmd_reload_success"));
    }

    /**
     * A cache younger than 60 s is shown at once. Otherwise the sender joins the waiter list, and
     * only the caller that flips topRefreshing from false to true starts the load. Later callers
     * are told it is loading and get the board when that load finishes.
     */
    private void handleTop(CommandSender sender) {
        if (!sender.hasPermission("brarevik.use")) {
            sender.sendMessage(msg("cmd_no_permission"));
            return;
        }

        long now = System.currentTimeMillis();
        if (now - cachedTopAt < TOP_CACHE_TTL_MS) {
            showLeaderboard(sender, cachedTop);
            return;
        }

        // The sender is queued before the flag is claimed, so even the caller that starts the load
        // is in the list the delivery step drains.
        synchronized (topWaiters) {
            topWaiters.add(sender);
        }

        if (!topRefreshing.compareAndSet(false, true)) {
            sender.sendMessage(msg("cmd_top_loading"));
            return;
        }

        // Runs off the main thread: it asks the database for the top 10 and resolves each UUID to
        // its last known name, using "???" when there is none.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                List<DatabaseManager.LeaderboardEntry> entries = plugin.getDatabaseManager().getTopSmokers(10);
                List<ResolvedLeaderEntry> resolved = new ArrayList<>(entries.size());
                for (DatabaseManager.LeaderboardEntry entry : entries) {
                    String name = Bukkit.getOfflinePlayer(entry.getUuid()).getName();
                    if (name == null)
                        name = "???";
                    resolved.add(new ResolvedLeaderEntry(
                            name, entry.getTotalSmoked(), entry.getAddictionStage(), entry.getRank()));
                }
                // The list is written before the timestamp. A reader that sees the new timestamp
                // in handleTop then also sees the new list, through the volatile ordering.
                cachedTop = List.copyOf(resolved);
                cachedTopAt = System.currentTimeMillis();
            } finally {
                // Cleared in finally so that an exception from the query cannot block every later
                // /top from starting a new load.
                topRefreshing.set(false);
            }

            // Messages go out from a main-thread task. The waiter list is copied and cleared under
            // the lock, then the messages are sent outside it, so the lock is never held while
            // messaging.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                List<CommandSender> waiters;
                synchronized (topWaiters) {
                    waiters = new ArrayList<>(topWaiters);
                    topWaiters.clear();
                }
                for (CommandSender waiter : waiters) {
                    showLeaderboard(waiter, cachedTop);
                }
            });
        });
    }

    /**
     * Ranks 1 to 3 get a medal and their own colour, and later ranks show "#n" in ASH. The stage
     * is capped at 4, as in getStageName.
     */
    private void showLeaderboard(CommandSender sender, List<ResolvedLeaderEntry> entries) {
        sender.sendMessage(Component.empty());
        sender.sendMessage(msg("cmd_top_header"));
        if (entries.isEmpty()) {
            sender.sendMessage(msg("cmd_top_empty"));
            sender.sendMessage(Component.empty());
            return;
        }
        for (ResolvedLeaderEntry entry : entries) {
            TextColor rankColor = switch (entry.rank()) {
                case 1 -> BrarevikColors.GOLD;
                case 2 -> BrarevikColors.SMOKE;
                case 3 -> BrarevikColors.EMBER;
                default -> BrarevikColors.ASH;
            };
            String medal = switch (entry.rank()) {
                case 1 -> "🥇";
                case 2 -> "🥈";
                case 3 -> "🥉";
                default -> "#" + entry.rank();
            };
            String stageName = raw("cmd_top_stage_" + Math.min(entry.addictionStage(), 4));
            sender.sendMessage(msg("cmd_top_entry",
                    Placeholder.styling("rank_color", rankColor),
                    Placeholder.unparsed("medal", medal),
                    Placeholder.unparsed("name", entry.name()),
                    Placeholder.unparsed("total", String.valueOf(entry.totalSmoked())),
                    Placeholder.unparsed("stage", stageName)));
        }
        sender.sendMessage(Component.empty());
    }

    /**
     * Only players can list achievements, because the list is read from the sender's own data. It
     * also needs brarevik.use.
     */
    private void handleAchievements(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg("cmd_players_only"));
            return;
        }
        if (!player.hasPermission("brarevik.use")) {
            player.sendMessage(msg("cmd_no_permission"));
            return;
        }

        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
        AchievementManager am = plugin.getAchievementManager();
        int unlocked = am.count(data);
        int total = BrarevikAchievement.values().length;

        player.sendMessage(Component.empty());
        player.sendMessage(msg("cmd_achievements_header",
                Placeholder.unparsed("unlocked", String.valueOf(unlocked)),
                Placeholder.unparsed("total", String.valueOf(total))));

        // Each achievement uses the unlock colour only when it is unlocked. Its name and
        // description come from keys built from the lower-cased constant name, so constant X reads
        // achievement.x.name.
        for (BrarevikAchievement achievement : BrarevikAchievement.values()) {
            boolean has = am.has(data, achievement);
            String key = has ? "cmd_achievement_unlocked" : "cmd_achievement_locked";
            String nameKey = "achievement." + achievement.name().toLowerCase() + ".name";
            String descKey = "achievement." + achievement.name().toLowerCase() + ".desc";
            // When raw returns the key itself, no translation exists, and the achievement's
            // built-in text is used instead.
            String name = raw(nameKey).equals(nameKey) ? achievement.getDisplayName() : raw(nameKey);
            String desc = raw(descKey).equals(descKey) ? achievement.getDescription() : raw(descKey);
            player.sendMessage(msg(key,
                    Placeholder.styling("ach_color", has ? achievement.getColor() : BrarevikColors.ASH),
                    Placeholder.unparsed("name", name),
                    Placeholder.unparsed("desc", desc)));
        }
        player.sendMessage(Component.empty());
    }

    /**
     * The report is printed to the server console, not to the sender, who only gets a
     * confirmation.
     */
    private void handleAnalytics(CommandSender sender) {
        if (!sender.hasPermission("brarevik.admin")) {
            sender.sendMessage(msg("cmd_no_permission"));
            return;
        }
        plugin.getAnalyticsManager().printReportToConsole();
        sender.sendMessage(msg("cmd_analytics_success"));
    }

    /**
     * dispatchTarget already required brarevik.admin from the sender. This checks the target player
     * too, so debug changes only apply to players who hold it themselves. Every change is saved
     * right away.
     */
    private void handleDebug(CommandSender sender, Player player, String[] args) {
        if (!player.hasPermission("brarevik.admin")) {
            sender.sendMessage(msg("cmd_no_permission"));
            return;
        }

        // Just "debug" plus a target, with no action, prints the debug help.
        if (args.length < 2) {
            sender.sendMessage(Component.empty());
            sender.sendMessage(msg("cmd_debug_header"));
            for (Component line : msgList("cmd_debug_help")) {
                sender.sendMessage(line);
            }
            sender.sendMessage(Component.empty());
            return;
        }

        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());

        switch (args[1].toLowerCase()) {
            // Sets the stage from 0 to 4 and raises total smoked to at least that stage's
            // threshold, never lowering it. Online sober time is reset, and the last smoke is
            // backdated by one hour (3,600,000 ms).
            case "withdrawal" -> {
                if (args.length < 3) {
                    sender.sendMessage(msg("cmd_debug_usage"));
                    return;
                }
                try {
                    int stage = Integer.parseInt(args[2]);
                    if (stage < 0 || stage > 4)
                        throw new NumberFormatException();
                    // The threshold is rounded up, so a threshold of 12.5 requires a total of 13.
                    int threshold = (int) Math.ceil(PlayerData.stageThreshold(stage));
                    data.setAddictionStage(stage);
                    if (data.getTotalSmoked() < threshold) {
                        data.setTotalSmoked(threshold);
                    }
                    data.resetOnlineSoberSeconds();
                    data.setLastSmokeTime(System.currentTimeMillis() - 3_600_000L);
                    plugin.getPlayerDataManager().saveNow(player.getUniqueId());
                    sender.sendMessage(msg("cmd_debug_withdrawal_set",
                            Placeholder.unparsed("stage_name", getStageName(stage)),
                            Placeholder.unparsed("stage", String.valueOf(stage))));
                } catch (NumberFormatException e) {
                    sender.sendMessage(msg("cmd_debug_invalid_number"));
                }
            }

            // Accepts a finite fraction from 0 to 1, which also rules out NaN. Each type is set by
            // adding the difference from its current value: at 0.3 with a target of 0.8, it adds
            // 0.5.
            case "tolerance" -> {
                if (args.length < 3) {
                    sender.sendMessage(msg("cmd_debug_usage"));
                    return;
                }
                try {
                    double val = Double.parseDouble(args[2]);
                    if (!Double.isFinite(val) || val < 0 || val > 1)
                        throw new NumberFormatException();
                    for (CigaretteType type : CigaretteType.values()) {
                        data.addTolerance(type, val - data.getTolerance(type));
                    }
                    plugin.getPlayerDataManager().saveNow(player.getUniqueId());
                    sender.sendMessage(msg("cmd_debug_tolerance_set",
                            Placeholder.unparsed("value", String.format("%.0f%%", val * 100))));
                } catch (NumberFormatException e) {
                    sender.sendMessage(msg("cmd_debug_invalid_number"));
                }
            }

            // Any non-negative total is accepted. Lung health is recomputed from the new total
            // before the save, so both change together.
            case "smoked" -> {
                if (args.length < 3) {
                    sender.sendMessage(msg("cmd_debug_usage"));
                    return;
                }
                try {
                    int amount = Integer.parseInt(args[2]);
                    if (amount < 0)
                        throw new NumberFormatException();
                    data.setTotalSmoked(amount);
                    plugin.getLungDamageManager().updateLungHealth(player, data);
                    plugin.getPlayerDataManager().saveNow(player.getUniqueId());
                    sender.sendMessage(msg("cmd_debug_smoked_set",
                            Placeholder.unparsed("amount", String.valueOf(amount))));
                } catch (NumberFormatException e) {
                    sender.sendMessage(msg("cmd_debug_invalid_number"));
                }
            }

            // Clears all progress, then recomputes lung health from the cleared data before
            // saving.
            case "reset" -> {
                data.resetAllProgress();
                plugin.getLungDamageManager().updateLungHealth(player, data);
                plugin.getPlayerDataManager().saveNow(player.getUniqueId());
                sender.sendMessage(msg("cmd_debug_reset_done"));
            }

            // The generated flag is cleared before new values are asked for, and the new values
            // are printed to the sender right away.
            case "predisposition" -> {
                data.setPredispositionGenerated(false);
                plugin.getPlayerDataManager().generatePredisposition(data);
                plugin.getPlayerDataManager().saveNow(player.getUniqueId());
                sender.sendMessage(msg("cmd_debug_pred_regen"));
                for (CigaretteType type : CigaretteType.values()) {
                    sender.sendMessage(formatPredEntry(type, data));
                }
            }

            // The particles appear around the target player, and the messages go to that player,
            // not to the sender.
            case "blood" -> handleBloodDebug(player);

            // The upper bound keeps hours * 3600 within a long. The cast drops fractions of a
            // second, so 1.25 h becomes 4500 s and 0.0001 h becomes 0.
            case "sober" -> {
                if (args.length < 3) {
                    sender.sendMessage(msg("cmd_debug_usage"));
                    return;
                }
                try {
                    double hours = Double.parseDouble(args[2]);
                    if (!Double.isFinite(hours) || hours < 0 || hours > (double) Long.MAX_VALUE / 3600)
                        throw new NumberFormatException();
                    long seconds = (long) (hours * 3600);
                    data.setOnlineSoberSeconds(seconds);
                    plugin.getPlayerDataManager().saveNow(player.getUniqueId());
                    sender.sendMessage(msg("cmd_debug_sober_set",
                            Placeholder.unparsed("hours", String.format("%.1f", hours)),
                            Placeholder.unparsed("seconds", String.valueOf(seconds))));
                } catch (NumberFormatException e) {
                    sender.sendMessage(msg("cmd_debug_invalid_number"));
                }
            }

            default -> sender.sendMessage(msg("cmd_debug_unknown"));
        }
    }

    /**
     * The anchor is 2 blocks along the view direction from the eyes, then 2 blocks up. The samples
     * sit 1.5 blocks apart along world X, from -3 to +9, whichever way the player faces.
     */
    private void handleBloodDebug(Player player) {
        player.sendMessage(msg("cmd_debug_blood_start"));
        Location baseLoc = player.getEyeLocation().clone()
                .add(player.getLocation().getDirection().multiply(2))
                .add(0, 2, 0);
        double spacing = 1.5;

        spawnLabeled(player, baseLoc.clone().add(-spacing * 2, 0, 0), "FALLING_DRIPSTONE_LAVA", () -> {
            player.getWorld().spawnParticle(Particle.FALLING_DRIPSTONE_LAVA, baseLoc.clone().add(-spacing * 2, 0, 0),
                    10, 0.1, 0.05, 0.1, 0);
        });
        spawnLabeled(player, baseLoc.clone().add(-spacing, 0, 0), "DRIPPING_LAVA", () -> {
            player.getWorld().spawnParticle(Particle.DRIPPING_LAVA, baseLoc.clone().add(-spacing, 0, 0),
                    10, 0.1, 0.05, 0.1, 0);
        });
        spawnLabeled(player, baseLoc.clone(), "FALLING_LAVA", () -> {
            player.getWorld().spawnParticle(Particle.FALLING_LAVA, baseLoc.clone(),
                    10, 0.1, 0.05, 0.1, 0);
        });
        spawnLabeled(player, baseLoc.clone().add(spacing, 0, 0), "DUST dark red", () -> {
            player.getWorld().spawnParticle(Particle.DUST, baseLoc.clone().add(spacing, 0, 0),
                    10, 0.1, 0.3, 0.1, 0, new Particle.DustOptions(Color.fromRGB(100, 5, 5), 1.2f));
        });
        spawnLabeled(player, baseLoc.clone().add(spacing * 2, 0, 0), "DUST bright red", () -> {
            player.getWorld().spawnParticle(Particle.DUST, baseLoc.clone().add(spacing * 2, 0, 0),
                    10, 0.1, 0.3, 0.1, 0, new Particle.DustOptions(Color.fromRGB(180, 20, 20), 0.6f));
        });
        spawnLabeled(player, baseLoc.clone().add(spacing * 3, 0, 0), "BLOCK redstone", () -> {
            player.getWorld().spawnParticle(Particle.BLOCK, baseLoc.clone().add(spacing * 3, 0, 0),
                    15, 0.1, 0.3, 0.1, 0.5, Material.REDSTONE_BLOCK.createBlockData());
        });
        spawnLabeled(player, baseLoc.clone().add(spacing * 4, 0, 0), "BLOCK red_concrete", () -> {
            player.getWorld().spawnParticle(Particle.BLOCK, baseLoc.clone().add(spacing * 4, 0, 0),
                    15, 0.1, 0.3, 0.1, 0.5, Material.RED_CONCRETE.createBlockData());
        });
        spawnLabeled(player, baseLoc.clone().add(spacing * 5, 0, 0), "FALLING_DRIP_WATER", () -> {
            player.getWorld().spawnParticle(Particle.FALLING_DRIPSTONE_WATER,
                    baseLoc.clone().add(spacing * 5, 0, 0), 10, 0.1, 0.05, 0.1, 0);
        });
        spawnLabeled(player, baseLoc.clone().add(spacing * 6, 0, 0), "DAMAGE_INDICATOR", () -> {
            player.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR,
                    baseLoc.clone().add(spacing * 6, 0, 0), 8, 0.1, 0.3, 0.1, 0.1);
        });
    }

    /**
     * Tells the player the label and the rounded coordinates, then runs the spawner three times at
     * 0, 15 and 30 ticks. The spawner works out its own position, so loc is used only for the
     * message.
     */
    private void spawnLabeled(Player player, Location loc, String label, Runnable spawner) {
        player.sendMessage(msg("cmd_debug_blood_at",
                Placeholder.unparsed("label", label)).append(
                        Component.text(String.format("%.0f %.0f %.0f", loc.getX(), loc.getY(), loc.getZ()))
                                .color(BrarevikColors.GOLD)));
        for (int i = 0; i < 3; i++) {
            Bukkit.getScheduler().runTaskLater(plugin, spawner, i * 15L);
        }
    }

    /**
     * Display names come from the item manager, so the command text matches the item names.
     */
    private String formatName(CigaretteType type) {
        return plugin.getItemManager().formatTypeName(type);
    }

    private String formatName(CigaretteQuality quality) {
        return plugin.getItemManager().formatQualityName(quality);
    }

    /**
     * Joins the display names with ", ". With no types, the result is an empty string.
     */
    private String tobaccoTypeList() {
        StringBuilder sb = new StringBuilder();
        for (TobaccoType t : TobaccoType.values()) {
            if (!sb.isEmpty())
                sb.append(", ");
            sb.append(plugin.getItemManager().formatTobaccoTypeName(t));
        }
        return sb.toString();
    }

    /**
     * Same joining as tobaccoTypeList, using the cigarette type names.
     */
    private String cigaretteTypeList() {
        StringBuilder sb = new StringBuilder();
        for (CigaretteType t : CigaretteType.values()) {
            if (!sb.isEmpty())
                sb.append(", ");
            sb.append(plugin.getItemManager().formatTypeName(t));
        }
        return sb.toString();
    }
}

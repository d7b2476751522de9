/*
 * Builds the suggestion list for a partial command line by testing the typed arguments against a
 * fixed sequence of checks, and the first check that matches returns. The flag checks run before
 * the per-subcommand branches for give and debug, so they take priority over positional
 * suggestions. These checks cover amount values after --amount, flag names, and online player
 * names after --player. Every result passes through filter, which keeps the options that start
 * with the last word typed. When no check matches, an empty list is returned and the client shows
 * nothing.
 */
package com.brarevik.command;

import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.TobaccoType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies tab completions for the plugin command. Most branches depend on how many arguments have
 * been typed. Subcommands other than help, stats, top and achievements are offered only to senders
 * with brarevik.admin.
 */
public class BrarevikTabCompleter implements TabCompleter {

    @Override
    public @Nullable List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    ) {
        // Arg 1 — subcommands
        if (args.length == 1) {
            // A fresh ArrayList is needed because List.of is immutable and the admin entries are
            // appended below.
            List<String> base = new ArrayList<>(List.of("help", "stats", "top", "achievements"));
            if (sender.hasPermission("brarevik.admin")) {
                base.addAll(List.of("give", "reload", "debug", "analytics"));
            }
            return filter(base, args[0]);
        }

        // Suggest amounts after --amount
        if (sender.hasPermission("brarevik.admin") && args.length >= 3
                && args[0].equalsIgnoreCase("give")
                && args[args.length - 2].equalsIgnoreCase("--amount")) {
            // This check runs before the flag check. For give seeds --amount followed by an empty
            // word, args[length - 2] is --amount, so the fixed counts are offered.
            return filter(List.of("1", "4", "16", "32", "64"), args[args.length - 1]);
        }

        // Suggest flags
        if (sender.hasPermission("brarevik.admin") && args.length >= 3
                && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("debug"))
                && args[args.length - 1].startsWith("--")) {
            // Reached only when the word being typed starts with --. Give offers both flags, while
            // debug offers only --player.
            return filter(args[0].equalsIgnoreCase("give")
                    ? List.of("--player", "--amount")
                    : List.of("--player"), args[args.length - 1]);
        }

        // Suggest player names after --player
        if (args.length >= 2 && args[args.length - 2].equalsIgnoreCase("--player")
                && sender.hasPermission("brarevik.admin")) {
            // Applies to any subcommand, as long as the previous word is --player. Names with
            // capitals still match because filter compares in lower case.
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(),
                    args[args.length - 1]);
        }

        // Suggest player names for stats <player>
        if (args[0].equalsIgnoreCase("stats") && args.length == 2
                && sender.hasPermission("brarevik.admin")) {
            // Non-admins who type stats get nothing here and fall through to the empty list at the
            // end.
            return filter(Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName).toList(), args[1]);
        }

        // give subcommands
        if (args[0].equalsIgnoreCase("give") && sender.hasPermission("brarevik.admin")) {
            // Arg 2 — item type
            if (args.length == 2) {
                // Item types for the second word. The third-word switch below accepts variants for
                // only some of them.
                return filter(List.of(
                        "seeds", "leaf", "cut", "flavor",
                        "cigarette", "cigar", "pipe", "hookah",
                        "blendingtable",
                        "patch", "smokescreen", "dryrack",
                        "cuttable", "roller", "infuser", "pack",
                        "packer", "fertilizer", "timer",
                        "lighter", "teststrip", "paper", "cardboard",
                        "fuelpellets", "autodryrack", "cuttingmachine",
                        "rollingpress", "packingpress"
                ), args[1]);
            }

            // Arg 3 — variant depends on type
            if (args.length == 3) {
                // The type is lowercased to match the case labels. Types without a case, such as
                // pipe or hookah, fall to the default and get no variant suggestions.
                return switch (args[1].toLowerCase()) {
                    case "seeds", "leaf", "cut" ->
                            filter(tobaccoTypes(), args[2]);
                    case "flavor", "cigarette", "cigar" ->
                            filter(cigaretteTypes(), args[2]);
                    // DyeColor constants are lowercased with Locale.ROOT, so LIGHT_BLUE is offered
                    // as light_blue.
                    case "pack" -> filter(Arrays.stream(DyeColor.values())
                            .map(c -> c.name().toLowerCase(Locale.ROOT)).toList(), args[2]);
                    default -> List.of();
                };
            }

            // Arg 4 — cut quality
            if (args.length == 4 && args[1].equalsIgnoreCase("cut")) {
                // For cut, the fourth word is the cut quality, so this branch must precede the
                // drying branch. For cut, drying waits until the fifth word.
                return filter(List.of("bad", "rough", "good", "perfect"), args[3]);
            }

            // Arg 4(leaf)/5(cut) — drying level
            if ((args.length == 4 && args[1].equalsIgnoreCase("leaf"))
                    || (args.length == 5 && args[1].equalsIgnoreCase("cut"))) {
                // args[args.length - 1] is args[3] for leaf and args[4] for cut, matching the two
                // length tests.
                return filter(List.of("raw", "damp", "dried", "perfect", "overdried"),
                        args[args.length - 1]);
            }

            // Arg 5(leaf)/6(cut) — normal or elite
            if ((args.length == 5 && args[1].equalsIgnoreCase("leaf"))
                    || (args.length == 6 && args[1].equalsIgnoreCase("cut"))) {
                // The tier word comes right after the drying level, so cut is one position later
                // than leaf.
                return filter(List.of("normal", "elite"), args[args.length - 1]);
            }

            // Arg 4 — flavor type
            if (args.length == 4) {
                // Leaf and cut with four words were already answered above, so this block only
                // serves flavor, cigarette and cigar.
                if (args[1].equalsIgnoreCase("flavor")) {
                    return filter(List.of("raw", "bottle", "both"), args[3]);
                }
                if (args[1].equalsIgnoreCase("cigarette") || args[1].equalsIgnoreCase("cigar")) {
                    return filter(qualities(), args[3]);
                }
            }

            // Arg 5 — amount for cigarette/cigar (no --player)
            if (args.length == 5
                    && (args[1].equalsIgnoreCase("cigarette") || args[1].equalsIgnoreCase("cigar"))) {
                // These counts apply when the amount is typed positionally. The --amount values at
                // the top apply when it is given as a flag.
                return filter(List.of("1", "5", "10", "32", "64"), args[4]);
            }
        }

        // debug subcommands
        if (args[0].equalsIgnoreCase("debug") && sender.hasPermission("brarevik.admin")) {
            // Arg 2 — subcommand
            if (args.length == 2) {
                // Debug actions for the second word. Only four of them get value suggestions at
                // the third word.
                return filter(List.of(
                        "withdrawal", "tolerance", "smoked",
                        "reset", "predisposition", "sober", "blood"
                ), args[1]);
            }
            // Arg 3 — value
            if (args.length == 3) {
                // Reset, predisposition and blood have no case, so they take the default and get
                // no value suggestions.
                return switch (args[1].toLowerCase()) {
                    case "withdrawal" -> filter(List.of("0", "1", "2", "3", "4"), args[2]);
                    case "tolerance" -> filter(List.of("0.0", "0.25", "0.5", "0.75", "1.0"), args[2]);
                    case "smoked" -> filter(List.of("0", "5", "15", "35", "70", "100"), args[2]);
                    case "sober" -> filter(List.of("0", "12", "24", "48", "96"), args[2]);
                    default -> List.of();
                };
            }
        }

        // Reached for every combination not matched above, including all non-admin input past the
        // first word, since each later check requires brarevik.admin.
        return List.of();
    }

    private List<String> tobaccoTypes() {
        // Lowercases the name of each value TobaccoType.values() yields, using the default locale.
        return TobaccoType.values().stream()
                .map(t -> t.name().toLowerCase())
                .collect(Collectors.toList());
    }

    private List<String> cigaretteTypes() {
        // Same mapping as tobaccoTypes, applied to CigaretteType, and used for flavor, cigarette
        // and cigar variants.
        return CigaretteType.values().stream()
                .map(t -> t.name().toLowerCase())
                .collect(Collectors.toList());
    }

    private List<String> qualities() {
        // Uses Arrays.stream because CigaretteQuality.values() is an array here, unlike the two
        // helpers above.
        return Arrays.stream(CigaretteQuality.values())
                .map(q -> q.name().toLowerCase())
                .collect(Collectors.toList());
    }

    /**
     * Case-insensitive prefix match, so player names with capitals match too. The order of the
     * options is kept.
     */
    private List<String> filter(List<String> options, String input) {
        // The input is the last word typed and is often empty. An empty prefix matches every
        // option, so the full list is shown.
        String lower = input.toLowerCase();
        return options.stream()
                .filter(s -> s.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }
}

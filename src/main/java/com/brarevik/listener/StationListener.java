/*
 * Handles placing station blocks and right-clicking their Interaction entities, sending each click
 * to the cutting table GUI, the infuser, the drying rack or the rolling machine. onPlace registers
 * a station at the placed block's location when the item in hand is one of the four station items.
 * onStationInteractEntity maps the clicked entity to a station location through StationManager,
 * cancels the event and applies a per-location 200 ms lock before dispatching. The drying and
 * rolling handlers change station state, refresh the station display where they call it, and save
 * the station through DatabaseManager after each change. A rolling machine moves from loading
 * tobacco (or three elite perfect leaves for a cigar), to adding a flavor, to waiting out the roll
 * time, to collection, where resolveHarmony and calculateQuality decide the product.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.BrarevikColors;
import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.FlavorHarmony;
import com.brarevik.data.PlayerData;
import com.brarevik.data.TobaccoType;
import com.brarevik.gui.CuttingTableGui;
import com.brarevik.mechanic.CigaretteQualityCalculator;
import com.brarevik.mechanic.TobaccoFlavorCompatibility;
import com.brarevik.station.DryingStation;
import com.brarevik.station.RollingStation;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class StationListener implements Listener {

    private final Brarevik plugin;
    /**
     * Last accepted click time in milliseconds for each station location, shared by all four
     * station types; it is keyed on Location equality, so each block position has its own
     * throttle.
     */
    private final java.util.Map<Location, Long> interactLock = new java.util.HashMap<>();
    /**
     * Minimum gap in milliseconds between two accepted clicks on the same station location.
     */
    private static final long LOCK_MS = 200;

    public StationListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    private com.brarevik.config.LanguageManager lang() { return plugin.getLanguageManager(); }

    /**
     * Accepts a click only if none was accepted at this location within the last LOCK_MS. A
     * rejected click does not update the stored time. For example, a click accepted at 1000 ms
     * blocks one at 1150 ms (gap 150 < 200), but one at 1200 ms is accepted because 200 is not
     * below 200.
     */
    private boolean tryLock(Location loc) {
        long now = System.currentTimeMillis();
        Long last = interactLock.get(loc);
        if (last != null && now - last < LOCK_MS) return false;
        interactLock.put(loc, now);
        return true;
    }

    /**
     * Runs at HIGH priority, so cancellations made by lower-priority handlers are already visible
     * and the placement is then ignored.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();

        // The item checks are tried in this order and only the first match creates a station; any
        // other item leaves the placement untouched.
        if (plugin.getItemManager().isDryingRack(item)) {
            plugin.getStationManager().createDryingStation(event.getBlock().getLocation());
            // The placement message is sent only when the plant-message config toggle is on; the
            // station is created either way.
            if (plugin.getConfigManager().isShowPlantMessages()) {
                player.sendMessage(lang().get("station_dryrack_placed"));
            }
        } else if (plugin.getItemManager().isInfuser(item)) {
            plugin.getStationManager().createInfuser(event.getBlock().getLocation());
            if (plugin.getConfigManager().isShowPlantMessages()) {
                player.sendMessage(lang().get("station_infuser_placed"));
            }
        } else if (plugin.getItemManager().isRollingMachine(item)) {
            plugin.getStationManager().createRollingStation(event.getBlock().getLocation());
            if (plugin.getConfigManager().isShowPlantMessages()) {
                player.sendMessage(lang().get("station_roller_placed"));
            }
        } else if (plugin.getItemManager().isCuttingTable(item)) {
            plugin.getStationManager().createCuttingTable(event.getBlock().getLocation());
            if (plugin.getConfigManager().isShowPlantMessages()) {
                player.sendMessage(lang().get("station_cuttable_placed"));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStationInteractEntity(PlayerInteractEntityEvent event) {
        // The interact event fires once per hand, so off-hand events are dropped to handle each
        // right-click only once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        org.bukkit.entity.Entity entity = event.getRightClicked();
        if (!(entity instanceof Interaction)) return;
        // Only Interaction entities that StationManager has linked to a station location get past
        // this; a null location means the entity belongs to no station.
        Location loc = plugin.getStationManager().getInteractionLocation(entity.getUniqueId());
        if (loc == null) return;

        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Holding a drying timer makes this listener return without cancelling the event or
        // touching any station.
        if (plugin.getItemManager().isDryingTimer(hand)) return;

        com.brarevik.station.StationManager sm = plugin.getStationManager();

        // Station kinds are checked in a fixed order: cutting table, infuser, drying rack, rolling
        // machine. The first kind found at the location handles the click.
        if (sm.isCuttingTable(loc)) {
            // The event is cancelled before the lock check, so a throttled click is still consumed
            // even though it does nothing.
            event.setCancelled(true);
            if (!tryLock(loc)) return;
            new CuttingTableGui(player, plugin).open();
            return;
        }

        if (sm.isInfuser(loc)) {
            event.setCancelled(true);
            if (!tryLock(loc)) return;
            handleInfuser(player, loc);
            return;
        }

        DryingStation drying = sm.getDryingStation(loc);
        if (drying != null) {
            event.setCancelled(true);
            if (!tryLock(loc)) return;
            handleDrying(player, drying);
            return;
        }

        RollingStation rolling = sm.getRollingStation(loc);
        if (rolling != null) {
            event.setCancelled(true);
            if (!tryLock(loc)) return;
            handleRolling(player, rolling);
        }
    }

    /**
     * Turns one raw ingredient (main hand) plus one glass bottle (off hand) into a flavor bottle
     * of the ingredient's type. Each failed requirement sends its own message and returns before
     * anything is consumed.
     */
    private void handleInfuser(Player player, Location loc) {
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();

        // An empty main hand shows the usage hints instead of an error.
        if (mainHand.getType() == org.bukkit.Material.AIR) {
            player.sendMessage(lang().get("machine_infuser_header"));
            player.sendMessage(lang().get("machine_infuser_hint_main"));
            player.sendMessage(lang().get("machine_infuser_hint_off"));
            player.sendMessage(lang().get("machine_infuser_hint_brew"));
            return;
        }

        if (!plugin.getItemManager().isRawIngredient(mainHand)) {
            player.sendMessage(lang().get("machine_infuser_need_ingredient"));
            return;
        }

        if (offHand.getType() != org.bukkit.Material.GLASS_BOTTLE) {
            player.sendMessage(lang().get("machine_infuser_need_bottle"));
            return;
        }

        // The ingredient is already known to be raw; a null type means its flavor cannot be read,
        // so nothing is used up.
        CigaretteType type = plugin.getItemManager().getRawIngredientType(mainHand);
        if (type == null) {
            player.sendMessage(lang().get("machine_infuser_unknown"));
            return;
        }

        // Creative players keep both the ingredient and the bottle; everyone else loses one of
        // each.
        if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            mainHand.setAmount(mainHand.getAmount() - 1);
            offHand.setAmount(offHand.getAmount() - 1);
        }

        ItemStack bottle = plugin.getItemManager().createFlavorBottle(type);
        // addItem returns whatever did not fit, and each leftover is dropped at the player's feet,
        // so a full inventory never loses the bottle.
        java.util.HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(bottle);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }

        // The block location is its corner, so adding 0.5 centres the sound on the block and the
        // particles just above it.
        loc.getWorld().playSound(loc.clone().add(0.5, 0.5, 0.5), Sound.BLOCK_BREWING_STAND_BREW, 0.8f, 1.2f);
        loc.getWorld().spawnParticle(org.bukkit.Particle.HAPPY_VILLAGER, loc.clone().add(0.5, 1.1, 0.5), 8, 0.2, 0.2, 0.2, 0.02);

        player.sendMessage(lang().get("machine_infuser_brewed",
                Placeholder.unparsed("type", plugin.getItemManager().formatTypeName(type))));
    }

    /**
     * Chooses between collecting leaves (empty hand on a non-empty rack), adding leaves (tobacco
     * leaf in hand) and showing status (any other case). Sneaking switches collecting and adding
     * to their bulk versions.
     */
    private void handleDrying(Player player, DryingStation station) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        boolean sneaking = player.isSneaking();

        // Empty hand on a non-empty rack: collect leaves
        if (hand.getType() == org.bukkit.Material.AIR && !station.isEmpty()) {
            if (sneaking) {
                collectAllLeaves(player, station);
            } else {
                collectOneLeaf(player, station);
            }
            return;
        }

        // Add tobacco leaf if holding one
        if (plugin.getItemManager().isTobaccoLeaf(hand)) {
            // The full check happens before any leaf is read or consumed, so a full rack takes
            // nothing from the hand.
            if (station.isFull()) {
                player.sendMessage(lang().get("station_dry_full"));
                return;
            }

            boolean elite = plugin.getItemManager().isEliteLeaf(hand);
            TobaccoType tobaccoType = plugin.getItemManager().getTobaccoType(hand);
            // A leaf whose tobacco type cannot be read is treated as VIRGINIA rather than being
            // refused.
            if (tobaccoType == null) tobaccoType = TobaccoType.VIRGINIA;

            // Drying progress already stored on the leaf is passed to the rack, so drying resumes
            // from that point instead of restarting.
            int alreadyDried = plugin.getItemManager().getDryingSeconds(hand);

            if (sneaking) {
                // Shift: add as many leaves from the stack as still fit on the rack
                int toAdd = Math.min(hand.getAmount(), 16 - station.getTotalLeaves());
                // The hand is reduced by the count addLeaves reports, not by toAdd. For example,
                // with 10 leaves in hand and 12 on the rack, toAdd is 4, and if all 4 are added
                // the hand keeps 6.
                int added = station.addLeaves(tobaccoType, toAdd, elite, alreadyDried);
                if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                    hand.setAmount(hand.getAmount() - added);
                }
                player.sendMessage(lang().get("station_dry_add_many",
                        Placeholder.unparsed("count", String.valueOf(added)),
                        Placeholder.unparsed("total", String.valueOf(station.getTotalLeaves()))));
            } else {
                // Normal: add one leaf
                station.addLeaf(tobaccoType, elite, alreadyDried);
                if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                    hand.setAmount(hand.getAmount() - 1);
                }
                player.sendMessage(lang().get("station_dry_add_one",
                        Placeholder.unparsed("total", String.valueOf(station.getTotalLeaves()))));
            }
            // The display is refreshed and the rack saved only after the leaf change, so both
            // reflect the new contents.
            plugin.getStationManager().updateDryingStationLeavesDisplay(station);
            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);
            plugin.getDatabaseManager().saveDryingStation(station);
            return;
        }

        // Hand has other items or station is empty with hand empty
        showDryingStatus(player, station);
    }

    private void collectOneLeaf(Player player, DryingStation station) {
        // A null entry means the rack had nothing to remove, so no item or message is produced.
        DryingStation.LeafEntry entry = station.removeLastLeaf();
        if (entry == null) return;

        int elapsed = entry.getElapsedSeconds();
        DryingLevel level = plugin.getConfigManager().getDryingLevel(elapsed);
        // Elapsed time is snapped down to the start of the leaf's current drying level. The
        // returned item therefore carries the same seconds value for every leaf at that level. For
        // example, if that level starts at 300 seconds, a leaf dried for 347 seconds comes back
        // with 300.
        int snappedSeconds = plugin.getConfigManager().getThresholdStart(level);
        org.bukkit.inventory.ItemStack leaf = plugin.getItemManager().createTobaccoLeaf(
                entry.getTobaccoType(), entry.isElite(), snappedSeconds);
        // Any part of the leaf that does not fit in the inventory is dropped at the player's feet.
        java.util.HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(leaf);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }

        plugin.getStationManager().updateDryingStationLeavesDisplay(station);
        // The level's colour is passed as a styling tag, and its symbol and display name as plain
        // text, so the message shows the leaf's drying level in its own colour.
        player.sendMessage(lang().get("station_dry_remove_one",
                net.kyori.adventure.text.minimessage.tag.resolver.TagResolver.resolver("level_color",
                        net.kyori.adventure.text.minimessage.tag.Tag.styling(level.getColor())),
                Placeholder.unparsed("level", level.getSymbol() + " " + plugin.getItemManager().formatDryingLevelName(level)),
                Placeholder.unparsed("total", String.valueOf(station.getTotalLeaves()))));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);

        plugin.getDatabaseManager().saveDryingStation(station);
    }

    private void collectAllLeaves(Player player, DryingStation station) {
        // Takes every entry off the rack at once; an empty result ends the method before any
        // message or save.
        java.util.List<DryingStation.LeafEntry> entries = station.removeAllLeaves();
        if (entries.isEmpty()) return;

        int count = 0;
        // Group leaves by drying level for the summary message
        java.util.Map<DryingLevel, Integer> levelCounts = new java.util.LinkedHashMap<>();
        for (DryingStation.LeafEntry entry : entries) {
            int elapsed = entry.getElapsedSeconds();
            DryingLevel level = plugin.getConfigManager().getDryingLevel(elapsed);
            int snappedSeconds = plugin.getConfigManager().getThresholdStart(level);
            // Each leaf is rebuilt separately with its level's threshold start, exactly as in
            // collectOneLeaf, and overflow is dropped per leaf.
            org.bukkit.inventory.ItemStack leaf = plugin.getItemManager().createTobaccoLeaf(
                    entry.getTobaccoType(), entry.isElite(), snappedSeconds);
            java.util.HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(leaf);
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
            levelCounts.merge(level, 1, Integer::sum);
            count++;
        }

        // The display is refreshed once, after all leaves are handed out.
        plugin.getStationManager().updateDryingStationLeavesDisplay(station);

        // Build breakdown message showing how many of each drying level
        net.kyori.adventure.text.Component msg = lang().get("station_dry_remove_all",
            Placeholder.unparsed("count", String.valueOf(count)));
        boolean first = true;
        // Appends one coloured "Nx Level" part per level, with an ASH ", " between parts but none
        // before the first. Leaves at levels A, A, B give "2x A, 1x B".
        for (java.util.Map.Entry<DryingLevel, Integer> e : levelCounts.entrySet()) {
            if (!first) msg = msg.append(net.kyori.adventure.text.Component.text(", ").color(com.brarevik.BrarevikColors.ASH));
            msg = msg.append(net.kyori.adventure.text.Component.text(
                String.valueOf(e.getValue()) + "x " + plugin.getItemManager().formatDryingLevelName(e.getKey()))
                .color(e.getKey().getColor()));
            first = false;
        }
        player.sendMessage(msg);
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);

        plugin.getDatabaseManager().saveDryingStation(station);
    }

    private void showDryingStatus(Player player, DryingStation station) {
        // An empty rack only gets the info message, which also keeps the get(0) below from running
        // on an empty list.
        if (station.isEmpty()) {
            player.sendMessage(lang().get("station_dry_empty_info"));
            return;
        }

        // Count leaves per drying level
        java.util.Map<DryingLevel, Integer> levelCounts = new java.util.LinkedHashMap<>();
        // Levels are worked out fresh from each leaf's elapsed seconds; nothing is cached on the
        // rack.
        for (DryingStation.LeafEntry entry : station.getLeafEntries()) {
            int elapsed = entry.getElapsedSeconds();
            DryingLevel level = plugin.getConfigManager().getDryingLevel(elapsed);
            levelCounts.merge(level, 1, Integer::sum);
        }

        // Show breakdown per drying level
        player.sendMessage(lang().get("station_dry_status_header",
                Placeholder.unparsed("total", String.valueOf(station.getTotalLeaves()))));

        for (java.util.Map.Entry<DryingLevel, Integer> e : levelCounts.entrySet()) {
            player.sendMessage(net.kyori.adventure.text.Component.text(
                    "  " + plugin.getItemManager().formatDryingLevelName(e.getKey()) + ": " + e.getValue())
                    .color(e.getKey().getColor()));
        }

        // Show time to next drying level for the oldest leaf (first in queue)
        DryingStation.LeafEntry oldest = station.getLeafEntries().get(0);
        int oldestElapsed = oldest.getElapsedSeconds();
        DryingLevel currentLevel = plugin.getConfigManager().getDryingLevel(oldestElapsed);

        // OVERDRIED is treated as the final level, so no countdown is shown for it.
        if (currentLevel != DryingLevel.OVERDRIED) {
            DryingLevel[] levels = DryingLevel.values();
            // getLevel() is used as an index into values(), so the next level is the one whose
            // position follows it; a level already at the last position gets no countdown.
            if (currentLevel.getLevel() < levels.length - 1) {
                DryingLevel nextLevel = levels[currentLevel.getLevel() + 1];
                int nextThreshold = plugin.getConfigManager().getThresholdStart(nextLevel);
                // The countdown is the next level's threshold start minus the elapsed time. With a
                // threshold of 600 and 450 seconds elapsed, the message says 150.
                int timeToNext = nextThreshold - oldestElapsed;
                if (timeToNext > 0) {
                    player.sendMessage(lang().get("station_dry_next_in",
                            Placeholder.unparsed("seconds", String.valueOf(timeToNext))));
                }
            }
        }
    }

    /**
     * The branches are ordered so that a finished roll is collected first, a running roll only
     * reports time, and only an idle station accepts items. The hand item is read up front, but
     * the first two branches ignore it.
     */
    private void handleRolling(Player player, RollingStation station) {
        int rollTime = plugin.getConfigManager().getRollingTimeSeconds();
        ItemStack hand = player.getInventory().getItemInMainHand();

        // Collection does not depend on the hand item; cigar mode decides whether one cigar or a
        // batch of cigarettes comes out.
        if (station.isDone(rollTime)) {
            if (station.isCigarMode()) {
                collectCigar(player, station);
            } else {
                collectCigarettes(player, station);
            }
            return;
        }

        // The remaining time uses the same configured roll time that isDone is checked against.
        if (station.isRolling()) {
            int remaining = station.getSecondsRemaining(rollTime);
            player.sendMessage(lang().get("station_roll_in_progress",
                    Placeholder.unparsed("seconds", String.valueOf(remaining))));
            return;
        }

        // Cigar mode: add flavor to start rolling
        if (station.isCigarMode() && station.getCigarLeavesCount() >= 3) {
            if (plugin.getItemManager().isFlavorItem(hand)) {
                CigaretteType flavorType = plugin.getItemManager().getFlavorType(hand);
                // A flavor item whose type cannot be read returns silently, with nothing consumed.
                if (flavorType == null) return;
                station.addFlavor(flavorType);
                if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                    hand.setAmount(hand.getAmount() - 1);
                }
                player.sendMessage(lang().get("station_roll_cigar_rolling",
                        Placeholder.unparsed("seconds", String.valueOf(rollTime))));
                player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.5f, 1.5f);
                // The station is saved right after the flavor is added, so the stored state
                // includes the flavor.
                plugin.getDatabaseManager().saveRollingStation(station);
                return;
            }
            player.sendMessage(lang().get("station_roll_need_flavor"));
            return;
        }

        // Check if holding an Elite + Perfect leaf for cigar mode (3 leaves = 1 cigar)
        boolean isElitePerfectLeaf = plugin.getItemManager().isEliteLeaf(hand)
                && plugin.getItemManager().getDryingLevel(hand) == DryingLevel.PERFECT;

        // Loaded cut tobacco is not replaced by a cigar leaf; the leaf falls through to the
        // flavor hint below.
        if (isElitePerfectLeaf && (station.isCigarMode() || !station.hasLeaf())) {
            // Because the branch above takes over at three leaves, this branch only runs with
            // fewer than three cigar leaves, so the count after adding is at most three.
            TobaccoType newLeafType = plugin.getItemManager().getTobaccoType(hand);

            // Every leaf in one cigar must share the tobacco type of the first leaf; a different
            // type is refused before anything is consumed.
            if (station.isCigarMode() && station.getLeafType() != newLeafType) {
                player.sendMessage(lang().get("station_roll_cigar_wrong_type"));
                return;
            }

            // The first cigar leaf loads the station as an elite leaf at PERFECT drying; later
            // leaves only increase the cigar leaf count.
            if (!station.isCigarMode()) {
                station.loadLeaf(newLeafType, true, DryingLevel.PERFECT);
            }
            station.addCigarLeaf();
            if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                hand.setAmount(hand.getAmount() - 1);
            }
            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);

            // Below three leaves the message reports the count; at three it asks for a flavor,
            // which the branch at the top then accepts.
            if (station.getCigarLeavesCount() < 3) {
                player.sendMessage(lang().get("station_roll_cigar_leaf_added",
                        Placeholder.unparsed("count", String.valueOf(station.getCigarLeavesCount()))));
            } else {
                player.sendMessage(lang().get("station_roll_cigar_need_flavor"));
            }

            plugin.getDatabaseManager().saveRollingStation(station);
            return;
        }

        // Empty station: load cut or blended tobacco
        if (!station.hasLeaf() && !station.isCigarMode()) {
            if (!plugin.getItemManager().isCutTobacco(hand) && !plugin.getItemManager().isBlendedCutTobacco(hand)) {
                player.sendMessage(lang().get("station_roll_empty_info"));
                return;
            }
            TobaccoType tobaccoType = plugin.getItemManager().getTobaccoType(hand);
            boolean elite = plugin.getItemManager().isCutElite(hand);
            DryingLevel dryLevel = plugin.getItemManager().getDryingLevel(hand);
            int cutQuality = plugin.getItemManager().getCutQuality(hand);
            // An unreadable tobacco type falls back to VIRGINIA, as on the drying rack. Blend data
            // read from the hand is passed along with the single type.
            if (tobaccoType == null) tobaccoType = TobaccoType.VIRGINIA;
            var blend = plugin.getItemManager().getBlendData(hand);

            station.loadBlendedLeaf(tobaccoType, elite, dryLevel, blend);
            // Cut quality is stored on the station separately, so calculateQuality can read it at
            // collection.
            station.setCutQuality(cutQuality);
            if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                hand.setAmount(hand.getAmount() - 1);
            }
            plugin.getStationManager().updateRollingStationDisplay(station);
            String dryName = plugin.getItemManager().formatDryingLevelName(dryLevel);
            // A null drying level still gets a colour (ASH) for the message tag.
            net.kyori.adventure.text.format.TextColor dryColor = dryLevel != null ? dryLevel.getColor() : com.brarevik.BrarevikColors.ASH;
            player.sendMessage(lang().get("station_roll_tobacco_loaded",
                    net.kyori.adventure.text.minimessage.tag.resolver.TagResolver.resolver("level_color",
                            net.kyori.adventure.text.minimessage.tag.Tag.styling(dryColor)),
                    Placeholder.unparsed("level", dryName)));
            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);
            plugin.getDatabaseManager().saveRollingStation(station);
            return;
        }

        // Tobacco loaded, need flavoring (or empty hand to retrieve tobacco)
        if (station.hasLeaf() && !station.hasFlavor() && !station.isCigarMode()) {
            // Empty hand: retrieve loaded tobacco
            if (hand.getType() == org.bukkit.Material.AIR) {
                TobaccoType type = station.getLeafType();
                boolean elite = station.isEliteLeaf();
                DryingLevel level = station.getDryingLevel();
                int cutQual = station.getCutQuality();
                // The returned item gets the level's threshold start as its seconds value, or 0
                // when the level is null, so exact drying time is not kept.
                int seconds = level != null ? plugin.getConfigManager().getThresholdStart(level) : 0;
                org.bukkit.inventory.ItemStack back;
                // A blend comes back as one blended cut tobacco item; a single tobacco comes back
                // as plain cut tobacco with the stored elite flag, level and cut quality.
                if (station.isBlend()) {
                    back = plugin.getItemManager().createBlendedCutTobacco(
                            station.getBlend(), elite, level, seconds, cutQual, 1);
                } else {
                    back = plugin.getItemManager().createCutTobacco(type, elite, level, seconds, cutQual);
                }
                for (ItemStack leftover : player.getInventory().addItem(back).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
                // The station is cleared only after the item has been given or dropped.
                station.clear();
                plugin.getStationManager().updateRollingStationDisplay(station);
                player.sendMessage(lang().get("station_roll_tobacco_retrieved"));
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
                plugin.getDatabaseManager().saveRollingStation(station);
                return;
            }
            if (!plugin.getItemManager().isFlavorItem(hand)) {
                player.sendMessage(lang().get("station_roll_need_flavor"));
                return;
            }

            CigaretteType flavorType = plugin.getItemManager().getFlavorType(hand);
            // An unreadable flavor type returns silently, leaving the hand and station unchanged.
            if (flavorType == null) return;

            station.addFlavor(flavorType);
            if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                hand.setAmount(hand.getAmount() - 1);
            }
            // The message reports the full configured roll time as the wait.
            player.sendMessage(lang().get("station_roll_flavoring_added",
                    Placeholder.unparsed("seconds", String.valueOf(rollTime))));
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.5f, 1.5f);
            plugin.getDatabaseManager().saveRollingStation(station);
        }
    }

    private void collectCigar(Player player, RollingStation station) {
        // The cigar type is the added flavor when there is one, otherwise the type that
        // tobaccoToCigaretteType maps the leaf to.
        CigaretteType type;
        if (station.hasFlavor() && station.getFlavorType() != null) {
            type = station.getFlavorType();
        } else {
            type = plugin.getItemManager().tobaccoToCigaretteType(station.getLeafType());
        }

        FlavorHarmony harmony = resolveHarmony(station, type);
        // A cigar is always one item at VINTAGE quality; calculateQuality is not used for cigars,
        // and harmony is the only extra property passed in.
        org.bukkit.inventory.ItemStack cigar = station.isBlend()
                ? plugin.getItemManager().createBlendedCigar(station.getBlend(), CigaretteQuality.VINTAGE, 1, harmony)
                : plugin.getItemManager().createCigar(type, CigaretteQuality.VINTAGE, 1, harmony);

        // Record the source tobacco on the product (single-tobacco only)
        if (!station.isBlend()) {
            plugin.getItemManager().setProductTobacco(cigar, station.getLeafType());
        }
        for (ItemStack leftover : player.getInventory().addItem(cigar).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
        notifyHarmony(player, harmony);
        // The creation event is fired after the cigar reaches the player and before the station is
        // cleared, carrying the station location and the item.
        plugin.getServer().getPluginManager().callEvent(new com.brarevik.api.BrarevikTobaccoEvent(
                com.brarevik.api.BrarevikTobaccoEvent.Action.CIGAR_CREATED, player, station.getLocation(), cigar));

        station.clear();
        plugin.getStationManager().updateRollingStationDisplay(station);

        player.sendMessage(lang().get("station_roll_cigar_done"));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 0.8f);

        // Each cigar adds 0.05 mastery, five times the 0.01 given for a cigarette batch.
        plugin.getPlayerDataManager().getData(player.getUniqueId()).addMastery(0.05);
        plugin.getDatabaseManager().saveRollingStation(station);
    }

    private void collectCigarettes(Player player, RollingStation station) {
        // The whole batch comes out as one stack, with its size taken from config.
        int amount = plugin.getConfigManager().getCigarettesPerBatch();

        CigaretteType type;
        if (station.hasFlavor() && station.getFlavorType() != null) {
            type = station.getFlavorType();
        } else {
            type = plugin.getItemManager().tobaccoToCigaretteType(station.getLeafType());
        }

        // Calculate quality, taking flavor harmony into account
        FlavorHarmony harmony = resolveHarmony(station, type);
        CigaretteQuality quality = calculateQuality(player, station, harmony);

        // Both puff values passed to the factory equal the quality's puff count, so each cigarette
        // starts full.
        int maxPuffs = quality.getPuffs();

        org.bukkit.inventory.ItemStack cigarettes = station.isBlend()
                ? plugin.getItemManager().createBlendedCigarette(
                        station.getBlend(), quality, amount, maxPuffs, maxPuffs, harmony)
                : plugin.getItemManager().createCigarette(type, quality, amount, maxPuffs, maxPuffs, harmony);

        // Record the source tobacco on the product (single-tobacco only; blends have no single match)
        if (!station.isBlend()) {
            plugin.getItemManager().setProductTobacco(cigarettes, station.getLeafType());
        }
        for (ItemStack leftover : player.getInventory().addItem(cigarettes).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
        notifyHarmony(player, harmony);
        plugin.getServer().getPluginManager().callEvent(new com.brarevik.api.BrarevikTobaccoEvent(
                com.brarevik.api.BrarevikTobaccoEvent.Action.CIGARETTES_CREATED, player, station.getLocation(), cigarettes));

        // Achievement: PERFECTIONIST for a VINTAGE roll
        if (quality == CigaretteQuality.VINTAGE) {
            plugin.getAchievementManager().grant(player, com.brarevik.data.BrarevikAchievement.PERFECTIONIST);
        }

        // Clearing comes after the item is given and the event fired, and before the display
        // refresh and save, so both show an empty station.
        station.clear();
        plugin.getStationManager().updateRollingStationDisplay(station);

        String qualityName = plugin.getItemManager().formatQualityName(quality);
        player.sendMessage(lang().get("station_roll_cigarettes_done",
                net.kyori.adventure.text.minimessage.tag.resolver.TagResolver.resolver("quality_color",
                        net.kyori.adventure.text.minimessage.tag.Tag.styling(BrarevikColors.forQuality(quality))),
                Placeholder.unparsed("amount", String.valueOf(amount)),
                Placeholder.unparsed("quality", qualityName)));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 0.8f);

        // A cigarette batch adds 0.01 mastery no matter its size or quality.
        plugin.getPlayerDataManager().getData(player.getUniqueId()).addMastery(0.01);
        plugin.getDatabaseManager().saveRollingStation(station);
    }

    /**
     * Calculate cigarette quality.
     * Pulls drying level, cut quality, elite status from the station; mastery and
     * predisposition from player data; leaf bonus from the actual loaded leaf
     * (single tobacco) or the weighted blend (blend mode).
     */
    private CigaretteQuality calculateQuality(Player player, RollingStation station, FlavorHarmony harmony) {
        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());

        double leafBonus;
        int flavorPredisposition;
        // For a blend, the leaf bonus and predisposition come from the blend data. For a single
        // tobacco, a missing leaf type gives a 0.0 bonus and a missing flavor gives a
        // predisposition of 0.
        if (station.isBlend()) {
            BlendData blend = station.getBlend();
            leafBonus = plugin.getItemManager().getBlendLeafQualityBonus(blend);
            flavorPredisposition = blend.getBlendedPredisposition(data);
        } else {
            TobaccoType leafType = station.getLeafType();
            leafBonus = leafType != null ? leafType.getQualityBonus() : 0.0;
            CigaretteType flavorType = station.getFlavorType();
            flavorPredisposition = flavorType != null ? data.getPredisposition(flavorType) : 0;
        }

        // Station values, player mastery and harmony are all passed to the shared calculator,
        // which decides the final quality.
        return CigaretteQualityCalculator.calculate(
                station.getDryingLevel(),
                station.getCutQuality(),
                station.isEliteLeaf(),
                leafBonus,
                data.getMastery(),
                flavorPredisposition,
                harmony
        );
    }

    /** Resolve flavor harmony — only meaningful for single-tobacco products with a flavor added. */
    private FlavorHarmony resolveHarmony(RollingStation station, CigaretteType flavorType) {
        // A blend, a station with no flavor or a null flavor type all give NEUTRAL. Only a single
        // tobacco with a flavor is checked against the compatibility table.
        if (station.isBlend() || !station.hasFlavor() || flavorType == null) {
            return FlavorHarmony.NEUTRAL;
        }
        return TobaccoFlavorCompatibility.evaluate(station.getLeafType(), flavorType);
    }

    private void notifyHarmony(Player player, FlavorHarmony harmony) {
        // Both matched results share one message, each clash result has its own message, and any
        // other result, such as NEUTRAL, sends nothing.
        if (harmony == FlavorHarmony.MATCHED || harmony == FlavorHarmony.CARAVAN_MATCHED) {
            player.sendMessage(lang().get("station_roll_harmony_match"));
        } else if (harmony == FlavorHarmony.CARAVAN_CLASHED) {
            player.sendMessage(lang().get("station_roll_caravan_clash"));
        } else if (harmony == FlavorHarmony.CLASHED) {
            player.sendMessage(lang().get("station_roll_harmony_clash"));
        }
    }
}

/*
 * Implements the right-click behaviour of three handheld utility items, each in its own main-hand
 * interaction handler that returns early unless the held item is recognised by the item manager.
 * The drying timer can be used on a clicked block or on an Interaction entity that the station
 * manager maps back to a station location. Both paths meet in one helper that lists each leaf on a
 * drying station or auto drying rack with its elapsed seconds and drying level. The stats item
 * opens a GUI from the player's stored data. The test strip reports the cut quality of the tobacco
 * held in the off hand and then uses up one strip.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.PlayerData;
import com.brarevik.station.AutoDryingRack;
import com.brarevik.station.DryingStation;

import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Handles use of utility items: Drying Timer, Lighter of Stats and Test Strip.
 * Right-click the timer on a drying station or auto drying rack to see its leaves.
 */
public class UtilityItemListener implements Listener {

    /**
     * Plugin instance used to reach the item, station, language, config, player-data and GUI
     * services; every handler depends on it.
     */
    private final Brarevik plugin;

    public UtilityItemListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    // ─────────── Drying Timer — Right-click on block ────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onDryingTimerUseBlock(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Bukkit fires a separate interact event for each hand, so limiting the handler to the
        // main hand keeps it from running twice for one click.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!plugin.getItemManager().isDryingTimer(item)) return;

        // The event is cancelled as soon as the timer is recognised, so the timer never acts on
        // the block, even when no block is reported.
        event.setCancelled(true);

        Block block = event.getClickedBlock();
        if (block == null) return;

        showTimerAtLocation(player, block.getLocation());
    }

    // ─────────── Drying Timer — Right-click on Interaction (Generic Station) ──

    @EventHandler(priority = EventPriority.HIGH)
    public void onDryingTimerUseEntity(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;

        Entity entity = event.getRightClicked();
        // Only Interaction entities can stand for a station here; any other entity is passed over
        // with the event left untouched.
        if (!(entity instanceof Interaction)) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!plugin.getItemManager().isDryingTimer(item)) return;

        Location loc = plugin.getStationManager().getInteractionLocation(entity.getUniqueId());
        // A null location means the entity is not registered with any station, so the event stays
        // uncancelled and other handlers see it as normal.
        if (loc == null) return;

        event.setCancelled(true);
        showTimerAtLocation(player, loc);
    }

    /**
     * Tries a drying station first, then an auto drying rack, and falls back to a "not a rack"
     * message. The two kinds measure drying time differently, but both send the same header, count
     * and per-entry message keys.
     */
    private void showTimerAtLocation(Player player, Location loc) {
        DryingStation station = plugin.getStationManager().getDryingStation(loc);
        if (station != null) {
            int leafCount = station.getLeafEntries().size();
            if (leafCount == 0) {
                player.sendMessage(plugin.getLanguageManager().get("util_timer_empty"));
                return;
            }
            // The clock is read once so every entry is measured against the same moment.
            long now = System.currentTimeMillis();
            player.sendMessage(plugin.getLanguageManager().get("util_timer_header"));
            player.sendMessage(plugin.getLanguageManager().get("util_timer_leaves",
                    Placeholder.unparsed("count", String.valueOf(leafCount))));
            
            for (DryingStation.LeafEntry entry : station.getLeafEntries()) {
                // Elapsed time comes from the wall clock, and integer division truncates it: a
                // leaf started 90,900 ms ago shows as 90 seconds.
                int dryingSeconds = (int) ((now - entry.getStartTime()) / 1000);
                DryingLevel dryingLevel = plugin.getConfigManager().getDryingLevel(dryingSeconds);
                player.sendMessage(plugin.getLanguageManager().get("util_timer_entry",
                        Placeholder.unparsed("type", plugin.getItemManager().formatTobaccoTypeName(entry.getTobaccoType())),
                        Placeholder.unparsed("seconds", String.valueOf(dryingSeconds)),
                        Placeholder.unparsed("level", plugin.getItemManager().formatDryingLevelName(dryingLevel))
                ));
            }
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5f, 0.8f);
            return;
        }

        AutoDryingRack autoRack = plugin.getStationManager().getAutoDryingRack(loc);
        if (autoRack != null) {
            int leafCount = autoRack.getLeafEntries().size();
            if (leafCount == 0) {
                player.sendMessage(plugin.getLanguageManager().get("util_timer_empty"));
                return;
            }
            player.sendMessage(plugin.getLanguageManager().get("util_timer_header"));
            player.sendMessage(plugin.getLanguageManager().get("util_timer_leaves",
                    Placeholder.unparsed("count", String.valueOf(leafCount))));
            
            for (AutoDryingRack.AutoDryEntry entry : autoRack.getLeafEntries()) {
                // Rack entries report their own effective seconds and are not measured from the
                // wall clock.
                int dryingSeconds = entry.getEffectiveSeconds();
                DryingLevel dryingLevel = plugin.getConfigManager().getDryingLevel(dryingSeconds);
                player.sendMessage(plugin.getLanguageManager().get("util_timer_entry",
                        Placeholder.unparsed("type", plugin.getItemManager().formatTobaccoTypeName(entry.getTobaccoType())),
                        Placeholder.unparsed("seconds", String.valueOf(dryingSeconds)),
                        Placeholder.unparsed("level", plugin.getItemManager().formatDryingLevelName(dryingLevel))
                ));
            }
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5f, 0.8f);
            return;
        }

        player.sendMessage(plugin.getLanguageManager().get("util_timer_not_rack"));
    }

    // ─────────── Lighter of Stats — Right-click to open stats ───────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onLighterOfStatsUse(PlayerInteractEvent event) {
        // Unlike the timer, the stats item reacts to right-clicks both in the air and on blocks.
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!plugin.getItemManager().isLighterOfStats(item)) return;

        event.setCancelled(true);
        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        plugin.getGuiListener().openStatsGui(player, data);
    }

    // ─────────── Test Strip — Right-click with strip ─────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onTestStripUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!plugin.getItemManager().isTestStrip(item)) return;

        // The event is cancelled before the off-hand check, so a strip used without tobacco does
        // nothing to the world and is also not consumed.
        event.setCancelled(true);

        // Check if offhand has cut tobacco
        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (!plugin.getItemManager().isCutTobacco(offHand)) {
            player.sendMessage(plugin.getLanguageManager().get("util_strip_need_tobacco"));
            return;
        }

        int cutQuality = plugin.getItemManager().getCutQuality(offHand);
        // Maps cut quality -1..2 to a language-key suffix; any other value becomes "unknown", so
        // the keys util_strip_quality_unknown and util_strip_desc_unknown must exist for that
        // case.
        String qualityKey = switch (cutQuality) {
            case -1 -> "bad";
            case 0  -> "rough";
            case 1  -> "good";
            case 2  -> "perfect";
            default -> "unknown";
        };

        String descKey = "util_strip_desc_" + qualityKey;

        player.sendMessage(plugin.getLanguageManager().get("util_strip_header"));
        player.sendMessage(plugin.getLanguageManager().get("util_strip_quality_" + qualityKey));
        player.sendMessage(plugin.getLanguageManager().get(descKey));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.3f, 1.2f);

        // Consume strip
        if (item.getAmount() > 1) {
            item.setAmount(item.getAmount() - 1);
        } else {
            player.getInventory().setItemInMainHand(null);
        }
    }
}

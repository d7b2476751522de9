/*
 * Turns player exertion into calls to the withdrawal task's triggerActivityCheck, each with an
 * activity name. Block breaks pass "mining", consumed items "eating", the start of a sprint
 * "running", and damage dealt by a player "combat". Every handler runs at MONITOR and skips
 * cancelled events, so only actions that really happened count. All four go through check, which
 * throttles each player and activity separately using lastCheck. cleanup drops one player's
 * timestamps.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.station.StationBreakCheckEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

/**
 * Hands a player's exertion (mining, eating, running, combat) to the withdrawal task, which may
 * bring the next withdrawal wave forward. Each activity is checked at most once per
 * CHECK_COOLDOWN_MS per player.
 */
public class BreathingListener implements Listener {

    private final Brarevik plugin;
    /** Time in ms of the last check, per player and activity. */
    private final Map<UUID, Map<String, Long>> lastCheck = new HashMap<>();

    private static final long CHECK_COOLDOWN_MS = 10_000;

    public BreathingListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Because this runs at MONITOR and skips cancelled events, a break that
     * StationProtectionListener cancelled at HIGHEST counts as no mining.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Dismantling a station is not mining.
        if (event instanceof StationBreakCheckEvent) return;
        check(event.getPlayer(), "mining");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        check(event.getPlayer(), "eating");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSprint(PlayerToggleSprintEvent event) {
        // Stopping a sprint fires the same event with isSprinting false, and that toggle is
        // ignored.
        if (event.isSprinting()) check(event.getPlayer(), "running");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombat(EntityDamageByEntityEvent event) {
        // Only a player who is the direct damager counts. For damage from a player's arrow, the
        // damager is the arrow entity, so nothing is checked.
        if (event.getDamager() instanceof Player player) check(player, "combat");
    }

    /**
     * The cooldown is kept per player and per activity. Mining at t=0 and again at t=5000 triggers
     * only once, while eating at t=5000 still triggers because its own slot is empty. The
     * timestamp is stored before the trigger call, so the cooldown starts even if the trigger
     * throws.
     */
    private void check(Player player, String activity) {
        long now = System.currentTimeMillis();
        Map<String, Long> times = lastCheck.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>());
        Long last = times.get(activity);
        if (last != null && now - last < CHECK_COOLDOWN_MS) return;
        times.put(activity, now);
        plugin.getWithdrawalTask().triggerActivityCheck(player, activity);
    }

    /**
     * Removes all of the player's activity timestamps, so their next activity of each kind
     * triggers at once.
     */
    public void cleanup(UUID uuid) {
        lastCheck.remove(uuid);
    }
}

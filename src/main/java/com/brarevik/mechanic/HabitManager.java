/*
 * Learns the situations in which a player tends to smoke and sends occasional reminders when those
 * situations come back, but only to players who are addicted or were addicted before. The event
 * handlers store per-player timestamps for combat, eating and leaving a bed in the recent map.
 * recordSmoke is called with the player's data and turns the current conditions and those
 * timestamps into a set of context keys, which it stores as one habit sample. Once start() has set
 * up the one-minute timer, tick compares each online player against the contexts they have
 * learned. On a 20% roll it sends one reminder that matches, then waits 20 minutes before another.
 */
package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.PlayerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class HabitManager implements Listener {
    /**
     * How long a marked event still counts as recent: two minutes.
     */
    private static final long RECENT_MS = 120_000L;
    private static final long COOLDOWN_MS = 20L * 60L * 1000L;
    private static final long AFTER_SMOKE_MS = 10L * 60L * 1000L;

    private final Brarevik plugin;
    /**
     * Maps each player to event key and last timestamp; a player's entry is removed when they
     * quit.
     */
    private final Map<UUID, Map<String, Long>> recent = new HashMap<>();
    private final Map<UUID, Long> lastReminder = new HashMap<>();
    private final Random random = new Random();

    public HabitManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Runs tick every 1200 server ticks, which is one minute at 20 ticks per second, starting
        // one minute from now; each call to start() adds one more timer.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L * 60L, 20L * 60L);
    }

    /**
     * Replaces any earlier timestamp for the same key, so only the latest occurrence counts.
     */
    private void mark(Player player, String key) {
        recent.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>())
                .put(key, System.currentTimeMillis());
    }

    /**
     * MONITOR with ignoreCancelled records only hits that went through, and in
     * player-versus-player damage it marks both players.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onFight(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player victim) mark(victim, "combat");
        if (event.getDamager() instanceof Player attacker) mark(attacker, "combat");
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onEat(PlayerItemConsumeEvent event) {
        // Consumables that are not edible, such as potions, are not counted as meals.
        if (event.getItem().getType().isEdible()) mark(event.getPlayer(), "meal");
    }

    @EventHandler
    public void onWake(PlayerBedLeaveEvent event) {
        mark(event.getPlayer(), "wake");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        recent.remove(event.getPlayer().getUniqueId());
    }

    /**
     * A key that was never marked gets age Long.MAX_VALUE, so the check fails. Example: a mark 30
     * s ago with minAge 10_000 and maxAge 120_000 gives age 30_000, which is inside the range, so
     * it returns true.
     */
    private boolean recent(Player player, String key, long minAge, long maxAge) {
        Long time = recent.getOrDefault(player.getUniqueId(), Map.of()).get(key);
        long age = time == null ? Long.MAX_VALUE : System.currentTimeMillis() - time;
        return age >= minAge && age <= maxAge;
    }

    private String place(Player player) {
        Location l = player.getLocation();
        // A shift of 4 turns block coordinates into chunk coordinates, and the arithmetic shift
        // rounds down, so block x -1 maps to chunk -1; the key names the world and the chunk.
        return "place:" + l.getWorld().getUID() + ":" + (l.getBlockX() >> 4) + ":" + (l.getBlockZ() >> 4);
    }

    private boolean nearFire(Player player) {
        Location l = player.getLocation();
        // Checks a 7×5×7 box of 245 blocks around the block at the player's feet.
        for (int x = -3; x <= 3; x++) for (int y = -2; y <= 2; y++) for (int z = -3; z <= 3; z++) {
            Block b = l.getBlock().getRelative(x, y, z);
            Material t = b.getType();
            if (t == Material.FIRE || t == Material.SOUL_FIRE) return true;
            // These blocks count only when their Lightable data reports them as lit.
            if ((t == Material.CAMPFIRE || t == Material.SOUL_CAMPFIRE || t == Material.FURNACE
                    || t == Material.BLAST_FURNACE || t == Material.SMOKER)
                    && b.getBlockData() instanceof Lightable lit && lit.isLit()) return true;
        }
        return false;
    }

    private boolean group(Player player) {
        // limit(2) stops the stream as soon as two players are found in the 8-block box.
        return player.getNearbyEntities(8.0, 8.0, 8.0).stream()
                .filter(e -> e instanceof Player).limit(2).count() >= 2;
    }

    public void recordSmoke(Player player, PlayerData data) {
        Set<String> contexts = new HashSet<>();
        if (player.getWorld().hasStorm()) contexts.add("rain");
        if (group(player)) contexts.add("group");
        if (nearFire(player)) contexts.add("fire");
        // Each of the four timestamp contexts uses the same window of 0 to 2 minutes.
        if (recent(player, "combat", 0L, RECENT_MS)) contexts.add("combat");
        if (recent(player, "meal", 0L, RECENT_MS)) contexts.add("meal");
        if (recent(player, "wake", 0L, RECENT_MS)) contexts.add("wake");
        if (recent(player, "smoker", 0L, RECENT_MS)) contexts.add("smoker");
        long daytime = player.getWorld().getTime();
        // World time from 13000 to 22999 counts as night.
        if (daytime >= 13_000L && daytime < 23_000L) contexts.add("night");
        // The chunk key is added every time, so every sample records where the smoke happened.
        contexts.add(place(player));
        data.recordHabitSample(contexts);
        // Marks the players nearby as having been near a smoker, which feeds their own "smoker"
        // context later.
        for (Entity entity : player.getNearbyEntities(8.0, 8.0, 8.0)) {
            if (entity instanceof Player nearby) mark(nearby, "smoker");
        }
    }

    // A context counts as learned after at least 4 occurrences covering 30% or more of all smokes.
    private boolean learned(PlayerData data, String key) {
        // Example: 12 samples with count 4 gives 40 ≥ 36, so the context is learned; with 20
        // samples, 40 < 60, so it is not.
        int count = data.getHabitCount(key);
        // Rain and group take the larger of the habit count and their separate counters in
        // PlayerData.
        if (key.equals("rain")) count = Math.max(count, data.getRainSmokes());
        if (key.equals("group")) count = Math.max(count, data.getGroupSmokes());
        // The denominator is the larger of the recorded samples and the total smoked.
        int samples = Math.max(data.getHabitSamples(), data.getTotalSmoked());
        // Both sides are scaled by 10 and 3 in long arithmetic, which keeps the 30% test in
        // integers.
        return count >= 4 && count * 10L >= Math.max(1, samples) * 3L;
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
            // Skips players who were never addicted, players with an active patch, players who
            // smoked in the last 10 minutes, and players still within the 20-minute reminder
            // cooldown.
            if ((data.getAddictionStage() == 0 && !data.wasAddicted()) || data.isPatchActive()
                    || now - data.getLastSmokeTime() < AFTER_SMOKE_MS
                    || now - lastReminder.getOrDefault(player.getUniqueId(), 0L) < COOLDOWN_MS) continue;
            List<String> matches = new ArrayList<>();
            if (player.getWorld().hasStorm() && learned(data, "rain")) matches.add("rain");
            if (group(player) && learned(data, "group")) matches.add("group");
            if (learned(data, "fire") && nearFire(player)) matches.add("fire");
            // Combat needs at least 10 s since the hit, so no reminder arrives in the middle of a
            // fight.
            if (recent(player, "combat", 10_000L, RECENT_MS) && learned(data, "combat")) matches.add("combat");
            if (recent(player, "meal", 0L, RECENT_MS) && learned(data, "meal")) matches.add("meal");
            if (recent(player, "wake", 0L, RECENT_MS) && learned(data, "wake")) matches.add("wake");
            if (recent(player, "smoker", 0L, RECENT_MS) && learned(data, "smoker")) matches.add("smoker");
            // Checks the chunk the player is in now, but reports it under the general "place"
            // context.
            if (learned(data, place(player))) matches.add("place");
            long daytime = player.getWorld().getTime();
            if (daytime >= 13_000L && daytime < 23_000L && learned(data, "night")) matches.add("night");
            // Even when contexts match, a reminder is sent on only about 20% of minutes.
            if (matches.isEmpty() || random.nextDouble() >= 0.20) continue;
            String context = matches.get(random.nextInt(matches.size()));
            // Stage 0 here means the player was addicted before; stage 3 and above gets the strong
            // wording.
            String tone = data.getAddictionStage() == 0 ? "recovered" : data.getAddictionStage() >= 3 ? "strong" : "mild";
            // The key is built from context and tone, for example habit_rain_strong.
            player.sendMessage(plugin.getLanguageManager().get("habit_" + context + "_" + tone));
            // The cooldown starts only when a message is actually sent.
            lastReminder.put(player.getUniqueId(), now);
        }
    }
}

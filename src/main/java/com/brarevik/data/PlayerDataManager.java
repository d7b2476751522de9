/*
 * Keeps PlayerData profiles in a concurrent UUID-keyed cache, loading them from the database
 * manager on first use. Profiles are written back either at once (saveNow, unload, saveAll) or in
 * batches by a repeating scheduler task that saves only dirty profiles. The dirty flag is always
 * cleared before the save call, so a change made during the save queues the profile again for the
 * next pass. generatePredisposition rolls a profile's per-type predisposition values once and
 * marks the profile dirty for the flush.
 */
package com.brarevik.data;

import com.brarevik.Brarevik;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

public class PlayerDataManager {

    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second.
     */
    private static final long FLUSH_PERIOD_TICKS = 600L; // 30 seconds

    private final Brarevik plugin;
    private final Map<UUID, PlayerData> cache = new ConcurrentHashMap<>();
    private int flushTaskId = -1;

    public PlayerDataManager(Brarevik plugin) { this.plugin = plugin; }

    /**
     * Loads the player's data into the cache if it is not there yet.
     */
    public void preload(UUID uuid) {
        if (cache.containsKey(uuid)) return;
        // Two concurrent callers may both load from the database, but putIfAbsent keeps only the
        // first result in the cache.
        cache.putIfAbsent(uuid, plugin.getDatabaseManager().loadPlayerData(uuid));
    }

    /**
     * Drops preloaded data if the player is not online.
     */
    public void discardPreloaded(UUID uuid) {
        // Evicts without saving, and only when no player with that UUID is online.
        if (Bukkit.getPlayer(uuid) == null) cache.remove(uuid);
    }

    public PlayerData getData(UUID uuid) {
        PlayerData cached = cache.get(uuid);
        if (cached != null) return cached;
        // Load on cache miss
        PlayerData loaded = plugin.getDatabaseManager().loadPlayerData(uuid);
        // If another thread cached a profile during the load, that instance is returned and the
        // fresh load is discarded, so every caller shares one object per UUID.
        PlayerData existing = cache.putIfAbsent(uuid, loaded);
        return existing != null ? existing : loaded;
    }

    /**
     * Only marks the data dirty; the flush task writes it later.
     */
    public void save(UUID uuid) {
        PlayerData data = cache.get(uuid);
        if (data != null) data.markDirty();
    }

    /**
     * Clears the dirty flag and saves the data right away.
     */
    public void saveNow(UUID uuid) {
        PlayerData data = cache.get(uuid);
        if (data == null) return;
        // Clearing before the save means a markDirty that lands during the save keeps the profile
        // queued for the next flush.
        data.clearDirty();
        plugin.getDatabaseManager().savePlayerData(data);
    }

    public void startFlushTask() {
        // Prevents a second repeating timer from being scheduled.
        if (flushTaskId != -1) return;
        flushTaskId = plugin.getServer().getScheduler().runTaskTimer(plugin, this::flushDirty, FLUSH_PERIOD_TICKS, FLUSH_PERIOD_TICKS).getTaskId();
    }

    public void stopFlushTask() {
        if (flushTaskId == -1) return;
        plugin.getServer().getScheduler().cancelTask(flushTaskId);
        flushTaskId = -1;
    }

    /**
     * Runs on the scheduler's main-thread timer and visits only profiles whose dirty flag is set,
     * clearing each flag before handing the profile to the database manager.
     */
    private void flushDirty() {
        for (PlayerData data : cache.values()) {
            if (!data.isDirty()) continue;
            data.clearDirty();
            plugin.getDatabaseManager().savePlayerData(data);
        }
    }

    /**
     * Writes every cached profile through the synchronous save path, whether or not it is dirty.
     */
    public void saveAll() {
        for (PlayerData data : cache.values()) {
            data.clearDirty();
            // Synchronous save for every cached profile
            plugin.getDatabaseManager().savePlayerDataSync(data);
        }
    }

    /**
     * Saves the data, then removes it from the cache.
     */
    public void unload(UUID uuid) {
        // Saves before removing so the last state is written. For an uncached UUID both steps do
        // nothing.
        saveNow(uuid);
        cache.remove(uuid);
    }

    /**
     * Returns the live value view of the cache, so later loads and unloads show through it.
     */
    public Collection<PlayerData> getAllLoaded() { return cache.values(); }

    /**
     * Shuffles all types, then assigns by position: first +2, second and third +1, fourth -2,
     * fifth and sixth -1, and any later types 0. A profile already marked as generated is left
     * unchanged.
     */
    public void generatePredisposition(PlayerData data) {
        if (data.isPredispositionGenerated()) return;
        Random random = new Random();
        List<CigaretteType> types = new ArrayList<>(CigaretteType.values());
        Collections.shuffle(types, random);

        int i = 0;
        for (CigaretteType type : types) {
            int pred = 0;
            if (i == 0) { pred = 2; }
            else if (i == 1 || i == 2) { pred = 1; }
            else if (i == 3) { pred = -2; }
            else if (i == 4 || i == 5) { pred = -1; }

            // Each +1 has a 20% chance of becoming +2 and each -1 a 10% chance of becoming -2. For
            // example, a nextDouble of 0.15 upgrades a +1.
            if (pred == 1 && random.nextDouble() < 0.2) pred = 2;
            if (pred == -1 && random.nextDouble() < 0.1) pred = -2;

            data.setPredisposition(type, pred);
            i++;
        }
        data.setPredispositionGenerated(true);
        data.markDirty();
    }
}

/*
 * Keeps every placed tobacco-processing station in memory, keyed by its block location, and drives
 * them all from one repeating one-second tick plus a 30-second flush of changed stations to the
 * database manager. Each station sits on a barrier block with a non-persistent item display and
 * interaction entity. A per-chunk index lets chunk load, chunk unload and a watchdog on every
 * third tick respawn or remove those entities only where the chunk is loaded. start must run
 * first: it removes tagged leftovers, loads stations, caps offline drying and schedules the tasks,
 * while stop saves synchronously and tears everything down.
 */
package com.brarevik.station;

import com.brarevik.Brarevik;
import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.DatabaseManager;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.FlavorHarmony;
import com.brarevik.data.TobaccoType;
import com.brarevik.item.ItemManager;
import com.brarevik.mechanic.CigaretteQualityCalculator;
import com.brarevik.mechanic.TobaccoFlavorCompatibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Bat;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Registered as a Bukkit listener so its chunk, block and damage handlers see world events.
 * Station state lives in the per-type collections below, which are always keyed by normalized
 * block locations from norm. The chunk index, entity maps and hit counters are kept alongside and
 * must be updated together by the create, add and remove methods.
 */
public class StationManager implements Listener {

    private final Brarevik plugin;
    /**
     * Stateful station types map a normalized block location to their object, so a lookup with any
     * location inside the block finds the station once it passes through norm.
     */
    private final Map<Location, DryingStation> dryingStations = new ConcurrentHashMap<>();
    private final Map<Location, RollingStation> rollingStations = new ConcurrentHashMap<>();
    /**
     * Cutting tables, infusers and blending tables carry no state beyond their position, so a set
     * of normalized locations is all that is kept for them.
     */
    private final Set<Location> cuttingTables = ConcurrentHashMap.newKeySet();
    private final Set<Location> infusers = ConcurrentHashMap.newKeySet();
    private final Set<Location> blendingTables = ConcurrentHashMap.newKeySet();
    private final Map<Location, AutoDryingRack> autoDryingRacks = new ConcurrentHashMap<>();
    private final Map<Location, CuttingMachine> cuttingMachines = new ConcurrentHashMap<>();
    private final Map<Location, RollingPress> rollingPresses = new ConcurrentHashMap<>();
    private final Map<Location, PackingPress> packingPresses = new ConcurrentHashMap<>();
    private final Map<Location, PackingStation> packingStations = new ConcurrentHashMap<>();
    private final Map<Location, HookahStation> hookahStations = new ConcurrentHashMap<>();
    /**
     * Holds -1 until start schedules the one-second tick task; stop only cancels when the id is
     * not -1.
     */
    private int taskId = -1;

    /**
     * Identifies a chunk by world UUID and both chunk coordinates packed into one long, giving a
     * cheap equality and hash key for the chunk index.
     */
    private record ChunkKey(UUID world, long packed) {
        /**
         * An arithmetic shift right by 4 floors block coordinates to chunk coordinates, negatives
         * included: block x 17 gives chunk 1, block x -1 gives chunk -1, block x -16 gives chunk
         * -1 and -17 gives -2.
         */
        static ChunkKey of(Location loc) {
            return new ChunkKey(loc.getWorld().getUID(),
                    pack(loc.getBlockX() >> 4, loc.getBlockZ() >> 4));
        }

        static ChunkKey of(Chunk chunk) {
            return new ChunkKey(chunk.getWorld().getUID(), pack(chunk.getX(), chunk.getZ()));
        }

        /**
         * Puts cx in the high 32 bits and cz in the low 32 bits; masking cz stops a negative cz
         * from sign-extending over cx. Example: cx 1, cz -1 packs to 0x00000001FFFFFFFF.
         */
        static long pack(int cx, int cz) {
            return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        }

        /**
         * The arithmetic shift brings back the high half with its sign, so a packed value built
         * from cx -3 yields -3 again.
         */
        int chunkX() {
            return (int) (packed >> 32);
        }

        /**
         * Casting to int keeps only the low 32 bits, which restores cz including negatives:
         * 0x00000001FFFFFFFF gives -1.
         */
        int chunkZ() {
            return (int) packed;
        }
    }

    /**
     * Chunk index from chunk key to the stations in that chunk and their type string, such as
     * "drying_rack". It is filled by indexStation and rebuildIndex, and read by the chunk
     * handlers, the watchdog and sky-cache invalidation so they can avoid scanning every station
     * map.
     */
    private final Map<ChunkKey, Map<Location, String>> stationsByChunk = new HashMap<>();
    
    /**
     * The live item display for each station block. It is replaced by setupMachineEntities and
     * emptied by cleanupMachineEntities.
     */
    private final Map<Location, ItemDisplay> activeBlockDisplays = new HashMap<>();
    /**
     * The live interaction entity for each station block, paired with the display above. Both are
     * checked by checkAndSpawnIfNeeded.
     */
    private final Map<Location, Interaction> activeInteractions = new HashMap<>();
    /**
     * Reverse lookup from an interaction entity's UUID to its normalized station location, used to
     * resolve which station a player hit or clicked.
     */
    private final Map<UUID, Location> interactionToLocation = new HashMap<>();
    /**
     * Counts survival-mode hits per station toward the three needed to dismantle it. An entry is
     * cleared by the reset task or by breakMachine.
     */
    private final Map<Location, Integer> machineHits = new HashMap<>();
    /**
     * One pending reset task per station. Each new hit cancels the old task and schedules a fresh
     * one, so only the latest hit's timer can clear the count.
     */
    private final Map<Location, BukkitTask> hitResetTasks = new HashMap<>();

    private final Random random = new Random();

    /**
     * Normalized locations of stations whose state changed since the last flush. markDirty adds to
     * it, flushDirty drains it, and saveAll empties it because the full save covers everything.
     */
    private final Set<Location> dirtyStations = ConcurrentHashMap.newKeySet();

    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second.
     */
    private static final long FLUSH_PERIOD_TICKS = 600L;

    private int flushTaskId = -1;

    /**
     * Particle effects are only spawned when a player is within this many blocks; hasNearbyPlayer
     * compares against its square, 576.
     */
    private static final double PARTICLE_RADIUS = 24.0D;

    public StationManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * The order matters. Orphaned tagged entities from a previous run are removed before any are
     * spawned, loadAll fills the maps and rebuilds the chunk index, and offline drying is capped
     * before the first tick reads elapsed times. Station entities are not spawned here; the
     * watchdog spawns them for loaded chunks within the first few seconds, and chunk loads handle
     * the rest.
     */
    public void start() {
        clearAllOrphanedEntities();
        loadAll();
        capDryingTimesAfterRestart();
        taskId = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L).getTaskId();
        flushTaskId = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::flushDirty, FLUSH_PERIOD_TICKS, FLUSH_PERIOD_TICKS)
                .getTaskId();
    }

    /**
     * saveAll must run while the station maps are still filled, since it reads them. Leaf and
     * rolling displays, owned by the display manager, and the barrier display and interaction
     * entities are then removed before every collection is cleared.
     */
    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
        }
        if (flushTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(flushTaskId);
            flushTaskId = -1;
        }
        saveAll();
        
        for (DryingStation drying : dryingStations.values()) {
            plugin.getDisplayManager().removeDisplays(drying.getDisplayEntityIds());
        }
        for (RollingStation rolling : rollingStations.values()) {
            plugin.getDisplayManager().removeDisplay(rolling.getDisplayEntityId());
        }
        
        // Iterates over a copy because cleanupMachineEntities removes keys from
        // activeBlockDisplays during the loop.
        for (Location loc : new HashSet<>(activeBlockDisplays.keySet())) {
            cleanupMachineEntities(loc);
        }

        dryingStations.clear();
        rollingStations.clear();
        cuttingTables.clear();
        infusers.clear();
        blendingTables.clear();
        autoDryingRacks.clear();
        cuttingMachines.clear();
        rollingPresses.clear();
        packingPresses.clear();
        packingStations.clear();
        hookahStations.clear();
        stationsByChunk.clear();
        dirtyStations.clear();
    }

    /**
     * Normalizes so the mark matches the keys flushDirty looks up.
     */
    private void markDirty(Location loc) {
        dirtyStations.add(norm(loc));
    }

    /**
     * Takes a snapshot of the dirty set and clears it, then saves each location through the first
     * station map that holds it. A location whose station has since been removed matches nothing
     * and is skipped. Cutting tables, infusers, blending tables and packing stations have no
     * branch here, so a mark for them is dropped without a save.
     */
    private void flushDirty() {
        if (dirtyStations.isEmpty())
            return;

        List<Location> batch = new ArrayList<>(dirtyStations);
        dirtyStations.clear();

        DatabaseManager db = plugin.getDatabaseManager();

        for (Location loc : batch) {
            CuttingMachine cutter = cuttingMachines.get(loc);
            if (cutter != null) {
                db.saveCuttingMachine(cutter);
                continue;
            }

            RollingPress press = rollingPresses.get(loc);
            if (press != null) {
                db.saveRollingPress(press);
                continue;
            }

            PackingPress packer = packingPresses.get(loc);
            if (packer != null) {
                db.savePackingPress(packer);
                continue;
            }

            AutoDryingRack rack = autoDryingRacks.get(loc);
            if (rack != null) {
                db.saveAutoDryingRack(rack);
                continue;
            }

            DryingStation drying = dryingStations.get(loc);
            if (drying != null) {
                db.saveDryingStation(drying);
                continue;
            }

            RollingStation rolling = rollingStations.get(loc);
            if (rolling != null) {
                db.saveRollingStation(rolling);
                continue;
            }

            HookahStation hookah = hookahStations.get(loc);
            if (hookah != null) {
                db.saveHookahStation(hookah);
            }
        }
    }

    /**
     * Runs once per second. Every station type is advanced, then the watchdog runs on every third
     * call, so entities are rechecked about every three seconds.
     */
    private void tick() {
        tickDryingStations();
        tickRollingStations();
        tickAutoDryingRacks();
        tickCuttingMachines();
        tickRollingPresses();
        tickPackingPresses();
        tickHookahStations();

        watchdogTickCounter++;
        if (watchdogTickCounter >= 3) {
            watchdogTickCounter = 0;
            runWatchdog();
        }
    }

    /**
     * Scans all entities in every loaded world and removes item displays, interactions, bats and
     * block displays that carry any of the three plugin byte tags. It runs at start, before
     * anything is respawned, so entities left over from a previous run do not pile up next to new
     * ones.
     */
    public void clearAllOrphanedEntities() {
        NamespacedKey stationKey = new NamespacedKey(plugin, "station_display");
        NamespacedKey hookahAnchorKey = new NamespacedKey(plugin, "hookah_anchor");
        NamespacedKey glitchBlockKey = new NamespacedKey(plugin, "glitch_block");

        for (World world : plugin.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof ItemDisplay
                        || entity instanceof Interaction
                        || entity instanceof Bat
                        || entity instanceof BlockDisplay) {
                    PersistentDataContainer pdc = entity.getPersistentDataContainer();
                    if (pdc.has(stationKey, PersistentDataType.BYTE)
                            || pdc.has(hookahAnchorKey, PersistentDataType.BYTE)
                            || pdc.has(glitchBlockKey, PersistentDataType.BYTE)) {
                        entity.remove();
                    }
                }
            }
        }
    }

    /**
     * Files the normalized location under its chunk key, creating the inner map on first use.
     * Indexing the same location again replaces its type string.
     */
    private void indexStation(Location loc, String type) {
        Location n = norm(loc);
        stationsByChunk.computeIfAbsent(ChunkKey.of(n), k -> new HashMap<>()).put(n, type);
    }

    /**
     * Drops the inner map once its last station is gone, so stationsByChunk holds only chunks that
     * contain stations and its size is a chunk count, as loadAll logs it.
     */
    private void unindexStation(Location loc) {
        Location n = norm(loc);
        ChunkKey key = ChunkKey.of(n);
        Map<Location, String> inChunk = stationsByChunk.get(key);
        if (inChunk == null)
            return;
        inChunk.remove(n);
        if (inChunk.isEmpty())
            stationsByChunk.remove(key);
    }

    /**
     * Rebuilds the whole chunk index from the station collections. The type strings here must
     * match the cases in getDisplayItem and the checks in spawnEntitiesInChunk,
     * checkAndSpawnIfNeeded and invalidateSkyCacheAbove.
     */
    private void rebuildIndex() {
        stationsByChunk.clear();
        for (Location loc : dryingStations.keySet())
            indexStation(loc, "drying_rack");
        for (Location loc : rollingStations.keySet())
            indexStation(loc, "rolling_machine");
        for (Location loc : cuttingTables)
            indexStation(loc, "cutting_table");
        for (Location loc : infusers)
            indexStation(loc, "infuser");
        for (Location loc : blendingTables)
            indexStation(loc, "blending_table");
        for (Location loc : autoDryingRacks.keySet())
            indexStation(loc, "auto_drying_rack");
        for (Location loc : cuttingMachines.keySet())
            indexStation(loc, "cutting_machine");
        for (Location loc : rollingPresses.keySet())
            indexStation(loc, "rolling_press");
        for (Location loc : packingPresses.keySet())
            indexStation(loc, "packing_press");
        for (Location loc : packingStations.keySet())
            indexStation(loc, "packing_machine");
        for (Location loc : hookahStations.keySet())
            indexStation(loc, "hookah");
    }

    /**
     * Asks whether the chunk is loaded without loading it, so ticking a station in an unloaded
     * chunk does not pull that chunk in. A location with no world counts as not loaded.
     */
    private boolean isLoaded(Location loc) {
        World world = loc.getWorld();
        return world != null && world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    /**
     * Compares squared distances so no square root is taken. Only the station's own world is
     * searched, so players in other worlds never count.
     */
    private boolean hasNearbyPlayer(Location loc) {
        World world = loc.getWorld();
        if (world == null)
            return false;
        double radiusSq = PARTICLE_RADIUS * PARTICLE_RADIUS;
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(loc) <= radiusSq)
                return true;
        }
        return false;
    }

    /**
     * Returns null for any entity that is not a currently tracked station interaction.
     */
    public Location getInteractionLocation(UUID id) {
        return interactionToLocation.get(id);
    }

    /**
     * Maps a station type string to the item its display entity shows, ignoring case. The first
     * six types use dedicated display models and the machine types use their placeable item. An
     * unknown type falls back to a barrier item, which setupMachineEntities then scales as a
     * block.
     */
    public ItemStack getDisplayItem(String type) {
        ItemManager im = plugin.getItemManager();
        ItemStack stack;
        switch (type.toLowerCase()) {
            case "drying_rack":
                stack = im.createDryingRackDisplayModel();
                break;
            case "rolling_machine":
                stack = im.createRollingMachineDisplayModel();
                break;
            case "cutting_table":
                stack = im.createCuttingTableDisplayModel();
                break;
            case "packing_machine":
                stack = im.createPackingMachineDisplayModel();
                break;
            case "infuser":
                stack = im.createInfuserDisplayModel();
                break;
            case "blending_table":
                stack = im.createBlendingTableDisplayModel();
                break;
            case "auto_drying_rack":
                stack = im.createAutoDryingRack();
                break;
            case "cutting_machine":
                stack = im.createCuttingMachine();
                break;
            case "rolling_press":
                stack = im.createRollingPress();
                break;
            case "packing_press":
                stack = im.createPackingPress();
                break;
            case "hookah":
                stack = im.createHookah();
                break;
            default:
                stack = new ItemStack(Material.BARRIER);
                break;
        }
        return stack;
    }

    /**
     * Weather slowdown applies to every non-empty rack in a loaded chunk whether or not anyone is
     * near; only the particles wait for a nearby player. The slowdown works by pushing each leaf's
     * start time forward once a second.
     */
    private void tickDryingStations() {
        for (DryingStation station : dryingStations.values()) {
            if (station.isEmpty())
                continue;
            Location loc = station.getLocation();
            if (!isLoaded(loc))
                continue;

            double weatherMult = getWeatherMultiplier(station);
            if (weatherMult < 1.0) {
                // In a thunderstorm the multiplier is 0.3, so each leaf's start moves 700 ms later
                // every second and its elapsed time grows about 0.3 seconds per real second. Rain
                // at 0.5 moves it by 500 ms.
                long slowdownMs = (long) ((1.0 - weatherMult) * 1000);
                for (DryingStation.LeafEntry entry : station.getLeafEntries()) {
                    entry.setStartTime(entry.getStartTime() + slowdownMs);
                }
            }

            if (!hasNearbyPlayer(loc))
                continue;

            loc.getWorld().spawnParticle(Particle.SMOKE,
                    loc.getX() + 0.5, loc.getY() + 1.2, loc.getZ() + 0.5, 2, 0.1, 0.1, 0.1, 0.01);

            if (weatherMult < 1.0 && loc.getWorld().hasStorm()) {
                loc.getWorld().spawnParticle(Particle.DRIPPING_WATER,
                        loc.getX() + 0.5, loc.getY() + 1.5, loc.getZ() + 0.5, 3, 0.2, 0.1, 0.2, 0.0);
            }

            // A rack shows dark red dust when any single leaf has reached the overdried level by
            // the config thresholds, even if the other leaves have not.
            boolean overdried = station.getLeafEntries().stream()
                    .anyMatch(e -> plugin.getConfigManager()
                            .getDryingLevel(e.getElapsedSeconds()) == DryingLevel.OVERDRIED);
            if (overdried) {
                loc.getWorld().spawnParticle(Particle.DUST,
                        loc.getX() + 0.5, loc.getY() + 1.3, loc.getZ() + 0.5,
                        5, 0.2, 0.1, 0.2, 0.0,
                        new Particle.DustOptions(Color.fromRGB(139, 0, 0), 1.0f));
            }
        }
    }

    /**
     * Only racks with open sky are affected. Thunder is checked before storm so its stronger 0.3
     * slowdown wins over rain's 0.5; clear weather or a covered rack gives 1.0.
     */
    private double getWeatherMultiplier(DryingStation station) {
        Location loc = station.getLocation();
        World world = loc.getWorld();
        if (world == null || !station.isOpenSky())
            return 1.0;
        if (world.isThundering())
            return 0.3;
        if (world.hasStorm())
            return 0.5;
        return 1.0;
    }

    /**
     * Rolling stations are only visual here: a rolling station in a loaded chunk with a player
     * nearby gets crit particles.
     */
    private void tickRollingStations() {
        for (RollingStation station : rollingStations.values()) {
            if (!station.isRolling())
                continue;
            Location loc = station.getLocation();
            if (!isLoaded(loc))
                continue;
            if (!hasNearbyPlayer(loc))
                continue;

            loc.getWorld().spawnParticle(Particle.CRIT,
                    loc.getX() + 0.5, loc.getY() + 1.0, loc.getZ() + 0.5, 5, 0.2, 0.1, 0.2, 0.02);
        }
    }

    /**
     * Without fuel, every leaf's start time moves forward one second per tick, which freezes
     * drying. With fuel, one fuel second is spent and the fuel item is synced to the new count
     * before leaves are checked.
     */
    private void tickAutoDryingRacks() {
        for (AutoDryingRack rack : autoDryingRacks.values()) {
            if (rack.getLeafEntries().isEmpty())
                continue;
            Location loc = rack.getLocation();
            if (!isLoaded(loc))
                continue;

            if (!rack.hasFuel()) {
                for (AutoDryingRack.AutoDryEntry entry : rack.getLeafEntries())
                    entry.setStartTime(entry.getStartTime() + 1000);
                continue;
            }

            rack.setFuelSeconds(rack.getFuelSeconds() - 1);
            rack.syncFuelItem();

            // Walks backwards so removeLeaf(i) only shifts entries that were already visited.
            for (int i = rack.getLeafEntries().size() - 1; i >= 0; i--) {
                AutoDryingRack.AutoDryEntry entry = rack.getLeafEntries().get(i);
                int effectiveSeconds = entry.getEffectiveSeconds();
                DryingLevel level = plugin.getConfigManager().getDryingLevel(effectiveSeconds);
                // A leaf is ejected as soon as it reaches PERFECT, or OVERDRIED if a level was
                // skipped. Its seconds are snapped to that level's threshold start, so every
                // ejected leaf of one level carries the same drying value.
                if (level == DryingLevel.PERFECT || level == DryingLevel.OVERDRIED) {
                    int snapped = plugin.getConfigManager().getThresholdStart(level);
                    ItemStack leaf = plugin.getItemManager()
                            .createTobaccoLeaf(entry.getTobaccoType(), entry.isElite(), snapped);
                    loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 1.2, 0.5), leaf);
                    loc.getWorld().playSound(loc, Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.2f);
                    rack.removeLeaf(i);
                    // Only a leaf removal marks the rack dirty; the fuel decrement alone is
                    // persisted by whichever save next writes the rack.
                    markDirty(loc);
                }
            }
        }
    }

    /**
     * Each fueled second adds 20 progress, so a cut finishes on the fifth tick. One fuel second is
     * spent per tick while working.
     */
    private void tickCuttingMachines() {
        for (CuttingMachine cutter : cuttingMachines.values()) {
            if (!cutter.hasItem() || !cutter.hasFuel())
                continue;
            Location loc = cutter.getLocation();
            if (!isLoaded(loc))
                continue;

            cutter.setFuelSeconds(cutter.getFuelSeconds() - 1);
            cutter.syncFuelItem();
            cutter.progress += 20;
            if (cutter.progress >= 100) {
                // The cut quality is -1 with a 5% chance and 1 otherwise.
                int cutQuality = random.nextDouble() < 0.05 ? -1 : 1;
                ItemStack result = plugin.getItemManager().createCutTobacco(
                        cutter.getTobaccoType(), cutter.isElite(),
                        cutter.getDryingLevel(),
                        cutter.getDryingLevel() != null
                                ? plugin.getConfigManager().getThresholdStart(cutter.getDryingLevel())
                                : 0,
                        cutQuality);
                loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 1.2, 0.5), result);
                loc.getWorld().playSound(loc, Sound.BLOCK_ANVIL_USE, 0.4f, 1.5f);
                cutter.clearItem();
                markDirty(loc);
            }
        }
    }

    /**
     * A press only runs with at least 8 tobacco, at least 1 paper, a tobacco type set and fuel.
     * Progress grows by 10 per second, so a batch takes ten seconds and ten fuel seconds.
     */
    private void tickRollingPresses() {
        for (RollingPress press : rollingPresses.values()) {
            if (!press.hasItems() || press.tobaccoAmount < 8
                    || press.paperAmount < 1 || press.tobaccoType == null)
                continue;
            if (!press.hasFuel())
                continue;
            Location loc = press.getLocation();
            if (!isLoaded(loc))
                continue;

            press.setFuelSeconds(press.getFuelSeconds() - 1);
            press.syncFuelItem();
            press.progress += 10;
            if (press.progress >= 100) {
                ItemStack tobaccoItem = press.getTobaccoItem();
                BlendData blend = plugin.getItemManager().getBlendData(tobaccoItem);
                DryingLevel dryingLevel = plugin.getItemManager().getDryingLevel(tobaccoItem);
                int cutQuality = plugin.getItemManager().getCutQuality(tobaccoItem);
                boolean eliteLeaf = plugin.getItemManager().isCutElite(tobaccoItem);
                // A blended input has no single leaf type: its quality bonus comes from the blend
                // and its harmony is fixed at NEUTRAL. A single-leaf input takes the leaf type's
                // bonus, or 0.0 when the type is unknown, and its harmony is evaluated against the
                // press's tobacco type.
                TobaccoType leafType = blend == null
                        ? plugin.getItemManager().getTobaccoType(tobaccoItem)
                        : null;
                double leafBonus = blend != null
                        ? plugin.getItemManager().getBlendLeafQualityBonus(blend)
                        : leafType != null ? leafType.getQualityBonus() : 0.0;
                FlavorHarmony harmony = blend == null
                        ? TobaccoFlavorCompatibility.evaluate(leafType, press.tobaccoType)
                        : FlavorHarmony.NEUTRAL;
                CigaretteQuality quality = CigaretteQualityCalculator.calculate(
                        dryingLevel, cutQuality, eliteLeaf, leafBonus,
                        press.getOperatorMastery(), press.getOperatorFlavorPredisposition(), harmony);
                // The batch is 8 cigarettes, each starting with the full puff count of its
                // computed quality.
                int maxPuffs = quality.getPuffs();
                ItemStack cigs = blend != null
                        ? plugin.getItemManager().createBlendedCigarette(blend, quality, 8, maxPuffs, maxPuffs, harmony)
                        : plugin.getItemManager().createCigarette(press.tobaccoType, quality, 8, maxPuffs, maxPuffs, harmony);
                // Only single-leaf cigarettes record their source tobacco; blended ones carry the
                // blend data instead.
                if (blend == null) {
                    plugin.getItemManager().setProductTobacco(cigs, leafType);
                }
                loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 1.2, 0.5), cigs);
                loc.getWorld().playSound(loc, Sound.BLOCK_ANVIL_USE, 0.4f, 1.3f);
                press.consumeItems();
                markDirty(loc);
            }
        }
    }

    /**
     * Packing presses need no fuel and no nearby player. Progress goes 34, 68, 102, so a pack
     * completes on the third loaded tick.
     */
    private void tickPackingPresses() {
        for (PackingPress packer : packingPresses.values()) {
            if (!packer.hasItems() || !packer.isReady())
                continue;
            Location loc = packer.getLocation();
            if (!isLoaded(loc))
                continue;

            packer.progress += 34;
            if (packer.progress >= 100) {
                // Missing values fall back to defaults so a pack is always produced: MINT type,
                // WHITE color and STANDARD quality.
                CigaretteType type = packer.getCigaretteType();
                if (type == null)
                    type = CigaretteType.MINT;
                DyeColor color = packer.getDyeColor();
                if (color == null)
                    color = DyeColor.WHITE;
                CigaretteQuality quality = plugin.getItemManager().getCigaretteQuality(packer.getCigaretteItem());
                if (quality == null)
                    quality = CigaretteQuality.STANDARD;
                BlendData blend = plugin.getItemManager().getBlendData(packer.getCigaretteItem());
                FlavorHarmony harmony = plugin.getItemManager().getFlavorHarmony(packer.getCigaretteItem());
                // A cigarette item with no positive max puff count takes the puff count of its
                // quality.
                int maxPuffs = plugin.getItemManager().getPuffsMax(packer.getCigaretteItem());
                if (maxPuffs <= 0)
                    maxPuffs = quality.getPuffs();
                List<ItemStack> packCigs = new ArrayList<>();
                // Each cigarette in the pack is a separate stack of one, built as blended or plain
                // to match the input item.
                for (int i = 0; i < PackingPress.CIGARETTES_PER_PACK; i++) {
                    packCigs.add(blend != null
                            ? plugin.getItemManager().createBlendedCigarette(blend, quality, 1, maxPuffs, maxPuffs, harmony)
                            : plugin.getItemManager().createCigarette(type, quality, 1, maxPuffs, maxPuffs, harmony));
                }
                ItemStack pack = plugin.getItemManager().createCigarettePack(packCigs, color);
                loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 1.2, 0.5), pack);
                loc.getWorld().playSound(loc, Sound.ENTITY_ITEM_PICKUP, 0.6f, 0.8f);
                packer.consumeItems();
                markDirty(loc);
            }
        }
    }

    /**
     * Ready hookahs in loaded chunks only emit smoke particles when a player is near; nothing else
     * changes here.
     */
    private void tickHookahStations() {
        for (HookahStation station : hookahStations.values()) {
            if (!station.isReady())
                continue;
            Location loc = station.getLocation();
            if (!isLoaded(loc))
                continue;
            if (!hasNearbyPlayer(loc))
                continue;
            loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                    loc.getX() + 0.5, loc.getY() + 1.5, loc.getZ() + 0.5, 3, 0.1, 0.2, 0.1, 0.005);
        }
    }

    /**
     * Counts tick calls so runWatchdog runs on every third one.
     */
    private int watchdogTickCounter = 0;

    /**
     * Walks only chunks that hold stations and skips any chunk not loaded, so a check never loads
     * a chunk. Each station in a loaded chunk gets its display and interaction respawned if either
     * is missing or invalid.
     */
    private void runWatchdog() {
        for (Map.Entry<ChunkKey, Map<Location, String>> entry : stationsByChunk.entrySet()) {
            ChunkKey key = entry.getKey();
            World world = plugin.getServer().getWorld(key.world());
            if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ()))
                continue;

            for (Map.Entry<Location, String> station : entry.getValue().entrySet()) {
                checkAndSpawnIfNeeded(station.getKey(), station.getValue());
            }
        }
    }

    /**
     * Respawns entities for every indexed station in the newly loaded chunk.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onChunkLoad(ChunkLoadEvent event) {
        spawnEntitiesInChunk(event.getChunk());
    }

    /**
     * Station entities are non-persistent, so on unload they are removed and dropped from the
     * tracking maps. A copy of the keys is iterated, and the next chunk load or watchdog pass
     * respawns them.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Map<Location, String> inChunk = stationsByChunk.get(ChunkKey.of(event.getChunk()));
        if (inChunk == null || inChunk.isEmpty())
            return;
        for (Location loc : new ArrayList<>(inChunk.keySet())) {
            cleanupMachineEntities(loc);
        }
    }

    /**
     * MONITOR with ignoreCancelled sees only placements that actually happened, so a drying rack's
     * sky state is refreshed only for real changes above it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSkyBlockPlace(BlockPlaceEvent event) {
        invalidateSkyCacheAbove(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSkyBlockBreak(BlockBreakEvent event) {
        // StationBreakCheckEvent is the probe fired by handleMachineHit to ask other listeners for
        // permission; it changes no block, so it must not touch the sky cache.
        if (event instanceof StationBreakCheckEvent)
            return;
        invalidateSkyCacheAbove(event.getBlock());
    }

    /**
     * Only drying racks in the same x and z column and strictly below the changed block are
     * invalidated. Example: a rack at y 64 reacts to a block at y 70 in its column, but not to one
     * at y 64 or y 60. The block's own chunk is searched, since a rack with the same x and z is
     * always in that chunk.
     */
    private void invalidateSkyCacheAbove(Block block) {
        Map<Location, String> inChunk = stationsByChunk.get(ChunkKey.of(block.getChunk()));
        if (inChunk == null || inChunk.isEmpty())
            return;

        for (Map.Entry<Location, String> entry : inChunk.entrySet()) {
            if (!"drying_rack".equals(entry.getValue()))
                continue;
            Location loc = entry.getKey();
            if (loc.getBlockX() != block.getX() || loc.getBlockZ() != block.getZ()
                    || block.getY() <= loc.getBlockY()) {
                continue;
            }
            DryingStation station = dryingStations.get(loc);
            if (station != null)
                station.invalidateSkyCache();
        }
    }

    /**
     * Sets up the barrier, display and interaction for each station in the chunk. Drying racks
     * then recompute their sky exposure and redraw their leaves, and rolling machines redraw their
     * loaded item. Both update methods return early on a null station.
     */
    private void spawnEntitiesInChunk(Chunk chunk) {
        Map<Location, String> inChunk = stationsByChunk.get(ChunkKey.of(chunk));
        if (inChunk == null || inChunk.isEmpty())
            return;

        for (Map.Entry<Location, String> entry : inChunk.entrySet()) {
            Location loc = entry.getKey();
            String type = entry.getValue();

            setupMachineEntities(loc, type);

            if (type.equals("drying_rack")) {
                DryingStation station = dryingStations.get(loc);
                if (station != null) {
                    station.invalidateSkyCache();
                }
                updateDryingStationLeavesDisplay(station);
            } else if (type.equals("rolling_machine")) {
                updateRollingStationDisplay(rollingStations.get(loc));
            }
        }
    }

    /**
     * Unlike spawnEntitiesInChunk, this respawns only when the display or interaction is missing
     * or no longer valid. It does nothing in an unloaded chunk, so a watchdog pass over healthy
     * stations spawns nothing.
     */
    public void checkAndSpawnIfNeeded(Location loc, String type) {
        Location normLoc = norm(loc);
        if (!isLoaded(normLoc))
            return;

        ItemDisplay display = activeBlockDisplays.get(normLoc);
        Interaction interaction = activeInteractions.get(normLoc);
        boolean displayMissing = display == null || !display.isValid();
        boolean interactionMissing = interaction == null || !interaction.isValid();

        if (displayMissing || interactionMissing) {
            setupMachineEntities(normLoc, type);
            if (type.equalsIgnoreCase("drying_rack")) {
                updateDryingStationLeavesDisplay(dryingStations.get(normLoc));
            } else if (type.equalsIgnoreCase("rolling_machine")) {
                updateRollingStationDisplay(rollingStations.get(normLoc));
            }
        }
    }

    /**
     * Forces the block to barrier, then removes existing entities first so a repeat call never
     * leaves duplicates. Both new entities are non-persistent and tagged station_display. That tag
     * lets clearAllOrphanedEntities find leftovers and lets onEntityDamage recognize the
     * interaction.
     */
    public void setupMachineEntities(Location loc, String type) {
        Location normLoc = norm(loc);
        Block block = normLoc.getBlock();
        if (block.getType() != Material.BARRIER) {
            block.setType(Material.BARRIER);
        }

        cleanupMachineEntities(normLoc);

        ItemStack displayItem = getDisplayItem(type);
        Location displayLoc = normLoc.clone().add(0.5, 0.5, 0.5);
        // Block items are shown at twice the size so the display covers the block; flat items,
        // such as custom models, stay at 1.
        float scale = displayItem.getType().isBlock() ? 2.0f : 1.0f;
        
        ItemDisplay display = normLoc.getWorld().spawn(displayLoc, ItemDisplay.class, d -> {
            d.setItemStack(displayItem);
            d.setPersistent(false);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            d.setTransformation(new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f(0, 0, 0, 1),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f(0, 0, 0, 1)
            ));
            d.getPersistentDataContainer().set(new NamespacedKey(plugin, "station_display"), PersistentDataType.BYTE, (byte) 1);
        });
        activeBlockDisplays.put(normLoc, display);

        // The interaction stands at the block's bottom center and is 1.02 blocks wide and tall, a
        // little larger than the barrier, so clicks on any face of the block reach it.
        Location interactionLoc = normLoc.clone().add(0.5, 0.0, 0.5);
        Interaction interaction = normLoc.getWorld().spawn(interactionLoc, Interaction.class, i -> {
            i.setInteractionWidth(1.02f);
            i.setInteractionHeight(1.02f);
            i.setPersistent(false);
            i.setResponsive(true);
            i.getPersistentDataContainer().set(new NamespacedKey(plugin, "station_display"), PersistentDataType.BYTE, (byte) 1);
        });
        activeInteractions.put(normLoc, interaction);
        // Registered after spawning so handleMachineHit and getInteractionLocation can map the
        // entity back to this station.
        interactionToLocation.put(interaction.getUniqueId(), normLoc);
    }

    /**
     * Tracking entries are removed even when the entity is already invalid, so the maps never keep
     * stale references.
     */
    public void cleanupMachineEntities(Location loc) {
        Location normLoc = norm(loc);
        ItemDisplay display = activeBlockDisplays.remove(normLoc);
        if (display != null && display.isValid()) display.remove();

        Interaction interaction = activeInteractions.remove(normLoc);
        if (interaction != null) {
            interactionToLocation.remove(interaction.getUniqueId());
            if (interaction.isValid()) interaction.remove();
        }
    }

    /**
     * Old leaf displays are always removed first. An empty rack ends with an empty id list.
     * Otherwise every leaf is drawn with the first leaf's type, elite if any leaf is elite, and a
     * drying value of 0.
     */
    public void updateDryingStationLeavesDisplay(DryingStation station) {
        if (station == null) return;
        plugin.getDisplayManager().removeDisplays(station.getDisplayEntityIds());
        if (station.isEmpty()) {
            station.setDisplayEntityIds(new ArrayList<>());
            return;
        }
        DryingStation.LeafEntry first = station.getLeafEntries().get(0);
        boolean hasElite = station.getLeafEntries().stream().anyMatch(DryingStation.LeafEntry::isElite);
        ItemStack leafItem = plugin.getItemManager().createTobaccoLeaf(first.getTobaccoType(), hasElite, 0);
        station.setDisplayEntityIds(spawnLeafDisplaysNonPersistent(station.getLocation(), station.getTotalLeaves(), leafItem));
    }

    /**
     * Sixteen x and z offsets from the block center, so at most 16 leaves are ever drawn on a
     * rack.
     */
    private final float[][] LEAF_POSITIONS = {
            {0f, 0f}, {-0.2f, -0.2f}, {0.2f, -0.2f}, {-0.2f, 0.2f}, {0.2f, 0.2f},
            {0f, -0.25f}, {0f, 0.25f}, {-0.25f, 0f}, {0.25f, 0f}, {-0.1f, -0.1f},
            {0.1f, 0.1f}, {-0.15f, 0.15f}, {0.15f, -0.15f}, {0f, -0.1f}, {-0.1f, 0f}, {0.1f, 0f}
    };

    /**
     * Places up to 16 small leaf displays above the block. Each is lifted 0.008 above the previous
     * one, so the 16th sits at 1.02 + 15 × 0.008 = 1.14. Each gets a random yaw, a 0.25 scale and
     * a 90 degree tilt about x that lays it flat. The returned UUIDs let the display manager
     * remove them later.
     */
    private List<UUID> spawnLeafDisplaysNonPersistent(Location blockLocation, int count, ItemStack leafItem) {
        List<UUID> ids = new ArrayList<>();
        int toSpawn = Math.min(count, LEAF_POSITIONS.length);
        for (int i = 0; i < toSpawn; i++) {
            float offsetX = LEAF_POSITIONS[i][0], offsetZ = LEAF_POSITIONS[i][1];
            final float offsetY = 1.02f + (i * 0.008f);
            float rotation = random.nextFloat() * 360f;
            Location spawnLoc = blockLocation.clone().add(0.5 + offsetX, offsetY, 0.5 + offsetZ);
            ItemDisplay display = blockLocation.getWorld().spawn(spawnLoc, ItemDisplay.class, d -> {
                d.setItemStack(leafItem);
                d.setPersistent(false);
                d.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0),
                    new AxisAngle4f((float) Math.toRadians(rotation), 0, 1, 0),
                    new Vector3f(0.25f, 0.25f, 0.25f),
                    new AxisAngle4f((float) Math.toRadians(90), 1f, 0, 0)
                ));
                d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                d.getPersistentDataContainer().set(new NamespacedKey(plugin, "station_display"), PersistentDataType.BYTE, (byte) 1);
            });
            ids.add(display.getUniqueId());
        }
        return ids;
    }

    /**
     * The previous display is always removed and its id cleared; a station with no leaf ends with
     * no display. Cigar mode shows a whole leaf with 300 drying seconds, a blend shows blended cut
     * tobacco, and anything else shows plain cut tobacco with seconds snapped to its drying level,
     * or 0 without a level.
     */
    public void updateRollingStationDisplay(RollingStation station) {
        if (station == null) return;
        plugin.getDisplayManager().removeDisplay(station.getDisplayEntityId());
        station.setDisplayEntityId(null);
        if (!station.hasLeaf()) return;
        ItemStack leafItem;
        if (station.isCigarMode()) {
            leafItem = plugin.getItemManager().createTobaccoLeaf(station.getLeafType(), station.isEliteLeaf(), 300);
        } else if (station.isBlend()) {
            leafItem = plugin.getItemManager().createBlendedCutTobacco(station.getBlend(), station.isEliteLeaf(), station.getDryingLevel(),
                    station.getDryingLevel() != null ? plugin.getConfigManager().getThresholdStart(station.getDryingLevel()) : 0,
                    station.getCutQuality(), 1);
        } else {
            leafItem = plugin.getItemManager().createCutTobacco(station.getLeafType(), station.isEliteLeaf(), station.getDryingLevel(),
                    station.getDryingLevel() != null ? plugin.getConfigManager().getThresholdStart(station.getDryingLevel()) : 0,
                    station.getCutQuality());
        }
        // Sits just above the block at half scale, tilted 90 degrees about x so it lies flat on
        // top.
        Location spawnLoc = station.getLocation().clone().add(0.5, 1.05, 0.5);
        ItemDisplay display = station.getLocation().getWorld().spawn(spawnLoc, ItemDisplay.class, d -> {
            d.setItemStack(leafItem);
            d.setPersistent(false);
            d.setTransformation(new Transformation(
                new Vector3f(0, 0, 0),
                new AxisAngle4f((float) Math.toRadians(90), 1f, 0, 0),
                new Vector3f(0.5f, 0.5f, 0.5f),
                new AxisAngle4f(0, 0, 0, 1)
            ));
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            d.getPersistentDataContainer().set(new NamespacedKey(plugin, "station_display"), PersistentDataType.BYTE, (byte) 1);
        });
        station.setDisplayEntityId(display.getUniqueId());
    }

    /**
     * Only a player hitting a station-tagged interaction entity counts. The damage is cancelled so
     * the entity survives, and the hit is handed to the dismantle logic.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        Entity entity = event.getEntity();
        if (!(entity instanceof Interaction)) return;

        if (!entity.getPersistentDataContainer().has(new NamespacedKey(plugin, "station_display"), PersistentDataType.BYTE)) return;

        event.setCancelled(true);
        handleMachineHit(player, entity);
    }

    /**
     * A synthetic BlockBreakEvent is fired first so other listeners, such as region protection,
     * can veto dismantling; if it is cancelled, nothing happens. Creative players break the
     * station at once. Survival hits are counted, and each hit restarts an 80-tick (4 second)
     * timer that clears the count, so three hits with gaps under four seconds break the machine.
     */
    public void handleMachineHit(Player player, Entity interactionEntity) {
        Location loc = interactionToLocation.get(interactionEntity.getUniqueId());
        if (loc == null) return;
        BlockBreakEvent breakCheck = new StationBreakCheckEvent(loc.getBlock(), player);
        plugin.getServer().getPluginManager().callEvent(breakCheck);
        if (breakCheck.isCancelled()) return;
        if (player.getGameMode() == GameMode.CREATIVE) {
            breakMachine(loc, player);
            return;
        }
        int hits = machineHits.getOrDefault(loc, 0) + 1;
        machineHits.put(loc, hits);
        loc.getWorld().playSound(loc.clone().add(0.5, 0.5, 0.5), Sound.BLOCK_ANVIL_LAND, 0.4f, 1.8f);
        loc.getWorld().spawnParticle(Particle.CRIT, loc.clone().add(0.5, 0.5, 0.5), 10, 0.2, 0.2, 0.2, 0.1);
        BukkitTask existing = hitResetTasks.remove(loc);
        if (existing != null) existing.cancel();
        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            machineHits.remove(loc);
            hitResetTasks.remove(loc);
        }, 80L);
        hitResetTasks.put(loc, task);
        if (hits >= 3) {
            breakMachine(loc, player);
        } else {
            StringBuilder bar = new StringBuilder();
            // Fills one square per hit so far: two hits give "[■■□]".
            for (int i = 0; i < 3; i++) bar.append(i < hits ? "■" : "□");
            player.sendActionBar(plugin.getLanguageManager().get("machine_dismantle_progress",
                    Placeholder.unparsed("bar", "[" + bar + "]")));
        }
    }

    /**
     * Stations are checked in a fixed order and the first match is emptied and removed. Its
     * contents are dropped at the block, its remove method deletes the database row and entities,
     * and a final cleanup and the barrier-to-air step cover every branch. The machine item drops
     * unless the player is in creative; a null player counts as non-creative.
     */
    private void breakMachine(Location loc, Player player) {
        Location normLoc = norm(loc);
        BukkitTask task = hitResetTasks.remove(normLoc);
        if (task != null) task.cancel();
        machineHits.remove(normLoc);
        normLoc.getWorld().playSound(normLoc.clone().add(0.5, 0.5, 0.5), Sound.BLOCK_ANVIL_BREAK, 0.8f, 1.0f);
        normLoc.getWorld().spawnParticle(Particle.BLOCK, normLoc.clone().add(0.5, 0.5, 0.5), 30, 0.2, 0.2, 0.2, 0.1, Material.ANVIL.createBlockData());
        ItemStack dropItem = null;
        if (dryingStations.containsKey(normLoc)) {
            DryingStation drying = dryingStations.get(normLoc);
            // Each leaf drops with its elapsed seconds snapped to the start of its current drying
            // level, so partial progress within a level is lost.
            for (DryingStation.LeafEntry entry : drying.getLeafEntries()) {
                int elapsed = entry.getElapsedSeconds();
                DryingLevel level = plugin.getConfigManager().getDryingLevel(elapsed);
                int snappedSeconds = plugin.getConfigManager().getThresholdStart(level);
                normLoc.getWorld().dropItemNaturally(normLoc, plugin.getItemManager().createTobaccoLeaf(entry.getTobaccoType(), entry.isElite(), snappedSeconds));
            }
            plugin.getDisplayManager().removeDisplays(drying.getDisplayEntityIds());
            removeDryingStation(normLoc);
            dropItem = plugin.getItemManager().createDryingRack();
        } else if (rollingStations.containsKey(normLoc)) {
            RollingStation rolling = rollingStations.get(normLoc);
            // Loaded cigar leaves drop as elite leaves at the PERFECT threshold, one item per
            // counted leaf. Otherwise a stored cut or blended tobacco drops as a single item.
            if (rolling.isCigarMode() && rolling.getCigarLeavesCount() > 0 && rolling.getLeafType() != null) {
                int perfectSec = plugin.getConfigManager().getThresholdStart(DryingLevel.PERFECT);
                for (int i = 0; i < rolling.getCigarLeavesCount(); i++) normLoc.getWorld().dropItemNaturally(normLoc, plugin.getItemManager().createTobaccoLeaf(rolling.getLeafType(), true, perfectSec));
            } else if (rolling.hasLeaf() && rolling.getLeafType() != null) {
                DryingLevel level = rolling.getDryingLevel();
                int sec = level != null ? plugin.getConfigManager().getThresholdStart(level) : 0;
                ItemStack stored = rolling.isBlend()
                        ? plugin.getItemManager().createBlendedCutTobacco(rolling.getBlend(), rolling.isEliteLeaf(), level, sec, rolling.getCutQuality(), 1)
                        : plugin.getItemManager().createCutTobacco(rolling.getLeafType(), rolling.isEliteLeaf(), level, sec, rolling.getCutQuality());
                normLoc.getWorld().dropItemNaturally(normLoc, stored);
            }
            if (rolling.hasFlavor() && rolling.getFlavorType() != null) normLoc.getWorld().dropItemNaturally(normLoc, plugin.getItemManager().createFlavorBottle(rolling.getFlavorType()));
            plugin.getDisplayManager().removeDisplay(rolling.getDisplayEntityId());
            removeRollingStation(normLoc);
            dropItem = plugin.getItemManager().createRollingMachine();
        } else if (cuttingTables.contains(normLoc)) { removeCuttingTable(normLoc); dropItem = plugin.getItemManager().createCuttingTable(); }
        else if (infusers.contains(normLoc)) { removeInfuser(normLoc); dropItem = plugin.getItemManager().createInfuser(); }
        else if (blendingTables.contains(normLoc)) { removeBlendingTable(normLoc); dropItem = plugin.getItemManager().createBlendingTable(); }
        else if (autoDryingRacks.containsKey(normLoc)) {
            AutoDryingRack rack = autoDryingRacks.get(normLoc);
            // Fuel is synced before it is read so the dropped stack reflects the remaining fuel
            // seconds.
            rack.syncFuelItem();
            if (rack.getFuelItem() != null) normLoc.getWorld().dropItemNaturally(normLoc, rack.getFuelItem());
            for (AutoDryingRack.AutoDryEntry entry : rack.getLeafEntries()) {
                int effectiveSeconds = entry.getEffectiveSeconds();
                DryingLevel level = plugin.getConfigManager().getDryingLevel(effectiveSeconds);
                int snapped = plugin.getConfigManager().getThresholdStart(level);
                normLoc.getWorld().dropItemNaturally(normLoc, plugin.getItemManager().createTobaccoLeaf(entry.getTobaccoType(), entry.isElite(), snapped));
            }
            removeAutoDryingRack(normLoc);
            dropItem = plugin.getItemManager().createAutoDryingRack();
        } else if (cuttingMachines.containsKey(normLoc)) {
            CuttingMachine cutter = cuttingMachines.get(normLoc);
            // A leaf with progress at 100 or more is not dropped.
            if (cutter.hasItem() && cutter.progress < 100 && cutter.getLeafItem() != null) normLoc.getWorld().dropItemNaturally(normLoc, cutter.getLeafItem());
            cutter.syncFuelItem();
            if (cutter.getFuelItem() != null) normLoc.getWorld().dropItemNaturally(normLoc, cutter.getFuelItem());
            removeCuttingMachine(normLoc);
            dropItem = plugin.getItemManager().createCuttingMachine();
        } else if (rollingPresses.containsKey(normLoc)) {
            RollingPress press = rollingPresses.get(normLoc);
            // Inputs are returned only while the batch is unfinished, that is below 100 progress.
            if (press.progress < 100) {
                if (press.getTobaccoItem() != null) normLoc.getWorld().dropItemNaturally(normLoc, press.getTobaccoItem());
                if (press.getPaperItem() != null) normLoc.getWorld().dropItemNaturally(normLoc, press.getPaperItem());
            }
            press.syncFuelItem();
            if (press.getFuelItem() != null) normLoc.getWorld().dropItemNaturally(normLoc, press.getFuelItem());
            removeRollingPress(normLoc);
            dropItem = plugin.getItemManager().createRollingPress();
        } else if (packingPresses.containsKey(normLoc)) {
            PackingPress packer = packingPresses.get(normLoc);
            // As with the rolling press, inputs are returned only while progress is below 100.
            if (packer.progress < 100) {
                if (packer.getCigaretteItem() != null)
                    normLoc.getWorld().dropItemNaturally(normLoc, packer.getCigaretteItem());
                if (packer.getCardboardItem() != null)
                    normLoc.getWorld().dropItemNaturally(normLoc, packer.getCardboardItem());
                if (packer.getDyeItem() != null)
                    normLoc.getWorld().dropItemNaturally(normLoc, packer.getDyeItem());
            }
            removePackingPress(normLoc);
            dropItem = plugin.getItemManager().createPackingPress();
        } else if (packingStations.containsKey(normLoc)) {
            PackingStation station = packingStations.get(normLoc);
            for (ItemStack cig : station.getLoadedCigarettes()) normLoc.getWorld().dropItemNaturally(normLoc, cig);
            removePackingStation(normLoc);
            dropItem = plugin.getItemManager().createPackingMachine();
        } else if (hookahStations.containsKey(normLoc)) {
            HookahStation station = hookahStations.get(normLoc);
            if (station.getDisplayEntityId() != null) plugin.getDisplayManager().removeDisplay(station.getDisplayEntityId());
            removeHookahStation(normLoc); dropItem = plugin.getItemManager().createHookah();
        }
        cleanupMachineEntities(normLoc);
        // A null player, such as a call from code with no actor, still gets the drop.
        if (dropItem != null && (player == null || player.getGameMode() != GameMode.CREATIVE)) normLoc.getWorld().dropItemNaturally(normLoc, dropItem);
        // The barrier is cleared only if it is still a barrier, so a block that something else has
        // since placed there is left alone.
        if (normLoc.getBlock().getType() == Material.BARRIER) normLoc.getBlock().setType(Material.AIR);
    }

    /**
     * Each create or add method follows the same order: normalize, store in its collection, index
     * its chunk, save to the database, then spawn its barrier and entities. Each remove method
     * undoes these: collection, index, database row and entities. breakMachine relies on that
     * symmetry.
     */
    public DryingStation createDryingStation(Location loc) { Location n = norm(loc); DryingStation s = new DryingStation(n); dryingStations.put(n, s); indexStation(n, "drying_rack"); plugin.getDatabaseManager().saveDryingStation(s); setupMachineEntities(n, "drying_rack"); return s; }
    public DryingStation getDryingStation(Location loc) { return dryingStations.get(norm(loc)); }
    public void removeDryingStation(Location loc) { Location n = norm(loc); dryingStations.remove(n); unindexStation(n); plugin.getDatabaseManager().removeDryingStation(n); cleanupMachineEntities(n); }
    public RollingStation createRollingStation(Location loc) { Location n = norm(loc); RollingStation s = new RollingStation(n); rollingStations.put(n, s); indexStation(n, "rolling_machine"); plugin.getDatabaseManager().saveRollingStation(s); setupMachineEntities(n, "rolling_machine"); return s; }
    public RollingStation getRollingStation(Location loc) { return rollingStations.get(norm(loc)); }
    public void removeRollingStation(Location loc) { Location n = norm(loc); rollingStations.remove(n); unindexStation(n); plugin.getDatabaseManager().removeRollingStation(n); cleanupMachineEntities(n); }
    public void createCuttingTable(Location loc) { Location n = norm(loc); cuttingTables.add(n); indexStation(n, "cutting_table"); plugin.getDatabaseManager().saveCuttingTable(n); setupMachineEntities(n, "cutting_table"); }
    public boolean isCuttingTable(Location loc) { return cuttingTables.contains(norm(loc)); }
    public void removeCuttingTable(Location loc) { Location n = norm(loc); cuttingTables.remove(n); unindexStation(n); plugin.getDatabaseManager().removeCuttingTable(n); cleanupMachineEntities(n); }
    public void createInfuser(Location loc) { Location n = norm(loc); infusers.add(n); indexStation(n, "infuser"); plugin.getDatabaseManager().saveInfuser(n); setupMachineEntities(n, "infuser"); }
    public boolean isInfuser(Location loc) { return infusers.contains(norm(loc)); }
    public void removeInfuser(Location loc) { Location n = norm(loc); infusers.remove(n); unindexStation(n); plugin.getDatabaseManager().removeInfuser(n); cleanupMachineEntities(n); }
    public void createBlendingTable(Location loc) { Location n = norm(loc); blendingTables.add(n); indexStation(n, "blending_table"); plugin.getDatabaseManager().saveBlendingTable(n); setupMachineEntities(n, "blending_table"); }
    public boolean isBlendingTable(Location loc) { return blendingTables.contains(norm(loc)); }
    public void removeBlendingTable(Location loc) { Location n = norm(loc); blendingTables.remove(n); unindexStation(n); plugin.getDatabaseManager().removeBlendingTable(n); cleanupMachineEntities(n); }
    public void addAutoDryingRack(AutoDryingRack r) { Location n = norm(r.getLocation()); autoDryingRacks.put(n, r); indexStation(n, "auto_drying_rack"); plugin.getDatabaseManager().saveAutoDryingRack(r); setupMachineEntities(n, "auto_drying_rack"); }
    public AutoDryingRack getAutoDryingRack(Location loc) { return autoDryingRacks.get(norm(loc)); }
    public void removeAutoDryingRack(Location loc) { Location n = norm(loc); autoDryingRacks.remove(n); unindexStation(n); plugin.getDatabaseManager().removeAutoDryingRack(n); cleanupMachineEntities(n); }
    public void addCuttingMachine(CuttingMachine c) { Location n = norm(c.getLocation()); cuttingMachines.put(n, c); indexStation(n, "cutting_machine"); plugin.getDatabaseManager().saveCuttingMachine(c); setupMachineEntities(n, "cutting_machine"); }
    public CuttingMachine getCuttingMachine(Location loc) { return cuttingMachines.get(norm(loc)); }
    public void removeCuttingMachine(Location loc) { Location n = norm(loc); cuttingMachines.remove(n); unindexStation(n); plugin.getDatabaseManager().removeCuttingMachine(n); cleanupMachineEntities(n); }
    public void addRollingPress(RollingPress p) { Location n = norm(p.getLocation()); rollingPresses.put(n, p); indexStation(n, "rolling_press"); plugin.getDatabaseManager().saveRollingPress(p); setupMachineEntities(n, "rolling_press"); }
    public RollingPress getRollingPress(Location loc) { return rollingPresses.get(norm(loc)); }
    public void removeRollingPress(Location loc) { Location n = norm(loc); rollingPresses.remove(n); unindexStation(n); plugin.getDatabaseManager().removeRollingPress(n); cleanupMachineEntities(n); }
    public void addPackingPress(PackingPress p) { Location n = norm(p.getLocation()); packingPresses.put(n, p); indexStation(n, "packing_press"); plugin.getDatabaseManager().savePackingPress(p); setupMachineEntities(n, "packing_press"); }
    public PackingPress getPackingPress(Location loc) { return packingPresses.get(norm(loc)); }
    public void removePackingPress(Location loc) { Location n = norm(loc); packingPresses.remove(n); unindexStation(n); plugin.getDatabaseManager().removePackingPress(n); cleanupMachineEntities(n); }
    public void addPackingStation(PackingStation s) { Location n = norm(s.getLocation()); packingStations.put(n, s); indexStation(n, "packing_machine"); plugin.getDatabaseManager().savePackingStation(s); setupMachineEntities(n, "packing_machine"); }
    public PackingStation getPackingStation(Location loc) { return packingStations.get(norm(loc)); }
    public void removePackingStation(Location loc) { Location n = norm(loc); packingStations.remove(n); unindexStation(n); plugin.getDatabaseManager().removePackingStation(n); cleanupMachineEntities(n); }
    /**
     * The station is built with the raw location; addPackingStation normalizes the key, index and
     * entities.
     */
    public PackingStation createPackingStation(Location loc) { PackingStation s = new PackingStation(loc); addPackingStation(s); return s; }
    public void addHookahStation(HookahStation h) { Location n = norm(h.getLocation()); hookahStations.put(n, h); indexStation(n, "hookah"); plugin.getDatabaseManager().saveHookahStation(h); setupMachineEntities(n, "hookah"); }
    public HookahStation getHookahStation(Location loc) { return hookahStations.get(norm(loc)); }
    public void removeHookahStation(Location loc) { Location n = norm(loc); hookahStations.remove(n); unindexStation(n); plugin.getDatabaseManager().removeHookahStation(n); cleanupMachineEntities(n); }

    /**
     * Clears every collection, then fills them from the database. Later station types are keyed
     * through norm; drying and rolling stations use their stored location as it comes back. The
     * chunk index is rebuilt only after all collections are filled, so every loaded station lands
     * in it.
     */
    private void loadAll() { dryingStations.clear(); rollingStations.clear(); cuttingTables.clear(); infusers.clear(); blendingTables.clear(); autoDryingRacks.clear(); cuttingMachines.clear(); rollingPresses.clear(); packingPresses.clear(); packingStations.clear(); hookahStations.clear();
        for (DryingStation s : plugin.getDatabaseManager().loadAllDryingStations()) dryingStations.put(s.getLocation(), s);
        for (RollingStation s : plugin.getDatabaseManager().loadAllRollingStations()) rollingStations.put(s.getLocation(), s);
        cuttingTables.addAll(plugin.getDatabaseManager().loadAllCuttingTables()); infusers.addAll(plugin.getDatabaseManager().loadAllInfusers()); blendingTables.addAll(plugin.getDatabaseManager().loadAllBlendingTables());
        for (AutoDryingRack r : plugin.getDatabaseManager().loadAllAutoDryingRacks()) autoDryingRacks.put(norm(r.getLocation()), r);
        for (CuttingMachine c : plugin.getDatabaseManager().loadAllCuttingMachines()) cuttingMachines.put(norm(c.getLocation()), c);
        for (RollingPress p : plugin.getDatabaseManager().loadAllRollingPresses()) rollingPresses.put(norm(p.getLocation()), p);
        for (PackingPress p : plugin.getDatabaseManager().loadAllPackingPresses()) packingPresses.put(norm(p.getLocation()), p);
        for (PackingStation ps : plugin.getDatabaseManager().loadAllPackingStations()) packingStations.put(norm(ps.getLocation()), ps);
        for (HookahStation h : plugin.getDatabaseManager().loadAllHookahStations()) hookahStations.put(norm(h.getLocation()), h);
        rebuildIndex();
        plugin.getLogger().info("Loaded stations: " + dryingStations.size() + " drying, " + rollingStations.size() + " rolling, " + autoDryingRacks.size() + " auto-dry, " + cuttingMachines.size() + " cutters, " + rollingPresses.size() + " r-press, " + packingPresses.size() + " p-press, " + packingStations.size() + " packing (manual), " + hookahStations.size() + " hookah, " + blendingTables.size() + " blending in " + stationsByChunk.size() + " chunks");
    }

    /**
     * Writes every stateful station with the synchronous save variants, each over a copied list of
     * values. Pending dirty marks are dropped first because this full save covers them. Cutting
     * tables, infusers and blending tables have no state to write, as they are saved when created.
     */
    private void saveAll() {
        dirtyStations.clear();
        DatabaseManager db = plugin.getDatabaseManager();
        new ArrayList<>(dryingStations.values()).forEach(db::saveDryingStationSync);
        new ArrayList<>(rollingStations.values()).forEach(db::saveRollingStationSync);
        new ArrayList<>(autoDryingRacks.values()).forEach(db::saveAutoDryingRackSync);
        new ArrayList<>(cuttingMachines.values()).forEach(db::saveCuttingMachineSync);
        new ArrayList<>(rollingPresses.values()).forEach(db::saveRollingPressSync);
        new ArrayList<>(packingPresses.values()).forEach(db::savePackingPressSync);
        new ArrayList<>(packingStations.values()).forEach(db::savePackingStationSync);
        new ArrayList<>(hookahStations.values()).forEach(db::saveHookahStationSync);
    }

    /**
     * Floors each coordinate to its block and drops yaw and pitch, so any location within one
     * block gives an equal key. Example: (10.7, 64.2, -3.4) becomes (10, 64, -4), since block
     * coordinates floor negatives downward.
     */
    private Location norm(Location loc) { return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }

    /**
     * Limits how much drying a leaf can gain while the server was down. 30 × 60 × 1000 = 1,800,000
     * ms. A leaf started two hours ago has its start moved to 30 minutes ago, so it reads 1800
     * elapsed seconds. Only manual drying stations and auto drying racks are adjusted.
     */
    private void capDryingTimesAfterRestart() {
        long now = System.currentTimeMillis();
        long maxOfflineDryingMs = 30L * 60L * 1000L;
        for (DryingStation station : dryingStations.values()) {
            for (DryingStation.LeafEntry entry : station.getLeafEntries()) {
                long elapsed = now - entry.getStartTime();
                if (elapsed > maxOfflineDryingMs)
                    entry.setStartTime(now - maxOfflineDryingMs);
            }
        }
        for (AutoDryingRack rack : autoDryingRacks.values()) {
            for (AutoDryingRack.AutoDryEntry entry : rack.getLeafEntries()) {
                long elapsed = now - entry.getStartTime();
                if (elapsed > maxOfflineDryingMs)
                    entry.setStartTime(now - maxOfflineDryingMs);
            }
        }
    }
}

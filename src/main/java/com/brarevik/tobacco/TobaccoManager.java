package com.brarevik.tobacco;

import com.brarevik.Brarevik;
import com.brarevik.api.BrarevikTobaccoEvent;
import com.brarevik.data.TobaccoType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class TobaccoManager {

    private final Brarevik plugin;
    /**
     * Keys must be normalized block locations, because Location equality also compares fractional
     * coordinates, yaw and pitch. Every key here must also appear in plantsByChunk, so add and
     * remove only through registerPlant and unregisterPlant.
     */
    private final Map<Location, TobaccoBlock> activePlants = new HashMap<>();
    /** Index: chunk → set of plant locations. Populated from DB on startup and
     *  kept in sync with activePlants. */
    private final Map<PlantChunkKey, Set<Location>> plantsByChunk = new HashMap<>();
    /**
     * Maps an Interaction entity UUID to the plant's normalized location. It is filled when
     * entities are spawned or re-registered on chunk load, and it is emptied only through
     * cleanupEntities and stop.
     */
    private final Map<UUID, Location> interactionToPlant = new HashMap<>();
    private final Random random = new Random();
    private int watchdogTaskId = -1;

    // Tobacco crops always use vanilla WHEAT as the base block.
    private static final Material CROP_MATERIAL = Material.WHEAT;

    /**
     * Chunk identifier used as a map key. Stores the world UUID and
     * {@code (long)chunkX << 32 | (chunkZ & 0xFFFFFFFFL)}.
     *
     * <ul>
     *   <li>{@code chunkX} in the top 32 bits (preserving negative values)</li>
     *   <li>{@code chunkZ} in the bottom 32 bits, masked to unsigned so that
     *       negative values do not overwrite the upper half</li>
     * </ul>
     */
    private record PlantChunkKey(UUID world, long packed) {}

    /**
     * Packs the chunk X into the high 32 bits and the masked chunk Z into the low 32 bits. For
     * example, cx = 1 and cz = -1 give 0x00000001_FFFFFFFF. Without the mask, cz = -1 would
     * sign-extend to all ones and wipe out cx.
     */
    private static PlantChunkKey chunkKey(UUID world, int cx, int cz) {
        return new PlantChunkKey(world, ((long) cx << 32) | (cz & 0xFFFFFFFFL));
    }

    private static PlantChunkKey chunkKeyOf(Location loc) {
        // An arithmetic shift by 4 floors toward negative infinity, so block -1 maps to chunk -1
        // and block -17 maps to chunk -2. Dividing by 16 would put block -1 in chunk 0.
        return chunkKey(loc.getWorld().getUID(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    /**
     * Inserts a plant into both the master map and the chunk-index.
     */
    private void registerPlant(Location norm, TobaccoBlock plant) {
        activePlants.put(norm, plant);
        plantsByChunk.computeIfAbsent(chunkKeyOf(norm), k -> new HashSet<>()).add(norm);
    }

    /**
     * Removes a plant from both the master map and the chunk-index.
     * Returns the removed value (may be null if absent).
     */
    private TobaccoBlock unregisterPlant(Location norm) {
        TobaccoBlock plant = activePlants.remove(norm);
        PlantChunkKey key   = chunkKeyOf(norm);
        Set<Location> inChunk = plantsByChunk.get(key);
        if (inChunk != null) {
            inChunk.remove(norm);
            // Drop empty sets so the index only holds chunks with plants.
            if (inChunk.isEmpty()) plantsByChunk.remove(key);
        }
        return plant;
    }

    // Per-stage display entity scale and Y-offset, index = stage (0–3).
    private static final float[] DISPLAY_SCALES   = {0.80f, 1.00f, 1.20f, 1.40f};
    private static final float[] DISPLAY_Y_OFFSET = {0.40f, 0.50f, 0.60f, 0.70f};

    // Interaction bounding box height per stage (used for right-click hit detection)
    private static final float[] INTERACTION_HEIGHTS = {0.45f, 1.0f, 1.6f, 2.2f};
    private static final float   INTERACTION_WIDTH   = 0.8f;

    // PDC key that marks our display/interaction entities for safe bulk-removal on chunk load
    private NamespacedKey TOBACCO_DISPLAY_KEY;

    /**
     * Soils not listed here give a bonus of 0 through getOrDefault.
     */
    private static final Map<Material, Integer> SOIL_ELITE_BONUS = new HashMap<>();
    static {
        SOIL_ELITE_BONUS.put(Material.DIRT,        0);
        SOIL_ELITE_BONUS.put(Material.GRASS_BLOCK, 0);
        SOIL_ELITE_BONUS.put(Material.FARMLAND,    1);
    }

    public TobaccoManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // The key is created here, not in the constructor. Spawning or purging entities before
        // start() runs would use a null key.
        TOBACCO_DISPLAY_KEY = new NamespacedKey(plugin, "tobacco_display");

        // Load DB plants synchronously so the map is populated right away.
        List<TobaccoBlock> saved = plugin.getDatabaseManager().loadAllTobaccoPlants();
        for (TobaccoBlock plant : saved) {
            // The plant keeps its own location, but the map key is the normalized copy.
            Location norm = normalize(plant.getLocation());
            registerPlant(norm, plant);
        }

        // 5s delay gives worlds time to load. Orphaned tagged display/interaction
        // entities are purged before new ones are spawned.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // ── Startup entity purge ──────────────────────────────────────
            for (World world : plugin.getServer().getWorlds()) {
                // Removes every tagged entity in loaded chunks regardless of owner. The loop below
                // spawns fresh entities and overwrites each plant's stored UUIDs.
                for (Entity entity : world.getEntities()) {
                    if (!(entity instanceof ItemDisplay || entity instanceof Interaction)) continue;
                    if (!entity.getPersistentDataContainer().has(TOBACCO_DISPLAY_KEY, PersistentDataType.BYTE)) continue;
                    entity.remove();
                }
            }

            // ── Spawn entities for all successfully-restored plants ───────
            for (Location loc : new ArrayList<>(activePlants.keySet())) {
                if (!isLoaded(loc)) continue;
                TobaccoBlock plant = activePlants.get(loc);
                if (plant == null) continue;

                Block block = plant.getLocation().getBlock();
                if (block.getType() != CROP_MATERIAL) {
                    // A stored plant whose block is no longer wheat is dropped here without a seed
                    // drop, unlike the watchdog path.
                    plugin.getDatabaseManager().removeTobaccoPlant(plant.getLocation());
                    unregisterPlant(loc);
                    continue;
                }
                // Keeps the wheat at age 0 so its vanilla growth never reaches maturity. The
                // visible crop is the display entity, not the wheat.
                resetWheatAge(block);
                spawnEntities(plant);
            }
            plugin.getLogger().info("Restored " + activePlants.size()
                    + " tobacco plants in " + plantsByChunk.size() + " chunks.");
            startWatchdog();
        }, 100L);

        // Re-register Interaction → plant mapping when chunks load.
        plugin.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onChunkLoad(ChunkLoadEvent event) {
                // Snapshot chunk plant locations before the deferred task runs.
                List<Location> inChunk = plantsInChunk(event.getChunk());
                // The 2-tick delay gives the chunk's entities time to appear before they are
                // scanned.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // The chunk may have unloaded again during the delay.
                    if (!event.getChunk().isLoaded()) return;

                    // ── Orphan cleanup ────────────────────────────────────────────────
                    // Build set of UUIDs this chunk's plants own, then remove any
                    // tagged entity whose UUID is NOT in that set.
                    Set<UUID> chunkOwnedIds = new HashSet<>();
                    for (Location loc : inChunk) {
                        TobaccoBlock plant = activePlants.get(loc);
                        if (plant == null) continue;
                        if (plant.getDisplayId()     != null) chunkOwnedIds.add(plant.getDisplayId());
                        if (plant.getInteractionId() != null) chunkOwnedIds.add(plant.getInteractionId());
                    }

                    for (Entity entity : event.getChunk().getEntities()) {
                        if (!(entity instanceof ItemDisplay || entity instanceof Interaction)) continue;
                        if (!entity.getPersistentDataContainer().has(TOBACCO_DISPLAY_KEY, PersistentDataType.BYTE)) continue;
                        // Any tagged display or interaction entity in this chunk that no plant
                        // here owns is removed.
                        if (!chunkOwnedIds.contains(entity.getUniqueId())) {
                            entity.remove(); // orphan — remove before re-registering
                        }
                    }

                    // ── Re-register known-good entities
                    if (!inChunk.isEmpty()) reregisterEntitiesInChunk(event.getChunk());
                }, 2L);
            }
        }, plugin);

        plugin.getLogger().info("Loaded tobacco manager.");
    }

    /**
     * Scans all plants in {@code chunk} and re-wires any tagged entity whose UUID
     * matches what is stored, verifying by UUID lookup.
     * Plants whose entities are missing get a full respawn; plants whose wheat
     * block is gone are removed.
     */
    public void reregisterEntitiesInChunk(Chunk chunk) {
        List<Location> toRespawn = new ArrayList<>();

        for (Location loc : plantsInChunk(chunk)) {
            TobaccoBlock plant = activePlants.get(loc);
            if (plant == null) continue;

            Block block = loc.getBlock();
            if (block.getType() != CROP_MATERIAL) {
                // Only queued here; the second pass re-checks the block and removes the plant.
                toRespawn.add(loc); // wheat gone — handled in the second pass
                continue;
            }

            // Re-register Interaction→plant mapping by exact UUID match. The
            // display entity does NOT need re-registering because its UUID is used
            // directly in updateEntities — no map lookup needed.
            if (plant.getInteractionId() != null) {
                Entity interEntity =
                    plugin.getServer().getEntity(plant.getInteractionId());
                if (interEntity instanceof Interaction) {
                    interactionToPlant.put(plant.getInteractionId(), loc);

                    // If the display entity is missing, respawn BOTH —
                    // they move as a pair and one without the other is broken.
                    if (plant.getDisplayId() != null) {
                        Entity dispEntity =
                            plugin.getServer().getEntity(plant.getDisplayId());
                        // The display is checked only when the interaction resolved. A missing
                        // interaction already triggers the full respawn below.
                        if (!(dispEntity instanceof ItemDisplay)) {
                            toRespawn.add(loc);
                        }
                    }
                    continue; // interaction intact
                }
            }

            // Interaction UUID missing → full respawn (entities are a pair)
            toRespawn.add(loc);
        }

        // For each queued plant, a block that is still not wheat removes the plant, its entities
        // and its row with no seed drop. Otherwise both entities are rebuilt.
        for (Location loc : toRespawn) {
            TobaccoBlock plant = activePlants.get(loc);
            if (plant == null) continue;

            Block block = loc.getBlock();
            if (block.getType() != CROP_MATERIAL) {
                // Use proper unregister to keep the chunk index clean
                unregisterPlant(loc);
                cleanupEntities(plant);
                plugin.getDatabaseManager().removeTobaccoPlant(loc);
                continue;
            }

            cleanupEntities(plant);
            spawnEntities(plant);
        }
    }

    /**
     * Returns all plant locations in {@code chunk} using the chunk-index.
     */
    private List<Location> plantsInChunk(Chunk chunk) {
        Set<Location> indexed = plantsByChunk.get(chunkKey(
                chunk.getWorld().getUID(), chunk.getX(), chunk.getZ()));
        return indexed == null ? List.of() : new ArrayList<>(indexed);
    }

    /**
     * Removes the plant's Bukkit entities and its DB row WITHOUT touching the
     * block at its location.
     */
    public void removePlantSilent(Location location) {
        Location norm = normalize(location);
        // Unregistering first means a location that holds no plant does nothing at all.
        TobaccoBlock plant = unregisterPlant(norm);
        if (plant != null) {
            cleanupEntities(plant);
            plugin.getDatabaseManager().removeTobaccoPlant(norm);
        }
    }

    public void stop() {
        if (watchdogTaskId != -1) {
            plugin.getServer().getScheduler().cancelTask(watchdogTaskId);
            watchdogTaskId = -1;
        }
        // Saves synchronously so every row is written before the plugin finishes disabling.
        for (TobaccoBlock plant : activePlants.values()) {
            plugin.getDatabaseManager().saveTobaccoPlantSync(plant);
            cleanupEntities(plant);
        }
        activePlants.clear();
        plantsByChunk.clear();
        interactionToPlant.clear();
    }

    // ── Watchdog ──

    /**
     * Runs once per 60 ticks (3 seconds), probing only plants in loaded chunks.
     *
     * Two jobs:
     *   1. Re-spawn ItemDisplay + Interaction for plants missing either entity.
     *   2. Remove plants whose wheat block is gone, dropping one seed item.
     */
    /** Watchdog tick interval in ticks. */
    private static final long WATCHDOG_PERIOD_TICKS = 60L;

    public void startWatchdog() {
        // -1 means no watchdog task is scheduled.
        if (watchdogTaskId != -1) return; // already running — prevents stacking
        watchdogTaskId = plugin.getServer().getScheduler()
            .runTaskTimer(plugin, this::runWatchdog, 100L, WATCHDOG_PERIOD_TICKS)
            .getTaskId();
    }

    private void runWatchdog() {
        List<Location> dead = new ArrayList<>();

        // It is safe to iterate activePlants directly here because cleanupEntities and
        // spawnEntities only touch interactionToPlant and the plant itself. Removals are deferred
        // to the loop below.
        for (Map.Entry<Location, TobaccoBlock> entry : activePlants.entrySet()) {
            Location loc = entry.getKey();
            TobaccoBlock plant = entry.getValue();
            // Skip plants in unloaded chunks; they are checked again once loaded.
            if (!isLoaded(loc)) continue;

            Block block = loc.getBlock();

            if (block.getType() != CROP_MATERIAL) {
                dead.add(loc);
                continue;
            }

            // An entity counts as missing if its stored UUID is absent or no longer
            // resolves to an entity of the expected type.
            boolean displayMissing = plant.getDisplayId() == null
                || !(plugin.getServer().getEntity(plant.getDisplayId()) instanceof ItemDisplay);
            boolean interactionMissing = plant.getInteractionId() == null
                || !(plugin.getServer().getEntity(plant.getInteractionId()) instanceof Interaction);

            if (displayMissing || interactionMissing) {
                // Both entities are rebuilt even when only one is missing, so the pair always
                // shares one spawn.
                cleanupEntities(plant);
                spawnEntities(plant);
            }
        }

        // Removed after iteration to avoid modifying activePlants while iterating
        for (Location loc : dead) {
            TobaccoBlock plant = activePlants.get(loc);
            if (plant == null) continue;
            // Wheat is gone: drop a single seed of the plant's type.
            loc.getWorld().dropItemNaturally(
                loc.clone().add(0.5, 0.5, 0.5),
                plugin.getItemManager().createTobaccoSeeds(plant.getTobaccoType(), 1));
            cleanupEntities(plant);
            unregisterPlant(loc);
            plugin.getDatabaseManager().removeTobaccoPlant(loc);
        }
    }

    /** True if the chunk containing {@code loc} is loaded. */
    private boolean isLoaded(Location loc) {
        World world = loc.getWorld();
        // A location whose world is null counts as not loaded.
        return world != null && world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    // ── Planting ──

    /**
     * Plants tobacco on a farmland block. Returns false if soil is wrong type.
     * Seed consumption is the caller's responsibility.
     */
    public boolean plantTobacco(Block block, TobaccoType type) {
        // Only the block below is checked. The target block is overwritten with wheat whatever it
        // held.
        Block below = block.getRelative(0, -1, 0);
        if (!isValidSoil(below.getType())) return false;

        block.setType(CROP_MATERIAL);
        resetWheatAge(block);

        // New plants start at stage 0.
        TobaccoBlock plant = new TobaccoBlock(block.getLocation(), type, 0);
        Location norm = normalize(block.getLocation());
        registerPlant(norm, plant);
        spawnEntities(plant);

        // Saved after spawnEntities, so the plant already carries its display and interaction
        // UUIDs at save time.
        plugin.getDatabaseManager().saveTobaccoPlant(plant);
        return true;
    }

    // ── Growth ──

    public void onVanillaGrowTick(Block block) {
        Location norm = normalize(block.getLocation());
        TobaccoBlock plant = activePlants.get(norm);
        if (plant == null) return;

        // A fully grown plant only has its wheat age reset; its stage never goes past full growth.
        if (plant.isFullyGrown()) {
            resetWheatAge(block);
            return;
        }

        // Scale the chance of a stage-up per vanilla grow tick relative to VIRGINIA:
        // VIRGINIA always advances, slower types advance proportionally less often.
        double baseGrowthTime = plant.getTobaccoType().getBaseGrowthTicks();
        // The stage-up chance is VIRGINIA's base ticks divided by this type's base ticks, capped
        // at 1.0. For example, a type needing 2400 ticks against VIRGINIA's 1200 advances on about
        // half of the vanilla grow ticks. Types faster than VIRGINIA still never exceed one stage
        // per tick.
        if (random.nextDouble() >= Math.min(1.0, TobaccoType.VIRGINIA.getBaseGrowthTicks() / baseGrowthTime)) return;

        plant.setStage(plant.getStage() + 1);
        resetWheatAge(block);

        updateEntities(plant);

        block.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
            block.getLocation().add(0.5, 0.5, 0.5), 6, 0.3, 0.2, 0.3, 0.02);

        plugin.getDatabaseManager().saveTobaccoPlant(plant);

        plugin.getServer().getPluginManager().callEvent(
            new BrarevikTobaccoEvent(
                BrarevikTobaccoEvent.Action.GROWN,
                null, block.getLocation(),
                plugin.getItemManager().createTobaccoSeeds(plant.getTobaccoType(), 1)));
    }

    // ── Interaction queries ──

    public TobaccoBlock getPlantByInteraction(UUID interactionId) {
        Location loc = interactionToPlant.get(interactionId);
        if (loc == null) return null;
        return activePlants.get(loc);
    }

    public boolean isCropInteraction(Entity entity) {
        return entity instanceof Interaction
            && interactionToPlant.containsKey(entity.getUniqueId());
    }

    // ── Actions ──

    public boolean forceGrow(TobaccoBlock plant) {
        if (plant.isFullyGrown()) return false;
        // This skips the growth chance used by vanilla ticks and always advances exactly one
        // stage.
        plant.setStage(plant.getStage() + 1);
        updateEntities(plant);
        plugin.getDatabaseManager().saveTobaccoPlant(plant);
        return true;
    }

    public boolean bonemealPlant(TobaccoBlock plant) {
        if (!plugin.getConfigManager().isBoneMealEnabled()) return false;
        if (plant.isFullyGrown()) return false;
        // 8% chance that bone meal burns the plant
        if (random.nextDouble() < 0.08) {
            // A burn replaces the plant with a dead bush and removes it, and bone meal then
            // reports failure.
            burnPlant(plant);
            return false;
        }
        return forceGrow(plant);
    }

    public boolean applyFertilizer(TobaccoBlock plant) {
        if (plant.isFullyGrown()) return false;
        // 5% chance that fertilizer damages the plant instead of helping
        if (random.nextDouble() < 0.05) {
            damagePlant(plant);
            return false;
        }
        // Fertilizer adds a bonus but never changes the stage.
        plant.addFertilizerBonus(2);
        plugin.getDatabaseManager().saveTobaccoPlant(plant);
        return true;
    }

    public void removePlant(Location location) {
        Location norm = normalize(location);
        TobaccoBlock plant = unregisterPlant(norm);
        if (plant != null) {
            cleanupEntities(plant);
            plugin.getDatabaseManager().removeTobaccoPlant(norm);
            // The block is cleared only in a loaded chunk, and only if it is still wheat. That
            // leaves other blocks in place, such as the dead bush set by burnPlant.
            if (isLoaded(norm)) {
                Block block = norm.getBlock();
                if (block.getType() == CROP_MATERIAL) {
                    block.setType(Material.AIR);
                }
            }
        }
    }

    // ── Entity management ──

    private void spawnEntities(TobaccoBlock plant) {
        Location blockLoc = plant.getLocation();
        // In an unloaded chunk nothing is spawned and the stored UUIDs stay as they were. The
        // chunk-load handler or the watchdog spawns the entities later.
        if (!isLoaded(blockLoc)) return;

        int stage = plant.getStage();
        // Stages past 3 use the last scale and offset.
        int s = Math.min(stage, DISPLAY_SCALES.length - 1);

        float scale   = DISPLAY_SCALES[s];
        float yOffset = DISPLAY_Y_OFFSET[s];

        ItemStack model =
                plugin.getItemManager().createTobaccoCropItem(plant.getTobaccoType(), stage);

        Location displayLoc = blockLoc.clone().add(0.5, 0.0, 0.5);

        // The consumer runs before the entity is added to the world, so the entity never exists
        // untagged or unconfigured.
        ItemDisplay display = blockLoc.getWorld().spawn(displayLoc, ItemDisplay.class, d -> {
            d.setItemStack(model);
            // Non-persistent: the entity lifecycle is tracked via UUID, not via
            // chunk serialization. The PDC tag marks it for orphan cleanup.
            d.setPersistent(false);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            d.setTransformation(new Transformation(
                new Vector3f(0f, yOffset, 0f),
                new AxisAngle4f(0f, 0f, 0f, 1f),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f(0f, 0f, 0f, 1f)
            ));
            d.getPersistentDataContainer().set(
                    TOBACCO_DISPLAY_KEY, PersistentDataType.BYTE, (byte) 1);
        });
        plant.setDisplayId(display.getUniqueId());

        // Interaction entity — receives right-clicks on the plant
        float height = INTERACTION_HEIGHTS[Math.min(stage, INTERACTION_HEIGHTS.length - 1)];
        Interaction interaction = blockLoc.getWorld().spawn(displayLoc, Interaction.class, i -> {
            i.setInteractionWidth(INTERACTION_WIDTH);
            i.setInteractionHeight(height);
            i.setPersistent(false);
            i.setResponsive(true);
            i.getPersistentDataContainer().set(
                    TOBACCO_DISPLAY_KEY, PersistentDataType.BYTE, (byte) 1);
        });
        plant.setInteractionId(interaction.getUniqueId());
        Location norm = normalize(blockLoc);
        // The map value must be the normalized location so it matches activePlants keys.
        interactionToPlant.put(interaction.getUniqueId(), norm);
    }

    private void updateEntities(TobaccoBlock plant) {
        int stage = plant.getStage();
        int s = Math.min(stage, DISPLAY_SCALES.length - 1);

        // 1. Update ItemDisplay (crop model + scale + position)
        if (plant.getDisplayId() != null) {
            Entity displayEntity =
                plugin.getServer().getEntity(plant.getDisplayId());
            // A missing or wrong-type entity is skipped here; the watchdog respawns it.
            if (displayEntity instanceof ItemDisplay d) {
                ItemStack model =
                    plugin.getItemManager().createTobaccoCropItem(plant.getTobaccoType(), stage);
                d.setItemStack(model);
                float scale   = DISPLAY_SCALES[s];
                float yOffset = DISPLAY_Y_OFFSET[s];
                d.setTransformation(new Transformation(
                    new Vector3f(0f, yOffset, 0f),
                    new AxisAngle4f(0f, 0f, 0f, 1f),
                    new Vector3f(scale, scale, scale),
                    new AxisAngle4f(0f, 0f, 0f, 1f)
                ));
            }
        }

        // 2. Update Interaction height (must match new visual height)
        if (plant.getInteractionId() != null) {
            Entity interEntity =
                plugin.getServer().getEntity(plant.getInteractionId());
            if (interEntity instanceof Interaction i) {
                i.setInteractionHeight(INTERACTION_HEIGHTS[Math.min(stage, INTERACTION_HEIGHTS.length - 1)]);
                // Width is stage-independent but reset it anyway so nothing drifts
                i.setInteractionWidth(INTERACTION_WIDTH);
            }
        }
    }

    private void cleanupEntities(TobaccoBlock plant) {
        if (plant.getDisplayId() != null) {
            Entity e = plugin.getServer().getEntity(plant.getDisplayId());
            if (e != null) e.remove();
            plant.setDisplayId(null);
        }
        if (plant.getInteractionId() != null) {
            // The mapping and the stored UUIDs are dropped even when the entity no longer
            // resolves.
            interactionToPlant.remove(plant.getInteractionId());
            Entity e = plugin.getServer().getEntity(plant.getInteractionId());
            if (e != null) e.remove();
            plant.setInteractionId(null);
        }
    }

    // ── Wheat model driver ──

    private void resetWheatAge(Block block) {
        // Age is reset only on wheat; any other block is left untouched.
        if (block.getType() != CROP_MATERIAL) return; // safety: wrong block type gets left alone
        if (block.getBlockData() instanceof Ageable ageable) {
            ageable.setAge(0);
            block.setBlockData(ageable);
        }
    }

    // ── Fertilizer / Bone meal effects ──

    private void burnPlant(TobaccoBlock plant) {
        Block block = plant.getLocation().getBlock();
        block.getWorld().spawnParticle(Particle.LAVA,
                block.getLocation().add(0.5, 0.3, 0.5), 8, 0.2, 0.2, 0.2, 0.05);
        block.getWorld().spawnParticle(Particle.SMOKE,
                block.getLocation().add(0.5, 0.5, 0.5), 5, 0.3, 0.3, 0.3, 0.02);
        block.getWorld().playSound(block.getLocation(),
                Sound.BLOCK_FIRE_EXTINGUISH, 0.8f, 0.5f);
        // removePlant leaves the dead bush in place because the block is no longer wheat.
        block.setType(Material.DEAD_BUSH);
        removePlant(plant.getLocation());
    }

    /**
     * Only visual and sound effects; the plant's stage and data are unchanged.
     */
    private void damagePlant(TobaccoBlock plant) {
        Block block = plant.getLocation().getBlock();
        block.getWorld().spawnParticle(Particle.DUST,
                block.getLocation().add(0.5, 0.3, 0.5), 10,
                0.2, 0.2, 0.2, 0, new Particle.DustOptions(Color.fromRGB(100, 50, 50), 0.5f));
        block.getWorld().playSound(block.getLocation(),
                Sound.ENTITY_SLIME_ATTACK, 0.6f, 0.8f);
    }

    // ── Soil helpers ──

    public int getEliteBonus(Material soilType) {
        return SOIL_ELITE_BONUS.getOrDefault(soilType, 0);
    }

    /**
     * Only farmland is plantable. DIRT and GRASS_BLOCK appear in the bonus map but never pass this
     * check.
     */
    private boolean isValidSoil(Material mat) {
        return mat == Material.FARMLAND;
    }

    // ── Queries ──

    public boolean isTobaccoPlant(Location location) {
        return activePlants.containsKey(normalize(location));
    }

    public TobaccoBlock getPlantAt(Location location) {
        return activePlants.get(normalize(location));
    }

    public boolean isFullyGrown(TobaccoBlock plant) {
        return plant.isFullyGrown();
    }

    /** Normalizes a location to its world and block coordinates. */
    private Location normalize(Location loc) {
        // Drops fractional coordinates, yaw and pitch, so two positions in the same block compare
        // equal as map keys.
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /** Returns the backing map of active plants. */
    public Map<Location, TobaccoBlock> getActivePlants() {
        // This is the live map, not a copy. Changing it directly bypasses the chunk index and the
        // entity map.
        return activePlants;
    }
}

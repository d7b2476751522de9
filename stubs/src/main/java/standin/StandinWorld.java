// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Bat;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * An in-memory world: a map of blocks (everything else is air), biomes (PLAINS unless set), chunks
 * (all loaded until unloadChunk), entities, time, weather, a border, and lists of the particles and
 * sounds played in it.
 */
public class StandinWorld implements World {
    public static final int MIN_HEIGHT = -64, MAX_HEIGHT = 320;

    /** A sound played (in a world, or to one player). */
    public record PlayedSound(Sound sound) { }

    /** A particle spawn request: the particle and its data (null when none). */
    public record SpawnedParticle(Particle particle, Object data) { }

    private record Pos(int x, int y, int z) { }

    private static final Map<Class<?>, BiFunction<StandinWorld, Location, StandinEntity>> FACTORIES = new LinkedHashMap<>();
    static {
        FACTORIES.put(ItemDisplay.class, StandinItemDisplay::new);
        FACTORIES.put(BlockDisplay.class, StandinBlockDisplay::new);
        FACTORIES.put(Interaction.class, StandinInteraction::new);
        FACTORIES.put(Bat.class, StandinBat::new);
        FACTORIES.put(Villager.class, StandinVillager::new);
        FACTORIES.put(WanderingTrader.class, StandinWanderingTrader::new);
        FACTORIES.put(Cow.class, StandinCow::new);
        FACTORIES.put(Zombie.class, StandinZombie::new);
    }

    private final String name;
    private final UUID uid;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<Pos, Biome> biomes = new HashMap<>();
    private Biome defaultBiome = Biome.PLAINS;
    private final Map<Long, StandinChunk> chunks = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final Map<UUID, StandinEntity> entities = new LinkedHashMap<>();
    private final List<SpawnedParticle> particles = new CopyOnWriteArrayList<>();
    private final List<PlayedSound> sounds = new CopyOnWriteArrayList<>();
    private final StandinWorldBorder border = new StandinWorldBorder();
    private long fullTime;
    private boolean storm, thundering;
    private Location spawn;

    public StandinWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("StandinWorld:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0.5, 65, 0.5);
        border.setCenter(new Location(this, 0, 0, 0));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public String toString() { return "StandinWorld{" + name + "}"; }

    // ---------------------------------------------------------------- blocks and biomes

    public StandinBlock getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }

    @Override
    public StandinBlock getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** The stored data of a position (shared, not a copy); AIR data when nothing is there. */
    BlockData dataAt(int x, int y, int z) {
        BlockData d = blocks.get(new Pos(x, y, z));
        return d != null ? d : Material.AIR.createBlockData();
    }

    Material typeAt(int x, int y, int z) {
        BlockData d = blocks.get(new Pos(x, y, z));
        return d != null ? d.getMaterial() : Material.AIR;
    }

    /** Stores a copy of the data (air removes the entry). */
    void setDataAt(int x, int y, int z, BlockData data) {
        if (data == null || data.getMaterial().isAir()) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), data.clone());
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) {
            Material m = typeAt(x, y, z);
            if (m.isSolid() || m == Material.WATER || m == Material.LAVA) return y;
        }
        return MIN_HEIGHT - 1;
    }

    @Override public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }

    public Biome getBiome(int x, int y, int z) {
        Biome b = biomes.get(new Pos(x, y, z));
        return b != null ? b : defaultBiome;
    }

    public void setBiome(int x, int y, int z, Biome biome) { biomes.put(new Pos(x, y, z), biome); }

    /**
     * One crop tick: every Ageable block below its maximum age fires BlockGrowEvent with the next
     * age and takes it unless the event is cancelled.
     */
    public void growCrops() {
        List<Pos> crops = new ArrayList<>();
        blocks.forEach((p, d) -> {
            if (d instanceof Ageable a && a.getAge() < a.getMaximumAge()) crops.add(p);
        });
        for (Pos p : crops) {
            if (!(blocks.get(p) instanceof Ageable current) || current.getAge() >= current.getMaximumAge()) continue;
            Ageable next = (Ageable) current.clone();
            next.setAge(current.getAge() + 1);
            BlockGrowEvent event = new BlockGrowEvent(getBlockAt(p.x(), p.y(), p.z()), next);
            if (!fire(event)) setDataAt(p.x(), p.y(), p.z(), event.getNewData());
        }
    }

    // ---------------------------------------------------------------- saving

    /** Writes the blocks to dir/blocks.txt, one "x y z data" line each (the server saves its worlds when it stops). */
    void save(java.io.File dir) throws java.io.IOException {
        dir.mkdirs();
        List<String> lines = new ArrayList<>();
        blocks.forEach((p, d) -> lines.add(p.x() + " " + p.y() + " " + p.z() + " " + d.getAsString()));
        java.nio.file.Files.write(new java.io.File(dir, "blocks.txt").toPath(), lines, StandardCharsets.UTF_8);
    }

    /** Reads the blocks saved by save(dir), when there are any (the server loads its worlds when it starts). */
    void load(java.io.File dir) throws java.io.IOException {
        java.io.File file = new java.io.File(dir, "blocks.txt");
        if (!file.isFile()) return;
        for (String line : java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(" ", 4);
            String[] data = f[3].substring("minecraft:".length()).split("[\\[\\]=]");
            BlockData d = Material.valueOf(data[0].toUpperCase(java.util.Locale.ROOT)).createBlockData();
            if (d instanceof Ageable a && data.length > 2) a.setAge(Integer.parseInt(data[2]));
            if (d instanceof org.bukkit.block.data.Lightable l && data.length > 2) l.setLit(Boolean.parseBoolean(data[2]));
            blocks.put(new Pos(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2])), d);
        }
    }

    // ---------------------------------------------------------------- chunks

    private static long chunkKey(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    public StandinChunk getChunkAt(int x, int z) {
        // Returns the chunk without loading it, so an unloaded chunk stays unloaded, unlike
        // Bukkit, whose getChunkAt loads the chunk first.
        return chunks.computeIfAbsent(chunkKey(x, z), k -> new StandinChunk(this, x, z));
    }

    /**
     * A chunk counts as loaded until unloadChunk is called, even if it was never loaded, unlike
     * Bukkit, where a chunk that was never loaded reports false.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return !unloadedChunks.contains(chunkKey(x, z)); }

    /** Loads an unloaded chunk and fires ChunkLoadEvent (nothing happens when it is loaded). */
    public void loadChunk(int x, int z) {
        if (!unloadedChunks.remove(chunkKey(x, z))) return;
        // The event always says the chunk is not new, whereas the real server sets that flag when
        // it had to generate the chunk.
        fire(new ChunkLoadEvent(getChunkAt(x, z), false));
    }

    /**
     * Fires ChunkUnloadEvent, then unloads the chunk: its non-persistent entities are removed, the
     * others stay invalid until it loads again.
     */
    public boolean unloadChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) return true;
        StandinChunk chunk = getChunkAt(x, z);
        fire(new ChunkUnloadEvent(chunk));
        for (StandinEntity e : entitiesInChunk(x, z)) {
            if (!e.isPersistent() && !(e instanceof Player)) e.remove();
        }
        unloadedChunks.add(chunkKey(x, z));
        return true;
    }

    /** Entities positioned in the chunk, loaded or not (players included). */
    List<StandinEntity> entitiesInChunk(int cx, int cz) {
        List<StandinEntity> out = new ArrayList<>();
        for (StandinEntity e : snapshot()) {
            Location l = e.location;
            if ((l.getBlockX() >> 4) == cx && (l.getBlockZ() >> 4) == cz) out.add(e);
        }
        return out;
    }

    // ---------------------------------------------------------------- entities

    private synchronized List<StandinEntity> snapshot() {
        List<StandinEntity> list = new ArrayList<>(entities.values());
        list.removeIf(e -> e instanceof StandinPlayer p && !p.isOnline());
        return list;
    }

    synchronized void addEntity(StandinEntity e) { entities.put(e.getUniqueId(), e); }

    synchronized void removeEntity(StandinEntity e) { entities.remove(e.getUniqueId(), e); }

    /** Whether the entity counts as present: players always, others only in a loaded chunk. */
    boolean isPresent(StandinEntity e) {
        return e instanceof Player || isChunkLoaded(e.location.getBlockX() >> 4, e.location.getBlockZ() >> 4);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (StandinEntity e : snapshot()) if (e.isValid()) out.add(e);
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location p = ((StandinEntity) e).location;
            // Compares entity positions only, unlike Bukkit, which tests whether each entity's
            // bounding box overlaps the search box; an entity whose box reaches in while its
            // position lies outside is missed here.
            if (Math.abs(p.getX() - l.getX()) <= x && Math.abs(p.getY() - l.getY()) <= y
                    && Math.abs(p.getZ() - l.getZ()) <= z) out.add(e);
        }
        return out;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StandinEntity e : snapshot()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type) { return spawn(location, type, null); }

    /**
     * Creates the entity, runs the consumer on it, adds it to the world, then fires
     * CreatureSpawnEvent (living entities, reason CUSTOM) or EntitySpawnEvent; cancelled means removed.
     */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        BiFunction<StandinWorld, Location, StandinEntity> factory = FACTORIES.get(type);
        if (factory == null) {
            for (Map.Entry<Class<?>, BiFunction<StandinWorld, Location, StandinEntity>> en : FACTORIES.entrySet()) {
                if (en.getKey().isAssignableFrom(type)) { factory = en.getValue(); break; }
            }
        }
        if (factory == null) throw new IllegalArgumentException("Cannot spawn an entity of type " + type.getName());
        T entity = type.cast(factory.apply(this, location));
        if (function != null) function.accept(entity);
        return add(entity);
    }

    private <T extends Entity> T add(T entity) {
        StandinEntity e = (StandinEntity) entity;
        loadChunk(e.location.getBlockX() >> 4, e.location.getBlockZ() >> 4);
        addEntity(e);
        EntitySpawnEvent event = e instanceof LivingEntity living
                ? new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.CUSTOM) : new EntitySpawnEvent(e);
        if (fire(event)) e.remove();
        return entity;
    }

    public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        Location at = location.clone();
        at.setWorld(this);
        return add(new StandinItem(this, at, item));
    }

    /**
     * Drops at the exact location, unlike Bukkit, whose dropItemNaturally adds a small random
     * offset to the position.
     */
    @Override public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    // ---------------------------------------------------------------- time, weather, spawn, border

    /** One world tick: time moves on by one, non-player entities tick (potion effects). */
    public void tick() {
        fullTime++;
        for (StandinEntity e : snapshot()) if (!(e instanceof Player) && e.isValid()) e.tick();
    }

    @Override public long getTime() { return fullTime % 24000; }

    @Override public boolean hasStorm() { return storm; }
    /**
     * Sets the flag without firing WeatherChangeEvent, which Bukkit's setStorm fires and lets
     * listeners cancel; setThundering likewise fires no ThunderChangeEvent.
     */
    public void setStorm(boolean storm) { this.storm = storm; }
    @Override public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }

    // ---------------------------------------------------------------- sounds and particles

    /** Every sound played in this world (not those played to a single player). */
    public List<PlayedSound> sounds() { return sounds; }

    /** Every particle spawn in this world. */
    public List<SpawnedParticle> particles() { return particles; }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound is recorded; location, volume and pitch are ignored and no player hears
        // anything, unlike Bukkit, which plays it to nearby players.
        sounds.add(new PlayedSound(sound));
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, new Location(this, x, y, z), count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        spawnParticle(particle, new Location(this, x, y, z), count, offsetX, offsetY, offsetZ, extra, data);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        // Records just the particle and its data; location, count, offsets and extra are dropped
        // and nothing is sent to players, unlike Bukkit.
        particles.add(new SpawnedParticle(particle, data));
    }

    // ---------------------------------------------------------------- events

    /** Fires the event through the current server (if any); returns true when it ends up cancelled. */
    static boolean fire(Event event) {
        StandinServer server = StandinServer.get();
        if (server != null) server.getPluginManager().callEvent(event);
        return event instanceof org.bukkit.event.Cancellable c && c.isCancelled();
    }
}

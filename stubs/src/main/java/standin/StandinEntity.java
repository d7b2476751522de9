// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Base of the stand-in's entities: id, position and rotation, velocity, flags, a persistent data
 * container, and the messages sent to it (plain text).
 */
public abstract class StandinEntity implements Entity {
    protected final UUID uuid;
    protected StandinWorld world;
    /** Current position (owned; callers get copies). */
    protected Location location;
    protected Vector velocity = new Vector(0, 0, 0);
    private final StandinPersistentDataContainer data = new StandinPersistentDataContainer();
    protected final List<String> messages = new CopyOnWriteArrayList<>();
    protected boolean removed, dead, persistent = true, invisible, invulnerable, inWater;

    protected StandinEntity(StandinWorld world, Location location, UUID uuid) {
        this.uuid = uuid;
        this.world = world;
        this.location = location.clone();
        this.location.setWorld(world);
    }

    protected StandinEntity(StandinWorld world, Location location) { this(world, location, UUID.randomUUID()); }

    /** Called once per tick by the world (players: by the server). */
    public void tick() { }

    protected static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    // ---------------------------------------------------------------- CommandSender

    @Override public String getName() { return getClass().getSimpleName().replace("Standin", ""); }
    /**
     * Every entity keeps its messages here; on a real server only players and the console show
     * them, and other entities drop them.
     */
    @Override public void sendMessage(Component message) { messages.add(plain(message)); }
    /** Plain text of every chat message this entity received. */
    public List<String> messages() { return messages; }

    @Override
    public boolean hasPermission(String name) {
        StandinServer server = StandinServer.get();
        return server != null && server.hasDefaultPermission(name, false);
    }

    // ---------------------------------------------------------------- position

    @Override public UUID getUniqueId() { return uuid; }
    @Override public StandinWorld getWorld() { return world; }
    @Override public Location getLocation() { return location.clone(); }

    /** Moves the entity (to the location's world too, when it has one). */
    public boolean teleport(Location to) {
        if (removed) return false;
        StandinWorld target = to.getWorld() instanceof StandinWorld w ? w : world;
        if (target != world) {
            world.removeEntity(this);
            world = target;
            target.addEntity(this);
        }
        location = to.clone();
        location.setWorld(target);
        return true;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        // Yaw is stored as given, whereas Bukkit wraps it into -180 to 180 before storing it.
        location.setYaw(yaw);
        location.setPitch(Math.max(-90f, Math.min(90f, pitch)));
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }

    // ---------------------------------------------------------------- state

    @Override public boolean isDead() { return dead || removed; }
    @Override public boolean isValid() { return !removed && !dead && world.isPresent(this); }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    @Override public boolean isInWater() { return inWater; }
    /** Stand-in: whether the entity is in water. */
    public void setInWater(boolean inWater) { this.inWater = inWater; }
    @Override public boolean isInvisible() { return invisible; }
    @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    /**
     * Ignored; a real entity stops making sounds and reports itself silent.
     */
    @Override public void setSilent(boolean silent) { }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public String toString() {
        return getName() + "{" + uuid + " at " + location.getX() + "," + location.getY() + "," + location.getZ() + "}";
    }
}

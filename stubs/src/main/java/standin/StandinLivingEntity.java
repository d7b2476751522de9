// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * A mob: health capped by its MAX_HEALTH attribute, potion effects that count down each tick,
 * killer, AI and leash. Dies (EntityDeathEvent, then removed, drops dropped) when health reaches 0.
 */
public abstract class StandinLivingEntity extends StandinEntity implements LivingEntity {
    protected final Map<Attribute, StandinAttributeInstance> attributes = new LinkedHashMap<>();
    protected double health;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected Player killer;
    private Entity leashHolder;

    protected StandinLivingEntity(StandinWorld world, Location location, double maxHealth, java.util.UUID uuid) {
        super(world, location, uuid);
        attributes.put(Attribute.MAX_HEALTH, new StandinAttributeInstance(Attribute.MAX_HEALTH, maxHealth));
        this.health = maxHealth;
    }

    protected StandinLivingEntity(StandinWorld world, Location location, double maxHealth) {
        this(world, location, maxHealth, java.util.UUID.randomUUID());
    }

    // ---------------------------------------------------------------- health

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    protected double maxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }

    /** The health; lowered to the MAX_HEALTH value when that is now smaller (as the game does). */
    @Override
    public double getHealth() {
        double max = maxHealth();
        if (health > max) health = max;
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth())
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + " (got " + health + ")");
        this.health = health;
        if (health <= 0 && !dead) die();
    }

    @Override public void damage(double amount) { damage(amount, null); }

    /** Takes the damage (no event); a player source becomes the killer. */
    @Override
    public void damage(double amount, Entity source) {
        if (dead || removed || invulnerable || amount <= 0) return;
        if (source instanceof Player p) killer = p;
        // Health falls by exactly the amount given, with no armor, absorption, resistance or
        // post-hit invulnerability, which the game applies to damage.
        health = Math.max(0, getHealth() - amount);
        if (health <= 0) die();
    }

    @Override public Player getKiller() { return killer; }

    /** What the entity drops on death. */
    protected List<ItemStack> deathDrops() { return new ArrayList<>(); }

    /** Death: EntityDeathEvent (cancelled = stays alive with 1 health), then removed and drops dropped. */
    protected void die() {
        dead = true;
        health = 0;
        EntityDeathEvent event = new EntityDeathEvent(this, deathDrops());
        if (StandinWorld.fire(event)) {
            dead = false;
            health = 1;
            return;
        }
        effects.clear();
        dropAll(event.getDrops());
        remove();
    }

    protected void dropAll(List<ItemStack> drops) {
        for (ItemStack item : drops) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) world.dropItemNaturally(location, item);
        }
    }

    // ---------------------------------------------------------------- potion effects

    /** Adds the effect; an active one of the same type is replaced only by a stronger or longer one. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        if (old != null) {
            boolean stronger = effect.getAmplifier() > old.getAmplifier();
            boolean longer = effect.getAmplifier() == old.getAmplifier()
                    && !old.isInfinite() && (effect.isInfinite() || effect.getDuration() > old.getDuration());
            if (!stronger && !longer) return true;
        }
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    protected void clearPotionEffects() { effects.clear(); }

    /** Health is kept within MAX_HEALTH; potion effects count down one tick, those reaching 0 end. */
    @Override
    public void tick() {
        getHealth();
        effects.replaceAll((type, e) -> e.isInfinite() ? e : e.withDuration(e.getDuration() - 1));
        effects.values().removeIf(e -> !e.isInfinite() && e.getDuration() <= 0);
    }

    // ---------------------------------------------------------------- view

    /** Height of the eyes above the feet. */
    public abstract double getEyeHeight();

    @Override public Location getEyeLocation() { return location.clone().add(0, getEyeHeight(), 0); }

    /** Walks the eye direction in small steps; the first block that is not air or a fluid, or null. */
    @Override
    public Block getTargetBlockExact(int range) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        Location at = eye.clone();
        // A step of 0.05 blocks treats a non-air block as one full cube, and it can miss a thin
        // corner that lies between two steps; Bukkit's exact ray trace instead tests each block's
        // shape, so partial blocks such as slabs can give different results.
        for (double walked = 0; walked <= range; walked += 0.05) {
            Block b = world.getBlockAt(at);
            Material m = b.getType();
            if (!m.isAir() && m != Material.WATER && m != Material.LAVA) return b;
            at.add(step);
        }
        return null;
    }

    // ---------------------------------------------------------------- AI and leash

    @Override public void setAI(boolean ai) { }
    @Override public boolean isLeashed() { return leashHolder != null; }

    @Override
    public Entity getLeashHolder() {
        if (leashHolder == null) throw new IllegalStateException("Entity not leashed");
        return leashHolder;
    }

    @Override
    public boolean setLeashHolder(Entity holder) {
        if (dead || removed) return false;
        leashHolder = holder;
        return true;
    }
}

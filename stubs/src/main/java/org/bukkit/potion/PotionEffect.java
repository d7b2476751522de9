// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.potion;

import java.util.Objects;

/** An effect of a type for a duration (ticks; INFINITE_DURATION = -1) at an amplifier (0 = level I). Immutable. */
public class PotionEffect {
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }
    public PotionEffect withDuration(int duration) { return new PotionEffect(type, duration, amplifier, ambient, particles, icon); }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect p && type == p.type && duration == p.duration && amplifier == p.amplifier
                && ambient == p.ambient && particles == p.particles && icon == p.icon;
    }

    @Override public int hashCode() { return Objects.hash(type, duration, amplifier, ambient, particles, icon); }
    /**
     * Leaves out ambient, which Bukkit's toString marks by wrapping the duration and amplifier in
     * parentheses.
     */
    @Override public String toString() { return type.getName() + ":" + duration + "t-x" + amplifier; }
}

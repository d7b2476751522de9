// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.Locale;

/** Particle kinds the plug-in spawns. */
public enum Particle implements Keyed {
    ASH, BLOCK, CAMPFIRE_COSY_SMOKE, CRIT, DAMAGE_INDICATOR, DRIPPING_LAVA, DRIPPING_WATER, DUST, FALLING_DRIPSTONE_LAVA,
    FALLING_DRIPSTONE_WATER, FALLING_LAVA, FLAME, HAPPY_VILLAGER, LARGE_SMOKE, LAVA, SMOKE, SPLASH;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Data of a DUST particle: colour and size. */
    public static class DustOptions {
        private final Color color;
        /**
         * Paper's DustOptions also gives the size back through getSize(). This stub has no getter
         * for it.
         */
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        @Override public String toString() { return "DustOptions[" + color + ", " + size + "]"; }
    }
}

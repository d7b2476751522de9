// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment kind; constants only, found by key through Registry.ENCHANTMENT. */
public class Enchantment implements Keyed {
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
    }

    @Override public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    @Override public String toString() { return "Enchantment[" + key + "]"; }
}

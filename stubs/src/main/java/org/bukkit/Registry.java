// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;
import standin.StandinRegistry;

/** Keyed values looked up by key. */
public interface Registry<T extends Keyed> {
    Registry<PotionEffectType> EFFECT = new StandinRegistry<>(PotionEffectType.class);
    Registry<Enchantment> ENCHANTMENT = new StandinRegistry<>(Enchantment.class);

    /** The value with this key, or null. */
    T get(NamespacedKey key);
}

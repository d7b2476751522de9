// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Base potion kinds (what a brewed potion item is). */
public enum PotionType implements Keyed {
    ;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;

/** The biomes behind the Biome constants, one instance per key. */
public final class StandinBiome implements Biome {
    private static final Map<String, StandinBiome> BY_KEY = new LinkedHashMap<>();
    private final String key;

    private StandinBiome(String key) { this.key = key; }

    /** The biome with this key (lower case, no namespace), created on first use. */
    public static synchronized StandinBiome of(String key) {
        return BY_KEY.computeIfAbsent(key.toLowerCase(Locale.ROOT), StandinBiome::new);
    }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
    public String name() { return key.toUpperCase(Locale.ROOT); }
    @Override public String toString() { return name(); }
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/** A registry holding the public static constants of a type, by key. */
public final class StandinRegistry<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

    public StandinRegistry(Class<T> type) {
        for (Field f : type.getFields()) {
            int m = f.getModifiers();
            // Only the type's public static final constants are collected; Paper's registries come
            // from the server's game data.
            if (Modifier.isStatic(m) && Modifier.isFinal(m) && type.isAssignableFrom(f.getType())) {
                try {
                    T value = type.cast(f.get(null));
                    values.put(value.getKey(), value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override public T get(NamespacedKey key) { return key == null ? null : values.get(key); }
}

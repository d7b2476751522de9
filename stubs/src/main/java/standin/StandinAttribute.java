// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;

/** An Attribute constant: a name and a minecraft key. */
public final class StandinAttribute implements Attribute {
    private final String name;
    private final NamespacedKey key;

    public StandinAttribute(String name, String key) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return name; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.Locale;
import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

/** A key "namespace:key"; namespace [a-z0-9._-], key [a-z0-9._/-]. Equal to any adventure Key with the same parts. */
public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !valid(namespace, false)) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !valid(key, true)) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    /** The namespace is the plug-in's name in lower case. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** Parses "ns:key" or "key" (minecraft namespace); null when the text is not a valid key. */
    public static NamespacedKey fromString(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("Input string must not be empty or null");
        String[] parts = text.split(":", -1);
        if (parts.length > 2) return null;
        String ns = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT;
        String k = parts[parts.length - 1];
        return valid(ns, false) && valid(k, true) ? new NamespacedKey(ns, k) : null;
    }

    private static boolean valid(String s, boolean slash) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-' || (slash && c == '/');
            if (!ok) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ":" + key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key k && namespace.equals(k.namespace()) && key.equals(k.value());
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }
    @Override public String toString() { return asString(); }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

/** Something identified by a namespaced key. */
public interface Keyed extends net.kyori.adventure.key.Keyed {
    NamespacedKey getKey();

    @Override
    default net.kyori.adventure.key.Key key() { return getKey(); }
}

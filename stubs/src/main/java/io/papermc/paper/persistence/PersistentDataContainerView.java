// Stand-in for the Paper server API, written for this project (not Paper's code).
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

/** Read access to custom data stored under namespaced keys. */
public interface PersistentDataContainerView {
    /** The value stored under the key, or null when absent or stored with another primitive type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** Whether a value of this type's primitive type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataContainerView;
import org.bukkit.NamespacedKey;

/** Custom data stored under namespaced keys. */
public interface PersistentDataContainer extends PersistentDataContainerView {
    /** Stores the value (converted to its primitive form) under the key, replacing what was there. */
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    void remove(NamespacedKey key);
}

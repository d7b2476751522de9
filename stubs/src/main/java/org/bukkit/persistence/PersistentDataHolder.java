// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.persistence;

/** Something that carries a persistent data container. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}

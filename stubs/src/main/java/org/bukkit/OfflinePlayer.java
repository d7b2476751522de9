// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player known by UUID, online or not. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    /** The online player, or null. */
    Player getPlayer();
    /** The last known location (null when unknown). */
    Location getLocation();
}

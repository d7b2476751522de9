// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

public enum GameMode {
    /**
     * No ADVENTURE constant here, unlike Bukkit.
     */
    SURVIVAL, CREATIVE, SPECTATOR
}

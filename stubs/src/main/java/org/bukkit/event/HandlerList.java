// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event;

/**
 * Marker object each event class keeps for itself. The stand-in's plugin manager finds handlers by
 * reflection (see standin.StandinPluginManager), so this list holds nothing.
 */
public class HandlerList {
    public HandlerList() {
    }
}

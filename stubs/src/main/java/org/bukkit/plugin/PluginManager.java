// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Registers listeners and fires events. */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the registered handlers; throws IllegalStateException for a synchronous event fired off the main thread. */
    void callEvent(Event event) throws IllegalStateException;
}

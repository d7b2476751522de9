// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/** An event about one world. */
public abstract class WorldEvent extends Event {
    /**
     * Ignores world, unlike Paper, which keeps it for getWorld.
     */
    protected WorldEvent(World world) {
    }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player is about to log in (fired off the main thread on a real server). */
public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID uniqueId;

    /**
     * The name is ignored here, while Bukkit returns it from getName().
     */
    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        super(true);
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() { return uniqueId; }
    /** Nothing here refuses a login at this stage, so it stays ALLOWED. */
    public Result getLoginResult() { return Result.ALLOWED; }

    public enum Result { ALLOWED }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

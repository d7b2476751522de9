// Stand-in for the Paper server API, written for this project (not Paper's code).
package io.papermc.paper.event.connection;

import io.papermc.paper.connection.PlayerConnection;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A connection is checked before it may log in: allowed while there is no kick message. */
public class PlayerConnectionValidateLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final PlayerConnection connection;
    private Component kickMessage;

    public PlayerConnectionValidateLoginEvent(PlayerConnection connection, Component kickMessage) {
        this.connection = connection;
        this.kickMessage = kickMessage;
    }

    public PlayerConnection getConnection() { return connection; }
    public boolean isAllowed() { return kickMessage == null; }
    public Component getKickMessage() { return kickMessage; }
    /** Refuses the login with this message (null allows it). */
    public void kickMessage(Component message) { this.kickMessage = message; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

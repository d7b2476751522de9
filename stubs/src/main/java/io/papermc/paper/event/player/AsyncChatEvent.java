// Stand-in for the Paper server API, written for this project (not Paper's code).
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A chat message, fired off the main thread on a real server. */
public final class AsyncChatEvent extends AbstractChatEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(async, player, message);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

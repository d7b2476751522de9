// Stand-in for the Paper server API, written for this project (not Paper's code).
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A player sends a chat message; message() is what will be shown (handlers may replace it). */
public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
    private Component message;

    protected AbstractChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.message = message;
    }

    public final Component message() { return message; }
    public final void message(Component message) { this.message = message; }

    /**
     * Always false in this stub, unlike Paper, where a cancelled chat event reports true.
     */
    @Override public final boolean isCancelled() { return false; }
}

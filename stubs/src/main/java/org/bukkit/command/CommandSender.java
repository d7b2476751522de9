// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

/** Who runs a command: the console or a player. Implementations override sendMessage(Component). */
public interface CommandSender extends Audience, Permissible {
    String getName();
}

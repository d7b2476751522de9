// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.command;

/** Runs a command; returns false to have the usage shown. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml; runs the executor the plug-in sets. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Paper throws CommandException here and also tests the command's permission first. This
        // stub does neither.
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "': plugin " + owner.getName() + " is disabled");
        }
        if (executor == null) {
            // Paper would run the owning plug-in's onCommand instead.
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        if (completer != null && owner.isEnabled()) {
            result = completer.onTabComplete(sender, this, alias, args);
        }
        return result == null ? new ArrayList<>() : result;
    }
}

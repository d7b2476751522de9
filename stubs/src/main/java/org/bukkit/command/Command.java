// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command known to the server. */
public abstract class Command {
    private final String name;
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    /** Runs the command; returns false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last of args (empty list when none). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Always empty here. Paper's default instead suggests the names of online players the
        // sender can see that start with the last argument.
        return new ArrayList<>();
    }

    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}

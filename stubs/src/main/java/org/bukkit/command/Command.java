// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command known to the server. */
public abstract class Command {
    private final String name;
    private String description = "";
    private String usage = "";
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
    }

    /** Runs the command; returns false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last of args (empty list when none). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}

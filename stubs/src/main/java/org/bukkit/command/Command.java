/*
 * Stand-in for the Paper API: org.bukkit.command.Command, a server command with aliases and tab
 * completion, registered in the CommandMap.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;

    protected Command(String name) { this(name, "", "/" + name, List.of()); }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completions for the last argument; none unless a command says otherwise. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
}

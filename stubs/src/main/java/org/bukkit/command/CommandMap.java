/*
 * Stand-in for the Paper API: org.bukkit.command.CommandMap, the server's registered commands by
 * label ("name", "alias" and "prefix:name").
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CommandMap {
    private final Map<String, Command> known = new TreeMap<>();

    /** Registers the command under its name, its aliases and prefix:name; a later one replaces an earlier one. */
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT) + ":";
        for (String label : labels(command)) {
            known.put(label, command);
            known.put(prefix + label, command);
        }
        return true;
    }

    private static List<String> labels(Command command) {
        List<String> labels = new ArrayList<>(List.of(command.getName().toLowerCase(Locale.ROOT)));
        command.getAliases().forEach(a -> labels.add(a.toLowerCase(Locale.ROOT)));
        return labels;
    }

    public Command getCommand(String label) { return known.get(label.toLowerCase(Locale.ROOT)); }

    public Map<String, Command> getKnownCommands() { return known; }

    /** Runs "label args..." (without the slash); false when no such command is known. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Command command = getCommand(words[0]);
        if (command == null) return false;
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Completions of a partly typed line: labels for the first word, else the command's own. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        if (words.length == 1) {
            return known.keySet().stream().filter(l -> !l.contains(":") && l.startsWith(words[0].toLowerCase(Locale.ROOT))).toList();
        }
        Command command = getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}

/*
 * Stand-in for the Vystorm Core API: core.command(). A CommandSpec becomes a server command on the
 * command map: subcommands, arguments, permission, player-only, visibility, help and tab completion.
 */
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.lang.Lang;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Commands {
    private final Map<String, Registered> commands = new HashMap<>();

    public void register(Plugin plugin, Lang lang, CommandSpec spec) {
        Registered command = new Registered(plugin, lang, spec);
        commands.put(spec.name, command);
        Bukkit.getCommandMap().register(plugin.getName().toLowerCase(Locale.ROOT), command);
    }

    /** Puts every command on the command map again, with its current aliases. */
    public void refresh() {
        for (Registered command : commands.values())
            Bukkit.getCommandMap().register(command.plugin.getName().toLowerCase(Locale.ROOT), command);
    }

    /** Shows the help of each command the plug-in registered. */
    public void help(Plugin plugin, CommandSender sender) {
        for (Registered command : commands.values()) if (command.plugin == plugin) command.help(sender);
    }

    private static final class Registered extends Command {
        final Plugin plugin;
        final Lang lang;
        final CommandSpec spec;

        Registered(Plugin plugin, Lang lang, CommandSpec spec) {
            super(spec.name, "", "/" + spec.name, spec.aliases);
            this.plugin = plugin;
            this.lang = lang;
            this.spec = spec;
        }

        @Override public boolean execute(CommandSender sender, String label, String[] words) {
            if (!spec.permitted(sender)) {
                sender.sendMessage("You don't have permission to use this command.");
                return true;
            }
            if (words.length == 1 && words[0].equalsIgnoreCase("help") && !spec.subs.containsKey("help")) {
                help(sender);
                return true;
            }
            CommandSpec node = spec;
            String path = "/" + label;
            int i = 0;
            for (CommandSpec sub; i < words.length && (sub = node.subs.get(words[i].toLowerCase(Locale.ROOT))) != null
                    && sub.permitted(sender); i++) {
                node = sub;
                path += " " + sub.name;
            }
            Map<String, String> values = new HashMap<>();
            for (Arg<?> arg : node.args) {
                if (i >= words.length) {
                    if (!arg.optional) return usage(sender, node, path);
                } else if (arg.kind == Arg.Kind.GREEDY) {
                    values.put(arg.name, String.join(" ", List.of(words).subList(i, words.length)));
                    i = words.length;
                } else {
                    values.put(arg.name, words[i++]);
                }
            }
            if (i < words.length || node.run == null) return usage(sender, node, path);
            if (node.playerOnly && !(sender instanceof Player)) {
                sender.sendMessage("Only players can use this command.");
                return true;
            }
            node.run.accept(new CommandSpec.Context(sender, values));
            return true;
        }

        @Override public List<String> tabComplete(CommandSender sender, String alias, String[] words) {
            List<String> out = new ArrayList<>();
            if (!spec.open(sender) || words.length == 0) return out;
            CommandSpec node = spec;
            int i = 0;
            for (CommandSpec sub; i < words.length - 1 && (sub = sub(node, words[i], sender)) != null; i++) node = sub;
            String prefix = words[words.length - 1];
            int at = words.length - 1 - i;
            if (at == 0) {
                for (CommandSpec sub : node.subs.values()) if (sub.open(sender)) out.add(sub.name);
                if (node == spec) out.add("help");
            }
            Map<String, String> values = new HashMap<>();
            for (int a = 0; a < node.args.size(); a++) {
                Arg<?> arg = node.args.get(a);
                if (a < at && arg.kind != Arg.Kind.GREEDY) {
                    values.put(arg.name, words[i + a]);
                } else if (a == at || arg.kind == Arg.Kind.GREEDY) {
                    if (arg.kind == Arg.Kind.PLAYER)
                        for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
                    out.addAll(arg.suggests.apply(new CommandSpec.Context(sender, values), prefix));
                    break;
                }
            }
            out.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)));
            return out;
        }

        /** The visible subcommand of that name the sender may use, or null. */
        private static CommandSpec sub(CommandSpec node, String word, CommandSender sender) {
            CommandSpec sub = node.subs.get(word.toLowerCase(Locale.ROOT));
            return sub != null && sub.open(sender) ? sub : null;
        }

        private boolean usage(CommandSender sender, CommandSpec node, String path) {
            List<String> forms = new ArrayList<>();
            if (node.run != null) forms.add(form(path, node));
            for (CommandSpec sub : node.subs.values())
                if (sub.open(sender)) forms.add(form(path + " " + sub.name, sub));
            sender.sendMessage("Usage: " + String.join(" | ", forms));
            return true;
        }

        private static String form(String path, CommandSpec node) {
            StringBuilder text = new StringBuilder(path);
            for (Arg<?> arg : node.args) text.append(' ').append(arg.usage());
            if (!node.subs.isEmpty() && node.run == null) text.append(" <subcommand>");
            return text.toString();
        }

        void help(CommandSender sender) {
            sender.sendMessage("/" + spec.name + " help:");
            for (CommandSpec sub : spec.subs.values()) {
                if (!sub.open(sender)) continue;
                sender.sendMessage(form("/" + spec.name + " " + sub.name, sub) + " - "
                        + lang.plain(sender, "commands." + spec.name + ".sub." + sub.name + ".description"));
            }
        }
    }
}

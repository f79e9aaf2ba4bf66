/*
 * Stand-in for the Vystorm Core API: core.admin(), the admin menu's modules and the update checks
 * that plug-ins ask for (recorded only; this server has no network).
 */
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import standin.core.Refs;

public final class Admin {
    public interface Updates { void spigot(Plugin plugin, int resource); }

    private final Plugin core;
    private final Map<String, List<AdminModule>> modules = new LinkedHashMap<>();
    private final Map<String, String> checks = new LinkedHashMap<>();

    public Admin(Plugin core) { this.core = core; }

    public void register(Plugin plugin, AdminModule module) {
        List<AdminModule> own = modules.computeIfAbsent(plugin.getName(), k -> new ArrayList<>());
        own.removeIf(m -> m.id().equals(module.id()));
        own.add(module);
    }

    public void unregister(Plugin plugin) { modules.remove(plugin.getName()); }

    public Updates updates() {
        return (plugin, resource) -> {
            checks.put(plugin.getName(), "Spigot resource " + resource);
            core.getLogger().info("Update check for " + plugin.getName() + " recorded (Spigot resource "
                    + resource + "); not contacted, this server has no network.");
        };
    }

    /** The modules with their actions and the recorded update checks, for the viewer. */
    public List<String> list(CommandSender viewer) {
        List<String> lines = new ArrayList<>();
        modules.forEach((plugin, own) -> own.forEach(m -> {
            lines.add(m.id() + " (" + m.name() + ", " + plugin + ") opens /" + m.open() + ", needs " + m.permission());
            for (AdminAction a : m.actions())
                lines.add("  " + a.id() + ": /" + m.command() + " " + a.command()
                        + (a.needsArgument() ? " " + a.argument() + " (e.g. " + a.example() + ")" : "")
                        + " - " + Refs.resolve(a.label(), viewer));
        }));
        checks.forEach((plugin, check) -> lines.add("update check: " + plugin + " " + check));
        return lines;
    }

    /** Runs the module's action as the sender; the problem, or null once it ran. */
    public String run(CommandSender sender, String module, String action, String argument) {
        for (List<AdminModule> own : modules.values())
            for (AdminModule m : own)
                for (AdminAction a : m.id().equals(module) ? m.actions() : List.<AdminAction>of()) {
                    if (!a.id().equals(action)) continue;
                    if (!sender.hasPermission(m.permission()) || !sender.hasPermission(a.permission()))
                        return "no permission";
                    if (a.needsArgument() && argument == null) return action + " needs " + a.argument() + ", e.g. " + a.example();
                    Bukkit.dispatchCommand(sender, m.command() + " " + a.command() + (argument == null ? "" : " " + argument));
                    return null;
                }
        return "no action " + action + " in module " + module;
    }
}

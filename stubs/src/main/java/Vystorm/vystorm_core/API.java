/*
 * Stand-in for the Vystorm Core API: the service object that Core hands to plug-ins once it is
 * enabled. It holds Core's state for the running server (inbox notes, news posts, registries).
 */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.admin.Admin;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiInteface;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.Commands;
import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.Dialogs;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import standin.core.ui.CoreUi;

public final class API {
    public interface Langs { Lang register(Plugin plugin); }
    public record Data(AtomicFilesInterface files) {}
    public interface Tasks { Task of(Plugin plugin, String name); }
    public interface Task { BukkitTask timer(long delay, long period, Runnable task); }
    public record Priority(EventStages stages) {}
    public interface ServerCompat { Material material(String name, Material fallback); }
    public record Compat(PlatformCompatInterface platform, InventoryCompatInterface inventory, ServerCompat server) {}
    public record Settings(ConfigEditorInterface config) {}
    public record Area(AreaFlag.Registry flags) {}
    public interface Inbox { void send(Plugin plugin, UUID player, String key, Object... args); }
    public interface News { void post(Plugin plugin, String title, String text); }
    public record Message(Inbox inbox, News news) {}
    /** An inbox note: the sending plug-in's lang key and arguments, read in the reader's language. */
    public record Note(Plugin plugin, String key, Object[] args) {}
    public record Post(Plugin plugin, String title, String text) {}

    public final Map<UUID, List<Note>> notes = new ConcurrentHashMap<>();
    public final List<Post> news = new CopyOnWriteArrayList<>();
    private final Commands commands = new Commands();
    private final Data data = new Data(new AtomicFilesInterface());
    private final Priority priority = new Priority(new EventStages());
    private final Compat compat = new Compat(new PlatformCompatInterface(), new InventoryCompatInterface(),
            (name, fallback) -> {
                Material m = name == null ? null : Material.matchMaterial(name);
                return m == null ? fallback : m;
            });
    private final Settings settings = new Settings(new ConfigEditorInterface());
    private final PlaceholderInterface placeholders = new PlaceholderInterface();
    private final Area area = new Area(new AreaFlag.Registry());
    private final Admin admin;

    public API(Plugin core) { admin = new Admin(core); }

    public Langs lang() { return Lang::of; }
    public Commands command() { return commands; }
    public Data data() { return data; }
    public Priority priority() { return priority; }
    public Compat compat() { return compat; }
    public Settings settings() { return settings; }
    public PlaceholderInterface placeholders() { return placeholders; }
    public Area area() { return area; }
    public Admin admin() { return admin; }
    public Dialogs dialogs() { return CoreUi.dialogs(); }
    public GuiInteface gui() { return CoreUi.gui(); }

    /** Timers on the server scheduler; a failing run is logged under the task's name. */
    public Tasks tasks() {
        return (plugin, name) -> (delay, period, task) -> Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Task " + name + " failed", e);
            }
        }, delay, period);
    }

    public Message message() {
        return new Message((plugin, player, key, args) -> notes.computeIfAbsent(player, k -> new CopyOnWriteArrayList<>())
                .add(new Note(plugin, key, args.clone())),
                (plugin, title, text) -> news.add(new Post(plugin, title, text)));
    }

    /** A "tutorial" entry in the main menu that shows the plug-in's command help. */
    public void registerTutorial(Plugin plugin) {
        CoreUi.gui().registerMenu(plugin, "tutorial", "Tutorial: " + plugin.getName(), Material.BOOK,
                p -> true, p -> commands.help(plugin, p), MenuCategory.COMMUNITY.group());
    }
}

/*
 * Stand-in server: the plugin manager. Loads the Core stand-in (built in) and each plug-in jar or
 * class directory through its plugin.yml, in depend order; enables them in that order and disables
 * them in reverse; passes events to the @EventHandler methods and executors registered for them.
 */
package standin.paper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Log;

public final class PaperPlugins implements PluginManager {
    /** What a JavaPlugin being constructed gets from its loader. */
    public record Loading(PluginDescriptionFile description, File dataFolder, ClassLoader loader) {}

    private record Handler(Class<?> type, Listener listener, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    private static Loading loading;
    private final PaperServer server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissions = new HashMap<>();

    PaperPlugins(PaperServer server) { this.server = server; }

    public static Loading loading() { return loading; }

    /** Loads Core first, then the given jars or class directories whose dependencies are present. */
    void load(List<Path> paths) {
        Map<String, Loading> found = new LinkedHashMap<>();
        ClassLoader own = getClass().getClassLoader();
        found.put("VystormCore", new Loading(new PluginDescriptionFile("VystormCore",
                System.getProperty("standin.core.version", "1.0.0"), "standin.core.CorePlugin"), null, own));
        for (Path path : paths) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, own);
                URL yml = loader.findResource("plugin.yml");
                if (yml == null) throw new IllegalArgumentException("no plugin.yml");
                try (InputStream in = yml.openStream()) {
                    PluginDescriptionFile d = new PluginDescriptionFile(in);
                    found.put(d.getName(), new Loading(d, null, loader));
                }
            } catch (Exception e) {
                Log.line("[SEVERE] Could not load '" + path + "': " + e);
            }
        }
        for (boolean progress = true; progress; ) {
            progress = false;
            for (var it = found.values().iterator(); it.hasNext(); ) {
                Loading next = it.next();
                // Only depend sets the order; softdepend and loadbefore are not read, unlike
                // Bukkit, which also orders plugins by them.
                if (next.description().getDepend().stream().allMatch(d -> getPlugin(d) != null)) {
                    instantiate(next);
                    it.remove();
                    progress = true;
                }
            }
        }
        for (Loading left : found.values()) {
            Log.line("[SEVERE] Could not load '" + left.description().getName() + "': missing dependency "
                    + left.description().getDepend().stream().filter(d -> getPlugin(d) == null).toList());
        }
    }

    private void instantiate(Loading l) {
        PluginDescriptionFile d = l.description();
        loading = new Loading(d, server.dir.resolve("plugins").resolve(d.getName()).toFile(), l.loader());
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(d.getMain(), true, l.loader()).getDeclaredConstructor().newInstance();
            plugin.getLogger().info("Loading server plugin " + d.getName() + " v" + d.getVersion());
            // onLoad is never called, while Bukkit calls it on each plugin once it is loaded,
            // before any is enabled.
            plugins.add(plugin);
            permissions.putAll(d.getPermissionDefaults());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.line("[SEVERE] Could not load '" + d.getName() + "': " + e);
        } finally {
            loading = null;
        }
    }

    void enableAll() {
        for (JavaPlugin p : plugins) {
            p.getLogger().info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
            try {
                p.setEnabled(true);
            } catch (Throwable e) {
                p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName(), e);
                e.printStackTrace();
                disablePlugin(p);
            }
        }
    }

    /** Disables every plug-in in reverse order and forgets them. */
    void disableAll() {
        for (JavaPlugin p : plugins.reversed()) disablePlugin(p);
        plugins.clear();
        permissions.clear();
    }

    /** The default of a permission node from the plugin.yml files, or null. */
    String permissionDefault(String node) { return permissions.get(node); }

    @Override public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Registers every @EventHandler method of the listener's class and its superclasses. */
    @Override public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                // Every handler is registered at NORMAL; the priority set in @EventHandler is
                // dropped.
                registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, EventPriority.NORMAL, (l, e) -> {
                    try {
                        m.invoke(l, e);
                    } catch (InvocationTargetException x) {
                        throw x.getCause() instanceof RuntimeException r ? r : new RuntimeException(x.getCause());
                    } catch (IllegalAccessException x) {
                        throw new IllegalStateException(x);
                    }
                }, plugin, h.ignoreCancelled());
            }
        }
    }

    @Override public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                                        EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        // The priority is not stored, so handlers run in registration order rather than from
        // LOWEST to MONITOR as in Bukkit.
        handlers.add(new Handler(type, listener, executor, plugin, ignoreCancelled));
    }

    /** Passes the event to each matching handler in the order registered; a failing handler is logged. */
    @Override public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type().isInstance(event) || h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor().execute(h.listener(), event);
            } catch (Throwable e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e);
                e.printStackTrace();
            }
        }
    }
}

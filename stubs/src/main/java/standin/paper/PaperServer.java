/*
 * Stand-in server: the server behind org.bukkit.Bukkit. Holds the worlds, players, maps, recipes,
 * commands, plug-ins and scheduler; the names of players who have played persist in
 * <dir>/players.properties (map ids: standin.paper.items.Maps).
 */
package standin.paper;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.map.MapView;
import org.bukkit.profile.PlayerProfile;
import standin.Log;
import standin.paper.items.PaperInventory;
import standin.paper.items.Maps;
import standin.paper.items.PaperProfile;

public final class PaperServer implements Server {
    final Path dir;
    private final Path stateFile;
    private final Properties state = new Properties();
    final PaperPlugins plugins = new PaperPlugins(this);
    private final PaperScheduler scheduler = new PaperScheduler();
    private final CommandMap commands = new CommandMap();
    private final List<World> worlds = List.of(new PaperWorld("world", World.Environment.NORMAL));
    final List<PaperPlayer> online = new CopyOnWriteArrayList<>();
    /** Players who joined in this run, kept with their inventory and data while offline. */
    final Map<UUID, PaperPlayer> seen = new ConcurrentHashMap<>();
    final Map<NamespacedKey, Recipe> recipes = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { Log.line("[console] " + message); }
        @Override public void sendMessage(Component message) { sendMessage(Log.plain(message)); }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public boolean isOp() { return true; }
    };

    /** Starts a server over dir and makes it the one behind Bukkit. */
    public PaperServer(Path dir) throws IOException {
        this.dir = dir;
        this.stateFile = dir.resolve("players.properties");
        Files.createDirectories(dir);
        if (Files.exists(stateFile)) {
            try (Reader in = Files.newBufferedReader(stateFile)) { state.load(in); }
        }
        Maps.open(dir);
        Bukkit.setServer(this);
    }

    private synchronized void saveState() {
        try (Writer out = Files.newBufferedWriter(stateFile)) {
            state.store(out, "stand-in server: players who have played, by id");
        } catch (IOException e) {
            Log.line("[SEVERE] Could not save " + stateFile + ": " + e);
        }
    }

    /** The offline-mode id of a player name, as a server without online mode gives it. */
    public static UUID idOf(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }

    /** The name a player last joined with, or null for one who never played. */
    String playedName(UUID id) { return state.getProperty("player." + id); }

    /** A player joins (at spawn the first time in this run); fresh forgets an earlier visit. */
    public PaperPlayer join(String name, boolean op, boolean fresh) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        UUID id = idOf(name);
        if (fresh) seen.remove(id);
        PaperPlayer player = seen.computeIfAbsent(id, k -> new PaperPlayer(this, name, new Location(worlds.getFirst(), 0.5, 64, 0.5)));
        player.joined(op, !fresh && playedName(id) != null);
        online.add(player);
        if (!name.equals(playedName(id))) {
            state.setProperty("player." + id, name);
            saveState();
        }
        Log.line("[INFO] " + name + " joined the game");
        plugins.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(PaperPlayer player) {
        plugins.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player);
        Log.line("[INFO] " + player.getName() + " left the game");
    }

    /** Loads and enables Core and the plug-ins. */
    public void start(List<Path> paths) {
        plugins.load(paths);
        plugins.enableAll();
    }

    /** Disables the plug-ins; commands, recipes and loaded maps go, as when a server stops. */
    public void stop() {
        plugins.disableAll();
        commands.getKnownCommands().clear();
        recipes.clear();
        try {
            Maps.open(dir);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** One server tick: the world clocks and the scheduler. */
    public void tick() {
        for (World w : worlds) ((PaperWorld) w).tick();
        scheduler.tick();
    }

    @Override public String getMinecraftVersion() { return "1.21.4"; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player on = getPlayer(id);
        return on != null ? on : new Offline(id);
    }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player on = getPlayerExact(name);
        if (on != null) return on;
        return state.stringPropertyNames().stream().filter(k -> name.equalsIgnoreCase(state.getProperty(k)))
                .map(k -> (OfflinePlayer) new Offline(UUID.fromString(k.substring(7)))).findFirst().orElse(null);
    }

    /** A player by id who is not online. */
    private final class Offline implements OfflinePlayer {
        private final UUID id;

        Offline(UUID id) { this.id = id; }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return playedName(id); }
        @Override public boolean isOnline() { return getPlayer() != null; }
        @Override public boolean hasPlayedBefore() { return playedName(id) != null; }
        @Override public Player getPlayer() { return PaperServer.this.getPlayer(id); }
        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    /**
     * Names match case-sensitively here; CraftServer looks worlds up by their lower-cased name, so
     * "World" and "world" find the same one there but not here.
     */
    @Override public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    @Override public World getWorld(UUID id) {
        return worlds.stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null);
    }

    /**
     * One fixed "world" list is returned as is and cannot be modified, whereas CraftServer returns
     * a new ArrayList of the loaded worlds on each call.
     */
    @Override public List<World> getWorlds() { return worlds; }

    @Override public MapView getMap(int id) { return Maps.get(id); }
    @Override public MapView createMap(World world) { return Maps.create(world); }

    @Override public boolean addRecipe(Recipe recipe) {
        return recipes.putIfAbsent(((org.bukkit.Keyed) recipe).getKey(), recipe) == null;
    }

    @Override public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    @Override public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new PaperInventory(holder, size, title);
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    /** Runs a command line (without the slash); an unknown command is answered as on Paper. */
    @Override public boolean dispatchCommand(CommandSender sender, String line) {
        try {
            if (commands.dispatch(sender, line)) return true;
        } catch (RuntimeException e) {
            Log.line("[SEVERE] Unhandled exception executing command '" + line + "': " + e);
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override public CommandMap getCommandMap() { return commands; }
    /**
     * The profile here gets the offline-mode id of the name, whereas Bukkit's
     * createPlayerProfile(String) leaves the id null.
     */
    @Override public PlayerProfile createPlayerProfile(String name) { return new PaperProfile(idOf(name), name); }
    @Override public PaperPlugins getPluginManager() { return plugins; }
    @Override public PaperScheduler getScheduler() { return scheduler; }
}

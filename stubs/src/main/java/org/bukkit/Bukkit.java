/*
 * Stand-in for the Paper API: org.bukkit.Bukkit, the static front of the running server. The
 * server can be replaced, so one process can boot several servers one after another.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * Unlike Bukkit, whose setServer throws once a server is set, this replaces the current server
     * at any time and also accepts null.
     */
    public static void setServer(Server next) { server = next; }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static MapView getMap(int id) { return server.getMap(id); }
    public static MapView createMap(World world) { return server.createMap(world); }
    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return server.createInventory(holder, size, title); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static CommandMap getCommandMap() { return server.getCommandMap(); }
    public static PlayerProfile createPlayerProfile(String name) { return server.createPlayerProfile(name); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
}

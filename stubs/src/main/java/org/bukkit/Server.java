/*
 * Stand-in for the Paper API: org.bukkit.Server, the running server (standin.paper.PaperServer).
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

/**
 * Paper's Server also extends PluginMessageRecipient and Adventure's ForwardingAudience; this stub
 * extends neither, so it cannot be messaged as one audience.
 */
public interface Server {
    String getMinecraftVersion();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    World getWorld(String name);
    World getWorld(UUID id);
    List<World> getWorlds();
    MapView getMap(int id);
    MapView createMap(World world);
    boolean addRecipe(Recipe recipe);
    boolean removeRecipe(NamespacedKey key);
    Inventory createInventory(InventoryHolder holder, int size, Component title);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String line);
    CommandMap getCommandMap();
    PlayerProfile createPlayerProfile(String name);
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
}

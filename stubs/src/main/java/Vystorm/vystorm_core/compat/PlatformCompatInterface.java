/*
 * Stand-in for the Vystorm Core API: core.compat().platform(), the server calls that differ
 * between server versions, here passed to the Paper API.
 */
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.profile.PlayerProfile;

public final class PlatformCompatInterface {
    public void sendActionBar(Player player, Component text) { player.sendActionBar(text); }
    public List<Component> lore(ItemMeta meta) { return meta.lore(); }
    public void lore(ItemMeta meta, List<Component> lines) { meta.lore(lines); }
    public List<Component> lore(ItemStack item) { return item.hasItemMeta() ? item.getItemMeta().lore() : null; }
    public void lore(ItemStack item, List<Component> lines) { item.editMeta(meta -> meta.lore(lines)); }
    public void editMeta(ItemStack item, Consumer<ItemMeta> edit) { item.editMeta(edit); }
    public void displayName(ItemMeta meta, Component name) { meta.displayName(name); }
    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return Bukkit.createInventory(holder, size, title); }
    public OfflinePlayer getOfflinePlayerIfCached(String name) { return Bukkit.getOfflinePlayerIfCached(name); }
    public PlayerProfile getPlayerProfile(Player player) { return player.getPlayerProfile(); }
}

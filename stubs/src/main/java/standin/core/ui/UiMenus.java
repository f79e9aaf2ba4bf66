/*
 * Stand-in server: the Core stand-in's main menu and player menu. Main menu entries are kept by
 * plug-in and id in registration order; a player sees those whose check passes, with labels in the
 * player's language. Player menu entries show for a viewer and a target, lower priority first.
 */
package standin.core.ui;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiInteface;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.picker.Pickers;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import standin.Log;

final class UiMenus implements GuiInteface, PlayerMenuInterface {
    /** Entries on one page of a directory: five chest rows. */
    private static final int PAGE = 45;

    private record Entry(String id, Function<Player, String> label, Material icon, Predicate<Player> visible,
                         Consumer<Player> open, String group, Function<Player, String> description) {}

    private final Map<String, Entry> menu = new LinkedHashMap<>();
    private final Map<String, PlayerMenuEntry> playerMenu = new LinkedHashMap<>();
    private final Pickers pickers = new UiPickers();
    private final Panels panels = new UiPanels(null);

    @Override
    public void registerMenu(Plugin plugin, String id, String label, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group) {
        registerMenu(plugin, id, label, icon, visible, open, group, (String) null);
    }

    @Override
    public void registerMenu(Plugin plugin, String id, String label, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group, String description) {
        registerMenu(plugin, id, p -> CoreUi.text(label, p), icon, visible, open, group, p -> CoreUi.text(description, p));
    }

    @Override
    public void registerMenu(Plugin plugin, String id, Function<Player, String> label, Material icon,
                             Predicate<Player> visible, Consumer<Player> open, String group,
                             Function<Player, String> description) {
        menu.put(plugin.getName() + ":" + id, new Entry(id, label, icon, visible, open, group, description));
    }

    @Override
    public void unregisterMenu(Plugin plugin, String id) { menu.remove(plugin.getName() + ":" + id); }

    @Override
    public void openDirectory(Player player, int page, String group) { show(player, page, group); }

    @Override
    public Hub hub() { return (player, group) -> show(player, 0, group); }

    @Override
    public PlayerMenuInterface playerMenu() { return this; }

    @Override
    public Pickers pickers() { return pickers; }

    @Override
    public Panels panels() { return panels; }

    @Override
    public void register(Plugin plugin, PlayerMenuEntry entry) { playerMenu.put(plugin.getName() + ":" + entry.id(), entry); }

    private List<Entry> entries(Player player, String group) {
        return menu.values().stream().filter(e -> (group == null || group.equals(e.group)) && e.visible.test(player)).toList();
    }

    private void show(Player player, int page, String group) {
        String at = "[menu " + player.getName() + "] ";
        List<Entry> entries = entries(player, group);
        int pages = Math.max(1, (entries.size() + PAGE - 1) / PAGE), shown = Math.clamp(page, 0, pages - 1);
        Log.line(at + (group == null ? "main menu" : group) + ", page " + (shown + 1) + "/" + pages + (entries.isEmpty() ? ": empty" : ""));
        for (Entry e : entries.subList(shown * PAGE, Math.min(entries.size(), (shown + 1) * PAGE))) {
            String description = e.description == null ? "" : e.description.apply(player);
            Log.line(at + e.id + " (" + e.icon.name().toLowerCase(Locale.ROOT) + "): " + e.label.apply(player)
                    + (description.isEmpty() ? "" : " · " + description));
        }
    }

    private List<PlayerMenuEntry> playerEntries(Player viewer, Player target) {
        return playerMenu.values().stream().filter(e -> e.visibleWhen().test(viewer, target))
                .sorted(Comparator.comparingInt(PlayerMenuEntry::priority)).toList();
    }

    /** menu NAME [open ID] and playermenu NAME TARGET [click ID]. */
    void console(Player player, String[] words) {
        String at = "[" + words[0] + " " + player.getName() + "] ";
        if (words[0].equals("menu")) {
            if (words.length == 2) { show(player, 0, null); return; }
            Entry entry = words.length < 4 || !words[2].equals("open") ? null
                    : entries(player, null).stream().filter(e -> e.id.equals(words[3])).findFirst().orElse(null);
            if (entry == null) Log.line(at + "usage: menu " + player.getName() + " [open ID] (ID: a visible entry)");
            else entry.open.accept(player);
            return;
        }
        Player target = words.length < 3 ? null : Bukkit.getPlayerExact(words[2]);
        if (target == null) { Log.line("[console] " + (words.length < 3 ? "Usage: playermenu PLAYER TARGET [click ID]" : "No player " + words[2])); return; }
        List<PlayerMenuEntry> entries = playerEntries(player, target);
        if (words.length == 3) {
            Log.line(at + target.getName() + (entries.isEmpty() ? ": no entries" : ":"));
            for (PlayerMenuEntry e : entries) Log.line(at + e.id() + ": " + icon(e.icon() == null ? null : e.icon().apply(player, target)));
            return;
        }
        PlayerMenuEntry entry = words.length < 5 || !words[3].equals("click") ? null
                : entries.stream().filter(e -> e.id().equals(words[4])).findFirst().orElse(null);
        if (entry == null) { Log.line(at + "usage: playermenu " + player.getName() + " TARGET [click ID] (ID: a visible entry)"); return; }
        Log.line(at + entry.id() + ": " + entry.onClick().click(player, target, ClickType.LEFT));
    }

    /** An icon as text: its material, name and lore. */
    private static String icon(ItemStack item) {
        if (item == null) return "no icon";
        ItemMeta meta = item.getItemMeta();
        String text = item.getType().name().toLowerCase(Locale.ROOT);
        if (meta == null) return text;
        if (meta.displayName() != null) text += " " + CoreUi.plain(meta.displayName());
        if (meta.lore() != null) text += meta.lore().stream().map(CoreUi::plain).collect(Collectors.joining(" / ", " [", "]"));
        return text;
    }
}

/*
 * Stand-in server: the Core stand-in's dialogs, main menu, player menu, pickers and panels, and the
 * console words that show and answer them: dialog, panel, menu, playermenu and picker.
 */
package standin.core.ui;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiInteface;
import Vystorm.vystorm_core.compat.dialog.Dialogs;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import standin.Console;
import standin.Log;
import standin.core.Refs;

public final class CoreUi {
    private static final UiDialogs DIALOGS = new UiDialogs();
    private static final UiMenus GUI = new UiMenus();
    private static final Set<UUID> noPanels = new HashSet<>();
    private static boolean enabled;

    private CoreUi() {}

    public static Dialogs dialogs() { return DIALOGS; }

    public static GuiInteface gui() { return GUI; }

    /** Forgets the panel support marks and adds the console words, once; Core calls it when it is enabled. */
    public static void enable() {
        noPanels.clear();
        if (enabled) return;
        enabled = true;
        Console.add((words, line) -> {
            if (words.length == 0 || !List.of("dialog", "panel", "menu", "playermenu", "picker").contains(words[0])) return false;
            Player player = words.length < 2 ? null : Bukkit.getPlayerExact(words[1]);
            if (player == null) Log.line("[console] " + (words.length < 2 ? "Usage: " + words[0] + " PLAYER ..." : "No player " + words[1]));
            else try {
                switch (words[0]) {
                    case "dialog" -> DIALOGS.console(player, words, line);
                    case "panel" -> UiPanels.console(player, words, line);
                    case "picker" -> UiPickers.console(player, words);
                    default -> GUI.console(player, words);
                }
            } catch (RuntimeException e) {
                Log.line("[SEVERE VystormCore] " + line.strip() + " failed: " + e);
            }
            return true;
        });
    }

    /** Marks whether the player's client shows panels; a player without gets each panel's fallback. */
    public static void panelSupport(UUID player, boolean on) {
        if (on) noPanels.remove(player); else noPanels.add(player);
    }

    static boolean panelSupport(Player player) { return !noPanels.contains(player.getUniqueId()); }

    /** A label or language reference as the viewer reads it. */
    static String text(String text, CommandSender viewer) { return text == null ? "" : Refs.resolve(text, viewer); }

    /** A component as console text; a coloured block character becomes a character of its brightness. */
    static String plain(Component component) {
        StringBuilder out = new StringBuilder();
        walk(component, out);
        return out.toString();
    }

    private static void walk(Component component, StringBuilder out) {
        TextColor color = component.color();
        if (component instanceof TextComponent text && text.content().equals("█") && color != null)
            out.append(" .:-=+*#%@".charAt((color.red() * 299 + color.green() * 587 + color.blue() * 114) / 25600));
        else if (component instanceof TextComponent text) out.append(text.content());
        else out.append(Log.plain(component.children(List.of())));
        for (Component child : component.children()) walk(child, out);
    }

    /** The line after its first n words. */
    static String rest(String line, int n) {
        String rest = line.strip();
        for (int i = 0; i < n; i++) {
            int space = rest.indexOf(' ');
            if (space < 0) return "";
            rest = rest.substring(space).stripLeading();
        }
        return rest;
    }
}

/*
 * Stand-in for the Vystorm Core API: the main menu (entries with a label, icon, visibility, action,
 * group and description; labels may be language references), the hub, the player menu, player
 * pickers and panels.
 */
package Vystorm.vystorm_core._uiMethods.autoGui;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.picker.Pickers;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface GuiInteface {
    /** The main menu view of all groups, or of one group when group is not null. */
    interface Hub { void open(Player player, String group); }

    void registerMenu(Plugin plugin, String id, String label, Material icon, Predicate<Player> visible,
                      Consumer<Player> open, String group);

    void registerMenu(Plugin plugin, String id, String label, Material icon, Predicate<Player> visible,
                      Consumer<Player> open, String group, String description);

    void registerMenu(Plugin plugin, String id, Function<Player, String> label, Material icon,
                      Predicate<Player> visible, Consumer<Player> open, String group,
                      Function<Player, String> description);

    void unregisterMenu(Plugin plugin, String id);

    /** Shows one page of a group's entries. */
    void openDirectory(Player player, int page, String group);

    Hub hub();

    PlayerMenuInterface playerMenu();

    Pickers pickers();

    Panels panels();
}

/*
 * Stand-in for the Vystorm Core API: opens player pickers, from a panel action or from a chest.
 */
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface Pickers {
    /** Opens the picker over the action's panel, which shows again after a successful pick. */
    Result players(PanelAction action, PlayerPick pick);

    /** Opens the picker for viewer; back runs when it closes, picked or not. */
    void players(Plugin plugin, Player viewer, PlayerPick pick, PickReturn back);
}

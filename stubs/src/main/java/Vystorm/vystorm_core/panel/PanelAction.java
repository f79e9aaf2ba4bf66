/*
 * Stand-in for the Vystorm Core API: one action of a player on an open panel.
 */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public interface PanelAction {
    Player player();

    /** Renders the panel again once the action is done. */
    void refresh();

    /** Closes the panel once the action is done, then runs then for the player. */
    void closeAndThen(Consumer<Player> then);
}

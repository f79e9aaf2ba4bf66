/*
 * Stand-in for the Vystorm Core API: what a panel is rendered for.
 */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

public interface PanelContext {
    Player player();

    /** The text of the registering plug-in's language key for the player, with named arguments. */
    String text(String key, Object... args);
}

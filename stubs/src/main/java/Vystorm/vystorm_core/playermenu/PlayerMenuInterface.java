/*
 * Stand-in for the Vystorm Core API: the entries of the player menu.
 */
package Vystorm.vystorm_core.playermenu;

import org.bukkit.plugin.Plugin;

public interface PlayerMenuInterface {
    void register(Plugin plugin, PlayerMenuEntry entry);
}

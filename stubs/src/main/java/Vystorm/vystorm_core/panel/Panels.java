/*
 * Stand-in for the Vystorm Core API: the panels of one plug-in, registered by name.
 */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface Panels {
    /** The panels of that plug-in. */
    Panels of(Plugin plugin);

    void register(String name, PanelSpec spec);

    /** Checks access and shows the panel, or its fallback to a player without panel support. */
    PanelOpenResult open(Player player, String name);
}

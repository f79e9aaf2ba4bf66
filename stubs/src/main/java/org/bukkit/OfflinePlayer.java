/*
 * Stand-in for the Paper API: org.bukkit.OfflinePlayer, a player known by id whether online or not.
 */
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
}

/*
 * Stand-in for the Paper API: org.bukkit.entity.Player (standin.paper.PaperPlayer).
 */
package org.bukkit.entity;

import java.util.Locale;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getName();
    boolean isSneaking();
    boolean canSee(Entity entity);
    Locale locale();
    /**
     * Only Player declares this here; in Paper every Entity has a persistent data container.
     */
    PersistentDataContainer getPersistentDataContainer();
    void sendActionBar(Component message);
    void playSound(Location at, Sound sound, float volume, float pitch);
    void playSound(Location at, String sound, float volume, float pitch);
    void giveExp(int amount);
    int getTotalExperience();
    PlayerProfile getPlayerProfile();
}

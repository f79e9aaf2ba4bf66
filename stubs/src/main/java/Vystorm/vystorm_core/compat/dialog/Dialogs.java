/*
 * Stand-in for the Vystorm Core API: the dialog service. Titles and texts may be language
 * references; each answer runs only while valid still holds for the player.
 */
package Vystorm.vystorm_core.compat.dialog;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface Dialogs {
    /** Asks yes or no. */
    void confirm(Plugin plugin, Player player, String title, String message, Runnable yes, Runnable no,
                 Predicate<Player> valid);

    /** Asks for a text, starting from initial. */
    void prompt(Plugin plugin, Player player, String title, String question, String initial,
                Consumer<String> submit, Runnable cancel, Predicate<Player> valid);

    void open(Plugin plugin, Player player, DialogRequest request);
}

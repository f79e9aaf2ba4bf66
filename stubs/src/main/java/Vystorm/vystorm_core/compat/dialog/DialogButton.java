/*
 * Stand-in for the Vystorm Core API: a dialog button and what it does with the player's answer.
 */
package Vystorm.vystorm_core.compat.dialog;

import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public record DialogButton(Component label, BiConsumer<Player, DialogResponse> action) {}

/*
 * Stand-in for the Vystorm Core API: a dialog with a title, text blocks, inputs and buttons. valid is
 * checked when the player answers; closed runs when the player closes it without a button.
 */
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs,
                            List<DialogButton> buttons, Predicate<Player> valid, Runnable closed) {}

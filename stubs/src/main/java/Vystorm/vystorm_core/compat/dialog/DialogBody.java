/*
 * Stand-in for the Vystorm Core API: a block of text in a dialog, at most width pixels wide.
 */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

public record DialogBody(Component text, int width) {
    public static DialogBody plainMessage(Component text, int width) { return new DialogBody(text, width); }
}

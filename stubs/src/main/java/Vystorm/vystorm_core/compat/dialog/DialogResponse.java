/*
 * Stand-in for the Vystorm Core API: the values of a dialog's inputs when a button is pressed.
 */
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;

public record DialogResponse(Map<String, String> values) {
    /** The text entered for the input key, or null for no such input. */
    public String getText(String key) { return values.get(key); }
}

/*
 * Stand-in for the Vystorm Core API: a text input of a dialog, with its start value and length limit.
 */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

public record DialogInput(String key, Component label, String initial, int maxLength) {
    public static Builder text(String key, Component label) { return new Builder(key, label); }

    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;

        private Builder(String key, Component label) { this.key = key; this.label = label; }

        public Builder initial(String initial) { this.initial = initial; return this; }

        public Builder maxLength(int maxLength) { this.maxLength = maxLength; return this; }

        public DialogInput build() { return new DialogInput(key, label, initial, maxLength); }
    }
}

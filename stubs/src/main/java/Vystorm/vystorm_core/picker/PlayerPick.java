/*
 * Stand-in for the Vystorm Core API: a player picker: its texts (language references allowed), whether
 * the viewer is a candidate, whether one or several may be chosen, and what a pick does.
 */
package Vystorm.vystorm_core.picker;

import java.util.List;
import java.util.function.BiFunction;

import Vystorm.vystorm_core.panel.Result;
import org.bukkit.entity.Player;

public record PlayerPick(String title, String subtitle, boolean includeSelf, boolean single,
                         BiFunction<Player, Picks, Result> onPick) {
    /** The players chosen in one pick. */
    public record Picks(List<PickedPlayer> chosen) {}

    public static Builder builder(String title) { return new Builder(title); }

    public static final class Builder {
        private final String title;
        private String subtitle;
        private boolean includeSelf = true, single;
        private BiFunction<Player, Picks, Result> onPick;

        private Builder(String title) { this.title = title; }

        public Builder subtitle(String subtitle) { this.subtitle = subtitle; return this; }

        public Builder includeSelf(boolean includeSelf) { this.includeSelf = includeSelf; return this; }

        public Builder single() { single = true; return this; }

        public Builder onPick(BiFunction<Player, Picks, Result> onPick) { this.onPick = onPick; return this; }

        public PlayerPick build() { return new PlayerPick(title, subtitle, includeSelf, single, onPick); }
    }
}

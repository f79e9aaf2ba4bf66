/*
 * Stand-in for the Vystorm Core API: how a panel is checked, rendered and replaced. dialogFallback
 * says whether a player without panel support gets fallback.
 */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

public record PanelSpec(String title, boolean dialogFallback, Predicate<Player> access,
                        Function<PanelContext, Panel> render, Consumer<Player> fallback) {
    public static Builder builder(String title) { return new Builder(title); }

    public static final class Builder {
        private final String title;
        private boolean dialogFallback;
        private Predicate<Player> access = player -> true;
        private Function<PanelContext, Panel> render;
        private Consumer<Player> fallback;

        private Builder(String title) { this.title = title; }

        public Builder dialogFallback(boolean on) { dialogFallback = on; return this; }

        public Builder access(Predicate<Player> access) { this.access = access; return this; }

        public Builder render(Function<PanelContext, Panel> render) { this.render = render; return this; }

        public Builder fallback(Consumer<Player> fallback) { this.fallback = fallback; return this; }

        public PanelSpec build() { return new PanelSpec(title, dialogFallback, access, render, fallback); }
    }
}

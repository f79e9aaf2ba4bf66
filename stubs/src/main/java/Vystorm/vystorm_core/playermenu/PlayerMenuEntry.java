/*
 * Stand-in for the Vystorm Core API: one entry of the player menu, shown to a viewer for a target
 * while visibleWhen holds, lower priority first.
 */
package Vystorm.vystorm_core.playermenu;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public record PlayerMenuEntry(String id, int priority, BiPredicate<Player, Player> visibleWhen,
                              BiFunction<Player, Player, ItemStack> icon, Click onClick) {
    public interface Click { PlayerMenu.Result click(Player viewer, Player target, ClickType click); }

    public static Builder builder(String id) { return new Builder(id); }

    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visibleWhen = (viewer, target) -> true;
        private BiFunction<Player, Player, ItemStack> icon;
        private Click onClick;

        private Builder(String id) { this.id = id; }

        public Builder priority(int priority) { this.priority = priority; return this; }

        public Builder visibleWhen(BiPredicate<Player, Player> visibleWhen) { this.visibleWhen = visibleWhen; return this; }

        public Builder icon(BiFunction<Player, Player, ItemStack> icon) { this.icon = icon; return this; }

        public Builder onClick(Click onClick) { this.onClick = onClick; return this; }

        public PlayerMenuEntry build() { return new PlayerMenuEntry(id, priority, visibleWhen, icon, onClick); }
    }
}

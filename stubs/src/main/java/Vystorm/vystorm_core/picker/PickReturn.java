/*
 * Stand-in for the Vystorm Core API: what runs for the viewer once a picker opened from a chest closes.
 */
package Vystorm.vystorm_core.picker;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public record PickReturn(Consumer<Player> then) {
    public static PickReturn to(Consumer<Player> then) { return new PickReturn(then); }
}

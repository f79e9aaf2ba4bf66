/*
 * Stand-in for the Vystorm Core API: one placeholder namespace; %namespace_key% reads a value for a
 * player or a global one, and the namespace's rankings list the best players.
 */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlaceholderNamespace {
    public record Ranking(RankingInfo info, RankingSource source) {}

    public final Plugin owner;
    private final Map<String, Function<Player, ?>> values = new ConcurrentHashMap<>();
    private final Map<String, Supplier<?>> globals = new ConcurrentHashMap<>();
    public final Map<String, Ranking> rankings = new ConcurrentHashMap<>();

    PlaceholderNamespace(Plugin owner) { this.owner = owner; }

    public void value(String key, String description, Function<Player, ?> resolver) { values.put(key, resolver); }
    public void global(String key, String description, Supplier<?> resolver) { globals.put(key, resolver); }
    public void ranking(String key, RankingInfo info, RankingSource source) { rankings.put(key, new Ranking(info, source)); }
    public void removeRanking(String key) { rankings.remove(key); }

    /** The key's value for the player (null: only globals), or null when the key is unknown. */
    public String resolve(String key, Player player) {
        Supplier<?> global = globals.get(key);
        if (global != null) return String.valueOf(global.get());
        Function<Player, ?> value = values.get(key);
        return value == null ? null : player == null ? "" : String.valueOf(value.apply(player));
    }
}

/*
 * Builds the photos and likes leaderboards from album entries and gallery exhibits, then registers
 * them on the snapshot namespace or withdraws them. Each ranking is a lambda that retallies the
 * current data whenever a board of some size is requested. photos and likes fold their input into
 * one Count per player, in first-seen order. top then sorts those counts by value, highest first,
 * and trims the list.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * The rankings offered to other plugins.
 *
 * <p>Kept apart from {@link SnapshotPlaceholders}: this is the part that needs a
 * core that knows the ranking interface.
 */
final class SnapshotRankings {

    /** Photos the player has in the album. */
    static final String PHOTOS = "photos";
    /** Likes across every exhibit the player owns. */
    static final String LIKES = "likes";

    private SnapshotRankings() {}

    /**
     * Register them on the {@code snapshot} namespace, or take them back if the
     * feature that would fill them is off.
     */
    static void apply(Plugin owner, PlaceholderInterface registry, boolean photos, boolean likes,
            SnapshotPlaceholders.RankingData data, UnaryOperator<String> describe) {
        // Takes back rather than doing nothing: a registry might still hold
        // rankings from an earlier call.
        if (!photos && !likes) {
            // Uses namespace() rather than register(), so switching everything off never creates a
            // namespace just to empty it.
            registry.namespace(SnapshotPlaceholders.NAMESPACE).ifPresent(ns -> {
                ns.removeRanking(PHOTOS);
                ns.removeRanking(LIKES);
            });
            return;
        }
        // Each flag is handled on its own, so one ranking can be offered while the other is
        // removed in the same call.
        PlaceholderNamespace ns = registry.register(owner, SnapshotPlaceholders.NAMESPACE);
        if (photos) {
            // The supplier rereads data.albumEntries() on every request, so the board follows the
            // album without any stored count.
            ns.ranking(PHOTOS, RankingInfo.of(describe.apply("rankings.photos.label"),
                            describe.apply("rankings.photos.description")),
                    size -> top(photos(data.albumEntries()), size));
        } else {
            ns.removeRanking(PHOTOS);
        }
        if (likes) {
            ns.ranking(LIKES, RankingInfo.of(describe.apply("rankings.likes.label"),
                            describe.apply("rankings.likes.description")),
                    size -> top(likes(data.exhibits()), size));
        } else {
            ns.removeRanking(LIKES);
        }
    }

    /**
     * Album entries counted per player.
     */
    static Map<UUID, Count> photos(Collection<Album.Entry> entries) {
        Map<UUID, Count> tally = new LinkedHashMap<>();
        for (Album.Entry x : entries) {
            // Each entry adds one: three entries by the same photographer give value 3. The key is
            // the UUID, so a changed name does not split a player.
            tally.computeIfAbsent(x.photographer(), k -> new Count()).add(x.name(), 1);
        }
        return tally;
    }

    /**
     * Likes collected per player over all their exhibits.
     */
    static Map<UUID, Count> likes(Collection<Gallery.Exhibit> exhibits) {
        Map<UUID, Count> tally = new LinkedHashMap<>();
        for (Gallery.Exhibit x : exhibits) {
            // An exhibit without likes still creates a row with value 0, so every exhibiting
            // player appears on the board.
            tally.computeIfAbsent(x.photographer, k -> new Count()).add(x.name, x.likes.size());
        }
        return tally;
    }

    /** Best first, at most {@code size}. */
    private static List<RankingSource.Row> top(Map<UUID, Count> tally, int size) {
        List<RankingSource.Row> rows = new ArrayList<>(tally.size());
        tally.forEach((id, c) -> rows.add(new RankingSource.Row(id, c.name, c.value)));
        // Equal values stay in insertion order - the sort is stable.
        rows.sort(Comparator.comparingDouble(RankingSource.Row::value).reversed());
        // Ten players with size 5 give the first five; with fewer players than size, the whole
        // list comes back.
        return rows.size() > size ? rows.subList(0, size) : rows;
    }

    /**
     * One player's sum and the name they carried onto the board. A known name is
     * kept over a later blank or "?".
     */
    static final class Count {
        /**
         * Shown on the board until some entry supplies a usable name.
         */
        String name = "?";
        long value;

        void add(String name, long amount) {
            // The last usable name wins: "Ann", "", "?", "Bo" ends as "Bo", while "Ann" then "?"
            // stays "Ann". The value grows regardless of the name.
            if (name != null && !name.isBlank() && !name.equals("?")) this.name = name;
            value += amount;
        }
    }
}

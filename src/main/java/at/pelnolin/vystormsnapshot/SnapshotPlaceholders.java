/*
 * Registers the snapshot placeholder namespace and, separately, its two rankings, reading every
 * value live from a caller-supplied Source. Each resolver first checks that its feature is on, and
 * for gallery and contest also that the object exists. If not, it yields an empty string, so a
 * disabled feature shows as blank rather than as zero or an error. Both register and rankings work
 * on the same namespace name. rankings wraps SnapshotRankings so that a core without ranking
 * support costs only a log line instead of the whole setup.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Snapshot's placeholders.
 *
 * Nothing here keeps a count or computes ahead of time: every resolver runs when
 * something reads it.
 */
final class SnapshotPlaceholders {

    static final String NAMESPACE = "snapshot";

    private SnapshotPlaceholders() {}

    /**
     * What the placeholder values need of the things that hold them.
     */
    interface Source {
        boolean on(Feature feature);
        int photos(UUID player);
        /** May be null. */
        Gallery gallery();
        int galleryMax();
        long collections(UUID player);
        /** May be null. */
        PhotoContest contest();
        long cooldownLeft(UUID id, long now);
    }

    /** What the rankings read. */
    interface RankingData {
        Collection<Album.Entry> albumEntries();
        Collection<Gallery.Exhibit> exhibits();
    }

    /**
     * Register the namespace and fill it.
     *
     * @param describe resolves a label key through the language
     */
    static PlaceholderNamespace register(PlaceholderInterface registry, Plugin owner, Source source,
            UnaryOperator<String> describe) {
        PlaceholderNamespace ns = registry.register(owner, NAMESPACE);

        // Resolvers return int, long, boolean or String values; the empty string is the shared
        // "not available" answer across all of them.
        ns.value("photos", describe.apply("placeholder.photos"),
                p -> source.on(Feature.ALBUM) ? source.photos(p.getUniqueId()) : "");
        ns.value("gallery_shown", describe.apply("placeholder.gallery_shown"),
                p -> gallery(source) ? source.gallery().count(p.getUniqueId()) : "");
        ns.global("gallery_max", describe.apply("placeholder.gallery_max"),
                () -> gallery(source) ? source.galleryMax() : "");
        // Sums the like lists of every exhibit that gallery().order returns for this player:
        // exhibits with 3 and 4 likes give 7.
        ns.value("gallery_likes", describe.apply("placeholder.gallery_likes"),
                p -> gallery(source) ? source.gallery().order(false, p.getUniqueId()).stream()
                        .mapToInt(x -> x.likes.size()).sum() : "");
        ns.value("collections", describe.apply("placeholder.collections"),
                p -> source.on(Feature.COLLECTIONS) ? source.collections(p.getUniqueId()) : "");

        ns.global("contest_running", describe.apply("placeholder.contest_running"),
                () -> contest(source) ? source.contest().running(System.currentTimeMillis()) : "");
        // Empty while no contest runs.
        ns.global("contest_theme", describe.apply("placeholder.contest_theme"), () -> {
            if (!contest(source)) return "";
            return source.contest().running(System.currentTimeMillis()) ? source.contest().theme() : "";
        });
        // Integer division rounds down to whole minutes and max keeps it at zero or above: 150 000
        // ms left gives 2, an end already passed gives 0. With the feature on but no contest
        // running, the result is 0, not the empty string.
        ns.global("contest_ends_minutes", describe.apply("placeholder.contest_ends_minutes"), () -> {
            if (!contest(source)) return "";
            long now = System.currentTimeMillis();
            return source.contest().running(now) ? Math.max(0, (source.contest().ends() - now) / 60_000) : 0;
        });
        ns.global("contest_entries", describe.apply("placeholder.contest_entries"), () -> {
            if (!contest(source)) return "";
            // As with the minutes, a contest that exists but is not running reports 0 entries
            // rather than blank.
            return source.contest().running(System.currentTimeMillis()) ? source.contest().entries().size() : 0;
        });

        // Seconds until the camera may be opened again.
        ns.value("camera_cooldown", describe.apply("placeholder.camera_cooldown"), p -> {
            if (!source.on(Feature.CAMERA)) return "";
            // Adding 999 before dividing rounds up, so 1 ms left reads 1 and exactly 0 reads 0; a
            // player who is still blocked never sees 0.
            return (source.cooldownLeft(p.getUniqueId(), System.currentTimeMillis()) + 999) / 1000;
        });
        return ns;
    }

    /**
     * Make or withdraw the two rankings.
     *
     * <p>Has to degrade, not throw: a core that cannot carry a ranking must not
     * take the rest down with it.
     *
     * @param log optional - the refusal is worth one line
     */
    static void rankings(PlaceholderInterface registry, Plugin owner, boolean capable,
            Predicate<Feature> on, RankingData data, UnaryOperator<String> describe, Logger log) {
        // Without capability or a registry, nothing is registered or withdrawn, so rankings from
        // an earlier call stay as they were.
        if (!capable || registry == null) return;
        // Only photos if the album is there to count them, likes only with the
        // gallery.
        boolean listed = on.test(Feature.RANKINGS);
        // Touching SnapshotRankings only inside this try means a core lacking the ranking classes
        // fails here, when that class is first linked, and the error is caught instead of aborting
        // plugin setup.
        try {
            SnapshotRankings.apply(owner, registry, listed && on.test(Feature.ALBUM),
                    listed && on.test(Feature.GALLERY), data, describe);
        } catch (RuntimeException | LinkageError old) {
            // LinkageError, because an older core may lack the ranking API.
            if (log != null) log.warning("Rankings not offered: " + old);
        }
    }

    /**
     * Both conditions are needed because Source.gallery() may return null even while the feature
     * flag is on.
     */
    private static boolean gallery(Source source) {
        return source.on(Feature.GALLERY) && source.gallery() != null;
    }

    /**
     * Same pairing for the contest: the flag alone does not guarantee that contest() returns an
     * object.
     */
    private static boolean contest(Source source) {
        return source.on(Feature.CONTEST) && source.contest() != null;
    }
}

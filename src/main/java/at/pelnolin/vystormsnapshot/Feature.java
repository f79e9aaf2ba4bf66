/*
 * Lists the switchable features with their config paths and defaults; Switches reads a config
 * section into the set of features that are off. Paths are looked up relative to the section
 * passed to read, and a missing key falls back to defaultOn, which is true for every feature
 * except VANILLA_TEXTURES. on() treats CAMERA as a master switch over all the others. description
 * and label derive translation keys from the constant's name.
 */
package at.pelnolin.vystormsnapshot;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The plugin's switchable features. Everything that can be disabled carries its own
 * config key here.
 */
enum Feature {
    /** The camera as a whole. */
    CAMERA("camera.enabled"),
    CRAFTABLE("camera.craftable"),
    FILM("film-cost.enabled"),
    SAVED_PHOTOS("saved-photos.enabled"),
    BIG_PHOTOS("big-photos.enabled"),
    PHOTO_QUALITY("photo-quality.enabled"),
    CAMERA_MENU("camera-menu.enabled"),
    MENU_KEY("camera.menu-key"),
    STYLES("film-styles.enabled"),
    FRAMES("photo-frames.enabled"),
    TIMER("self-timer.enabled"),
    TELEPHOTO("telephoto.enabled"),
    SELFIE("selfie"),
    FLASH("flash.enabled"),
    SHUTTER_SOUND("camera.shutter-sound"),
    PUBLIC_RESULTS("contest.public-results"),
    SHOW_LOCATION("show-location"),
    TEXTURES("block-textures.enabled"),
    SKINS("rendering.player-skins"),
    VANILLA_TEXTURES("rendering.vanilla-textures.download", false),
    ALBUM("album.enabled"),
    SEARCH("caption-search.enabled"),
    CAPTIONS("captions.enabled"),
    COLLECTIONS("collections.enabled"),
    GALLERY("gallery.enabled"),
    PRINTS("gallery.prints"),
    POSTCARDS("postcards.enabled"),
    CONTEST("contest.enabled"),
    ADMIN_PHOTOS("admin-photos.enabled"),
    RANKINGS("rankings.enabled"),
    TUTORIAL("tutorial.enabled");

    /**
     * Config path relative to the section given to Switches.read.
     */
    final String path;
    /** Whether the switch defaults to on without an entry in the config. */
    final boolean defaultOn;

    Feature(String path) {
        this(path, true);
    }

    Feature(String path, boolean defaultOn) {
        this.path = path;
        this.defaultOn = defaultOn;
    }

    /**
     * The switches that are off without an entry in the config (see {@link #VANILLA_TEXTURES}).
     */
    static Set<Feature> offByDefault() {
        // Built from the defaultOn flags, so currently only VANILLA_TEXTURES.
        Set<Feature> off = EnumSet.noneOf(Feature.class);
        for (Feature feature : values()) {
            if (!feature.defaultOn) {
                off.add(feature);
            }
        }
        return off;
    }

    /** Translation key of the one-line description. */
    String description() {
        // BIG_PHOTOS gives "switches.big-photos".
        return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Translation key of the feature's name. */
    String label() {
        // VANILLA_TEXTURES gives "switch-names.vanilla-textures".
        return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The switches read from a config section. */
    static final class Switches {
        /**
         * Only the off features are stored; every feature missing from this set counts as on.
         */
        private final Set<Feature> off = EnumSet.noneOf(Feature.class);

        static Switches read(ConfigurationSection config) {
            Switches switches = new Switches();
            // A missing section behaves like an empty one: all features on except those off by
            // default.
            if (config == null) {
                // Without a config section, the defaults apply
                switches.off.addAll(offByDefault());
            } else {
                for (Feature feature : values()) {
                    // getBoolean returns the feature's default when the path is absent, so an old
                    // config without a newer key keeps that feature at its default.
                    if (!config.getBoolean(feature.path, feature.defaultOn)) {
                        switches.off.add(feature);
                    }
                }
            }
            return switches;
        }

        /** The default switches with the given features off as well. */
        static Switches without(Feature... off) {
            Switches switches = new Switches();
            switches.off.addAll(offByDefault());
            // without(CONTEST) gives the defaults plus CONTEST off; repeated arguments do no harm
            // because the set ignores duplicates.
            switches.off.addAll(List.of(off));
            return switches;
        }

        /** Whether the switch is on. The camera off switch switches off everything else too. */
        boolean on(Feature feature) {
            // With CAMERA off and ALBUM not listed, on(ALBUM) is false even though ALBUM itself is
            // on; on(CAMERA) is false as well.
            return !off.contains(feature) && (feature == CAMERA || !off.contains(CAMERA));
        }

        /** A copy of the switches that are off. */
        Set<Feature> off() {
            // Returns a new set, so callers cannot change the stored one.
            return off.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(off);
        }

        @Override
        public boolean equals(Object other) {
            // Two Switches are equal when the same features are off, so reading the same config
            // twice gives equal objects; hashCode follows the same set.
            return other instanceof Switches s && s.off.equals(off);
        }

        @Override
        public int hashCode() {
            return off.hashCode();
        }
    }
}

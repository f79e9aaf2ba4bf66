/*
 * Provides a single check, mayTakePhoto, whose implementation register picks from Core's
 * capabilities. Without area flags it is a lambda that always allows. Otherwise it is CoreFlags,
 * which registers the take-photos flag once and asks it at the player's location.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Region protection for taking photos: an area flag owned by this plugin,
 * registered only when Core offers area flags.
 */
interface SnapshotFlags {
    String TAKE_PHOTOS = "take-photos";

    /** True unless an area at the player's location forbids taking photos there. */
    boolean mayTakePhoto(Player player);

    /** Registers the flag when Core offers area flags; otherwise every photo is allowed. */
    static SnapshotFlags register(API core, Plugin plugin, Lang language) {
        // Without the capability, no flag is registered and the returned check answers true for
        // every player.
        if (!CoreApi.has("area-flags")) return player -> true;
        return new CoreFlags(core, plugin, language);
    }

    /** The Core-backed flag, used only behind the capability check above. */
    final class CoreFlags implements SnapshotFlags {
        private final AreaFlag takePhotos;

        private CoreFlags(API core, Plugin plugin, Lang language) {
            // The description key is the label key plus -desc.
            String label = "area-flag.take-photos";
            takePhotos = core.area().flags().register(plugin, TAKE_PHOTOS, AreaFlag.Kind.PLAYER,
                    language.ref(label), language.ref(label + "-desc"));
        }

        @Override public boolean mayTakePhoto(Player player) {
            // Evaluated at the player's current location on each call, so the answer changes as
            // the player moves between areas.
            return takePhotos.allowedOrTell(player, player.getLocation());
        }
    }
}

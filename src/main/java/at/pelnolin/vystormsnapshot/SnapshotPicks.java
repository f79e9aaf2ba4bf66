/*
 * Builds single-player pickers that exclude the viewer, for sending a photo as a postcard.
 * postcard sends at once on pick and shows the outcome in the picker. postcardFromChest only
 * remembers the pick; once the picker returns, it either continues to the greeting step for that
 * player or runs back.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;

import org.bukkit.entity.Player;

/** Player pickers for sending photos as postcards. */
final class SnapshotPicks {
    private SnapshotPicks() {}

    /** The player picker panel (self excluded) that sends a photo as a postcard. */
    static Result postcard(API core, SnapshotPlugin plugin, Lang lang,
                           PanelAction action, int map, String message, Runnable afterSent) {
        PlayerPick pick = builder(lang).onPick((viewer, picks) -> {
            // A pick with no chosen player ends quietly with no message.
            if (picks.chosen().isEmpty()) return Result.ok();
            PickedPlayer to = (PickedPlayer) picks.chosen().getFirst();
            // The recipient is resolved from the picked id, with the picked name passed alongside.
            SnapshotPlugin.Msg sent = plugin.postcard(viewer, map, plugin.byId(to.id()), to.name(), message);
            String text = lang.plain(viewer, sent.key(), sent.args());
            if (!sent.ok()) return Result.error(text);
            // afterSent runs only after a successful send, before the success text is returned.
            afterSent.run();
            return Result.ok(text);
        }).build();
        return core.gui().pickers().players(action, pick);
    }

    /**
     * The photo-chest flow: after the picker closes, the greeting step opens
     * for the chosen player; without a choice, {@code back} runs.
     */
    static void postcardFromChest(API core, SnapshotPlugin plugin, Lang lang,
                                  Player viewer, int map, Runnable back) {
        // The one-element array lets the pick callback hand its choice to the return callback; it
        // stays null when nothing was chosen.
        PickedPlayer[] record = new PickedPlayer[1];
        PlayerPick pick = builder(lang).onPick((p, picks) -> {
            if (!picks.chosen().isEmpty()) record[0] = (PickedPlayer) picks.chosen().getFirst();
            return Result.ok();
        }).build();
        core.gui().pickers().players(plugin.host, viewer, pick, PickReturn.to(p -> {
            // With no pick, back runs and no greeting step opens.
            if (record[0] == null) { back.run(); return; }
            plugin.greetingThenSend(p, map, plugin.byId(record[0].id()), record[0].name(), back);
        }));
    }

    /** The shared picker shape: a single player other than the viewer. */
    private static PlayerPick.Builder builder(Lang lang) {
        return PlayerPick.builder(lang.ref("panel.postcard-pick-title"))
                .subtitle(lang.ref("panel.postcard-pick-subtitle")).includeSelf(false).single();
    }
}

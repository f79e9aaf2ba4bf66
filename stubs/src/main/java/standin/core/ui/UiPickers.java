/*
 * Stand-in server: the Core stand-in's player pickers. The candidates are the online players (the
 * viewer only when the pick includes self); the console picks and the pick's answer is shown in the
 * picker. A picker opened from a panel shows the panel again when it closes; one opened from a chest
 * runs its return callback.
 */
package standin.core.ui;

import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;
import Vystorm.vystorm_core.picker.Pickers;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.Log;

/**
 * Keeps one open picker per player UUID in a static map; showing a picker replaces the previous
 * one and lists the candidates sorted by name. console matches typed names case-insensitively
 * against the current candidates and aborts on any unknown name; a failed onPick result keeps the
 * picker open, while success or close removes it only if it is still current.
 */
final class UiPickers implements Pickers {
    /** An open picker; back is null when it was opened from a panel. */
    private record Open(PlayerPick pick, PickReturn back) {}

    private static final Map<UUID, Open> open = new HashMap<>();

    @Override
    public Result players(PanelAction action, PlayerPick pick) {
        show(action.player(), new Open(pick, null));
        return Result.ok();
    }

    @Override
    public void players(Plugin plugin, Player viewer, PlayerPick pick, PickReturn back) { show(viewer, new Open(pick, back)); }

    private static List<Player> candidates(Player viewer, PlayerPick pick) {
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (!pick.includeSelf()) players.remove(viewer);
        players.sort(Comparator.comparing(Player::getName));
        return players;
    }

    private static void show(Player viewer, Open picker) {
        open.put(viewer.getUniqueId(), picker);
        PlayerPick pick = picker.pick;
        String names = candidates(viewer, pick).stream().map(Player::getName).collect(Collectors.joining(", "));
        Log.line("[picker " + viewer.getName() + "] " + CoreUi.text(pick.title(), viewer)
                + (pick.subtitle() == null ? "" : " · " + CoreUi.text(pick.subtitle(), viewer))
                + (pick.single() ? " (one)" : " (one or more)") + ": " + (names.isEmpty() ? "nobody" : names));
    }

    static void console(Player viewer, String[] words) {
        String at = "[picker " + viewer.getName() + "] ";
        Open picker = open.get(viewer.getUniqueId());
        if (picker == null) { Log.line(at + "no picker open"); return; }
        if (words.length == 2) { show(viewer, picker); return; }
        if (words[2].equals("pick") && words.length > 3) {
            if (picker.pick.single() && words.length > 4) { Log.line(at + "pick one player"); return; }
            List<PickedPlayer> chosen = new ArrayList<>();
            List<Player> candidates = candidates(viewer, picker.pick);
            for (int i = 3; i < words.length; i++) {
                String name = words[i];
                Player found = candidates.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
                if (found == null) { Log.line(at + name + " is not offered"); return; }
                chosen.add(new PickedPlayer(found.getUniqueId(), found.getName()));
            }
            Result result = picker.pick.onPick().apply(viewer, new PlayerPick.Picks(chosen));
            if (result.message() != null && !result.message().isEmpty()) Log.line(at + result.message());
            if (!result.success()) return;
        } else if (!words[2].equals("close")) { Log.line(at + "usage: picker " + viewer.getName() + " [pick PLAYER... | close]"); return; }
        if (open.get(viewer.getUniqueId()) == picker) open.remove(viewer.getUniqueId());
        Log.line(at + "closed");
        if (picker.back == null) UiPanels.reshow(viewer); else picker.back.then().accept(viewer);
    }
}

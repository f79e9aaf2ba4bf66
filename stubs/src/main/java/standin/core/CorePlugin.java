/*
 * Stand-in server: the Vystorm Core stand-in as a plug-in of its own ("VystormCore"). Enabling it
 * makes the API available; its console words (first word "core") show and drive Core's services.
 */
package standin.core;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Console;
import standin.Log;
import standin.core.ui.CoreUi;

public final class CorePlugin extends JavaPlugin {
    private static boolean added;

    @Override public void onEnable() {
        CoreApi.set(new API(this));
        CoreUi.enable();
        if (!added) Console.add(CorePlugin::console);
        added = true;
    }

    @Override public void onDisable() { CoreApi.set(null); }

    private static void say(String text) { Log.line("[console] " + text); }

    private static void show(List<String> lines) {
        if (lines.isEmpty()) say("(none)");
        lines.forEach(CorePlugin::say);
    }

    private static boolean console(String[] w, String line) {
        if (w.length == 0 || !w[0].equals("core")) return false;
        try {
            run(w);
        } catch (RuntimeException e) {
            say("core: " + e);
        }
        return true;
    }

    private static void run(String[] w) {
        API api = CoreApi.api().orElse(null);
        CommandSender console = Bukkit.getConsoleSender();
        String word = w.length > 1 ? w[1] : "";
        if (api == null) {
            say("Vystorm Core is not enabled");
        } else if (word.equals("settings")) {
            show(api.settings().config().list(console));
        } else if (word.equals("set") && w.length > 4) {
            try {
                String problem = api.settings().config().set(w[2], w[3], String.join(" ", Arrays.copyOfRange(w, 4, w.length)));
                say(problem == null ? w[2] + " " + w[3] + " set and loaded" : w[2] + ": " + problem);
            } catch (Exception e) {
                say(w[2] + ": " + e.getMessage());
            }
        } else if (word.equals("placeholder") && w.length > 2) {
            Player p = w[2].startsWith("%") ? null : Bukkit.getPlayerExact(w[2]);
            int from = p == null ? 2 : 3;
            if (p == null && !w[2].startsWith("%")) say("unknown player " + w[2]);
            else say(api.placeholders().resolve(String.join(" ", Arrays.copyOfRange(w, from, w.length)), p));
        } else if (word.equals("ranking") && w.length > 3) {
            PlaceholderNamespace.Ranking r = api.placeholders().namespace(w[2]).map(ns -> ns.rankings.get(w[3])).orElse(null);
            if (r == null) {
                say("no ranking " + w[2] + " " + w[3]);
            } else {
                say(Refs.resolve(r.info().label(), console) + " - " + Refs.resolve(r.info().description(), console));
                List<RankingSource.Row> rows = r.source().top(10);
                for (int i = 0; i < rows.size(); i++)
                    say((i + 1) + ". " + rows.get(i).name() + " " + number(rows.get(i).value()));
            }
        } else if (word.equals("area") && w.length == 12 && w[10].equals("deny")) {
            double[] a = new double[6];
            for (int i = 0; i < 6; i++) a[i] = Double.parseDouble(w[4 + i]);
            api.area().flags().areas.add(new AreaFlag.Area(w[2], w[3],
                    new double[] {Math.min(a[0], a[3]), Math.min(a[1], a[4]), Math.min(a[2], a[5])},
                    new double[] {Math.max(a[0], a[3]), Math.max(a[1], a[4]), Math.max(a[2], a[5])}, Set.of(w[11])));
            say("area " + w[2] + " in " + w[3] + " denies " + w[11]
                    + (api.area().flags().flags.containsKey(w[11]) ? "" : " (no plug-in registered that flag)"));
        } else if (word.equals("inbox") && w.length > 2) {
            OfflinePlayer who = Bukkit.getOfflinePlayerIfCached(w[2]);
            if (who == null) {
                say("unknown player " + w[2]);
            } else {
                List<API.Note> notes = api.notes.getOrDefault(who.getUniqueId(), List.of());
                say("inbox of " + w[2] + ": " + notes.size() + " note(s)");
                for (API.Note n : notes) {
                    Lang lang = Refs.LANGS.get(n.plugin().getName());
                    say("[" + n.plugin().getName() + "] " + (lang == null ? n.key()
                            : lang.plain(Bukkit.getPlayer(who.getUniqueId()), n.key(), n.args())));
                }
            }
        } else if (word.equals("news")) {
            say(api.news.size() + " news post(s)");
            api.news.forEach(p -> say("[" + p.plugin().getName() + "] " + p.title() + ": " + p.text()));
        } else if (word.equals("admin") && w.length == 2) {
            show(api.admin().list(console));
        } else if (word.equals("admin") && w.length > 5 && w[2].equals("run")) {
            CommandSender sender = w[3].equals("console") ? console : Bukkit.getPlayerExact(w[3]);
            String problem = sender == null ? "unknown player " + w[3]
                    : api.admin().run(sender, w[4], w[5], w.length > 6 ? String.join(" ", Arrays.copyOfRange(w, 6, w.length)) : null);
            if (problem != null) say(problem);
        } else if (word.equals("nopanel") && w.length > 2 && Bukkit.getPlayerExact(w[2]) != null) {
            boolean off = w.length > 3 && w[3].equals("off");
            CoreUi.panelSupport(Bukkit.getPlayerExact(w[2]).getUniqueId(), off);
            say(w[2] + (off ? " has panel support again" : " has no panel support"));
        } else {
            say("core settings | core set PLUGIN PATH VALUE | core placeholder [NAME] TEXT | core ranking NS KEY"
                    + " | core area NAME WORLD x1 y1 z1 x2 y2 z2 deny FLAG | core inbox NAME | core news"
                    + " | core admin [run NAME|console MODULE ACTION [ARG]] | core nopanel NAME [off]");
        }
    }

    private static String number(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }
}

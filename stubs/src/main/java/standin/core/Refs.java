/*
 * Stand-in server: turns Core ref tokens (Lang.ref) into text for one viewer; Core's views call it
 * for every label.
 */
package standin.core;

import Vystorm.vystorm_core.lang.Lang;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.CommandSender;

public final class Refs {
    /** Each plug-in's Lang by plug-in name. */
    public static final Map<String, Lang> LANGS = new ConcurrentHashMap<>();

    private Refs() {}

    /** The text for the viewer when it is a ref token, otherwise the text unchanged. */
    public static String resolve(String text, CommandSender viewer) {
        if (text == null || !text.startsWith(Lang.REF)) return text;
        String[] parts = text.substring(Lang.REF.length()).split(":", 2);
        Lang lang = parts.length < 2 ? null : LANGS.get(parts[0]);
        return lang == null ? text : lang.plain(viewer, parts[1]);
    }
}

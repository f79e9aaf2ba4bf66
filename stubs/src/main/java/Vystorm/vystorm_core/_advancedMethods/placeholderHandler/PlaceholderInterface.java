/*
 * Stand-in for the Vystorm Core API: core.placeholders(), the placeholder namespaces of all
 * plug-ins, and the reading of %namespace_key% in a text.
 */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlaceholderInterface {
    private static final Pattern TOKEN = Pattern.compile("%([a-z0-9]+)_([a-z0-9_]+)%");
    private final Map<String, PlaceholderNamespace> namespaces = new ConcurrentHashMap<>();

    /** The plug-in's namespace of that name, made on first use. */
    public PlaceholderNamespace register(Plugin plugin, String namespace) {
        return namespaces.compute(namespace, (k, old) -> old != null && old.owner == plugin ? old : new PlaceholderNamespace(plugin));
    }

    public Optional<PlaceholderNamespace> namespace(String name) { return Optional.ofNullable(namespaces.get(name)); }

    /** The text with every known %namespace_key% replaced by its value for the player (may be null). */
    public String resolve(String text, Player player) {
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderNamespace ns = namespaces.get(m.group(1));
            String value = ns == null ? null : ns.resolve(m.group(2), player);
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}

/*
 * Stand-in for the Vystorm Core API: a plug-in's language files. lang/<locale>.yml is read from the
 * plug-in's data folder, else from its jar; the viewer's locale (e.g. de_de, then de) picks the
 * file, else en. Keys are dotted paths; {name} is filled from (name, value, ...) arguments.
 */
package Vystorm.vystorm_core.lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import standin.core.Refs;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public final class Lang {
    /** Starts every ref token: the prefix, the plug-in's name, a colon and the key. */
    public static final String REF = "lang-ref:";
    private final Plugin plugin;
    private final Map<String, Map<?, ?>> files = new ConcurrentHashMap<>();

    private Lang(Plugin plugin) { this.plugin = plugin; }

    /** The plug-in's Lang, made on its first registration. */
    public static Lang of(Plugin plugin) {
        return Refs.LANGS.compute(plugin.getName(), (n, old) -> old != null && old.plugin == plugin ? old : new Lang(plugin));
    }

    /** Forgets the loaded files, so the next lookup reads them again. */
    public void reload() { files.clear(); }

    /** A token that Core's views turn into this key's text in each viewer's language. */
    public String ref(String key) { return REF + plugin.getName() + ":" + key; }

    public String plain(CommandSender sender, String key, Object... args) {
        String text = lookup(sender, key);
        for (int i = 0; i + 1 < args.length; i += 2)
            text = text.replace("{" + args[i] + "}", string(args[i + 1], sender));
        return text;
    }

    public Component component(CommandSender sender, String key, Object... args) {
        return Component.text(plain(sender, key, args));
    }

    public void send(CommandSender sender, String key, Object... args) {
        if (sender != null) sender.sendMessage(component(sender, key, args));
    }

    /** Sets the item's display name to the key's text. */
    public ItemStack name(ItemStack item, Player viewer, String key, Object... args) {
        item.editMeta(meta -> meta.displayName(component(viewer, key, args)));
        return item;
    }

    /** Sets the item's lore to the key's text, one line per line. */
    public ItemStack lore(ItemStack item, Player viewer, String key, Object... args) {
        List<Component> lines = new ArrayList<>();
        for (String line : plain(viewer, key, args).split("\n")) lines.add(Component.text(line));
        item.editMeta(meta -> meta.lore(lines));
        return item;
    }

    private static String string(Object value, CommandSender sender) {
        if (value instanceof Component c) return standin.Log.plain(c);
        return Refs.resolve(String.valueOf(value), sender);
    }

    private String lookup(CommandSender sender, String key) {
        List<String> chain = new ArrayList<>();
        if (sender instanceof Player p && p.locale() != null) {
            String locale = p.locale().toString().toLowerCase(Locale.ROOT);
            chain.add(locale);
            if (locale.contains("_")) chain.add(locale.substring(0, locale.indexOf('_')));
        }
        chain.add("en");
        for (String locale : chain) {
            Object value = find(files.computeIfAbsent(locale, this::load), key);
            if (value instanceof List<?> list) {
                List<String> lines = new ArrayList<>();
                for (Object line : list) lines.add(String.valueOf(line));
                return String.join("\n", lines);
            }
            if (value != null && !(value instanceof Map)) return String.valueOf(value);
        }
        return key;
    }

    private static Object find(Map<?, ?> map, String key) {
        if (map.containsKey(key)) return map.get(key);
        int dot = key.indexOf('.');
        while (dot > 0) {
            if (map.get(key.substring(0, dot)) instanceof Map<?, ?> section) {
                Object found = find(section, key.substring(dot + 1));
                if (found != null) return found;
            }
            dot = key.indexOf('.', dot + 1);
        }
        return null;
    }

    private Map<?, ?> load(String locale) {
        String name = "lang/" + locale + ".yml";
        Path own = plugin.getDataFolder().toPath().resolve(name);
        try (InputStream in = Files.isRegularFile(own) ? Files.newInputStream(own) : plugin.getResource(name)) {
            if (in == null) return Map.of();
            Object root = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return root instanceof Map<?, ?> map ? map : Map.of();
        } catch (Exception e) {
            plugin.getLogger().warning(name + " could not be read: " + e.getMessage());
            return Map.of();
        }
    }
}

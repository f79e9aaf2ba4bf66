/*
 * Stand-in for the Vystorm Core API: core.settings().config(), Core's settings editor. Plug-ins
 * register their config file with a loader and declare their switches; the console lists the
 * switches and sets a value, which writes the file and runs the loader.
 */
package Vystorm.vystorm_core._uiMethods.settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;
import standin.core.Refs;

public final class ConfigEditorInterface {
    private record Config(Plugin plugin, String file, Supplier<String> loader) {}
    private final Map<String, Config> configs = new LinkedHashMap<>();
    private final Map<String, Map<String, String[]>> features = new LinkedHashMap<>();

    /** The loader reads the file again and returns the problem it found, or null. */
    public void register(Plugin plugin, String file, Supplier<String> loader) {
        configs.put(plugin.getName(), new Config(plugin, file, loader));
    }

    /** A switch at path of the plug-in's config file, with label and description (text or ref). */
    public void feature(Plugin plugin, String path, String label, String description) {
        features.computeIfAbsent(plugin.getName(), k -> new LinkedHashMap<>()).put(path, new String[] {label, description});
    }

    /** One line per declared switch with its value in the file, for the viewer. */
    public List<String> list(CommandSender viewer) {
        List<String> lines = new ArrayList<>();
        features.forEach((name, switches) -> {
            Config config = configs.get(name);
            YamlConfiguration yaml = config == null ? new YamlConfiguration() : YamlConfiguration.loadConfiguration(file(config));
            switches.forEach((path, text) -> lines.add(name + " " + path + " = "
                    + (yaml.contains(path) ? yaml.get(path) : "(default)") + " : "
                    + Refs.resolve(text[0], viewer) + " - " + Refs.resolve(text[1], viewer)));
        });
        return lines;
    }

    /** Writes the value (read as YAML) to the plug-in's config file and runs its loader; the problem or null. */
    public String set(String plugin, String path, String value) throws Exception {
        Config config = configs.get(plugin);
        if (config == null) return "no config registered for " + plugin;
        YamlConfiguration yaml = new YamlConfiguration();
        File file = file(config);
        if (file.exists()) yaml.loadFromString(Files.readString(file.toPath()));
        yaml.set(path, new Yaml().load(value));
        Files.writeString(file.toPath(), yaml.saveToString(), StandardCharsets.UTF_8);
        return config.loader.get();
    }

    private static File file(Config config) { return new File(config.plugin.getDataFolder(), config.file); }
}

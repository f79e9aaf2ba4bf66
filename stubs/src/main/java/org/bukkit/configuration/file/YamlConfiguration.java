/*
 * Stand-in for the Paper API: org.bukkit.configuration.file.YamlConfiguration, a configuration
 * read and written as YAML with SnakeYAML.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Turns the section tree into two-space block YAML under a "#" header, and turns YAML text back
 * into nested sections. Unlike Paper, this stub drops any comments in the loaded text rather than
 * keeping them.
 */
public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String dump = new Yaml(dumper).dump(plain(this));
        StringBuilder header = new StringBuilder();
        for (String line : options().getHeader()) header.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        if (!header.isEmpty()) header.append('\n');
        return header + (dump.equals("{}\n") ? "" : dump);
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? plain(s) : v));
        return out;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            // SafeConstructor leaves a map with a "==" key as a plain section, whereas Paper
            // rebuilds a serialized object from it.
            input = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (input != null) fill(this, (Map<?, ?>) input);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> input) {
        input.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) fill(section.createSection(String.valueOf(k)), m);
            else section.set(String.valueOf(k), v);
        });
    }

    /** The file's configuration; a file that is missing or unreadable gives an empty one (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException missing) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            standin.Log.line("[SEVERE] Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            standin.Log.line("[SEVERE] Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}

/*
 * Validates YAML files before the plugin relies on them or writes over them. problem only tries to
 * parse a file and reports where it breaks, and describe turns the parser's message into "line N,
 * column M: reason". readConfig reloads config.yml only when that check passes. backup uses the
 * same check to copy a broken data file aside. repaired goes further for data files: it loads
 * them, walks the entry structure, and throws on the first mismatch.
 */
package at.pelnolin.vystormsnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Checks for hand-edited YAML files.
 *
 * <ul>
 *   <li>{@link #problem} for config.yml - the operator owns the file, it is not
 *       overwritten.</li>
 *   <li>{@link #repaired} for the data files - loads one and checks its shape.</li>
 *   <li>{@link #backup} - a malformed file gets a copy of its text before it is
 *       written again.</li>
 * </ul>
 */
final class YamlCheck {

    /** How a YAML error announces its position. */
    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {}

    /**
     * Loads a data file and checks its shape: every entry under {@code root} is a
     * section with a non-negative numeric key, a UUID author and UUID lists; moderation
     * holds are only allowed in the exhibits file.
     *
     * @throws IOException where the shape is wrong
     */
    static YamlConfiguration repaired(Path file, String root) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        // load throws InvalidConfigurationException for text that does not parse and IOException
        // for a file it cannot read; the shape checks below run only after a successful load.
        yaml.load(file.toFile());

        ConfigurationSection entries = yaml.getConfigurationSection(root);
        // A missing root section is accepted only when the file is empty or contains holds. A root
        // key that is not a section, or other top-level keys without root or holds, is rejected.
        if (entries == null && (yaml.contains(root) || (!yaml.getKeys(false).isEmpty() && !yaml.contains("holds")))) {
            throw new IOException("Expected a " + root + " section");
        }
        if (entries != null) for (String key : entries.getKeys(false)) {
            // A non-numeric key makes parseInt throw NumberFormatException, which reaches the
            // caller as it is rather than as an IOException.
            if (Integer.parseInt(key) < 0 || !entries.isConfigurationSection(key)) {
                throw new IOException("Invalid map " + key);
            }
            // A missing or malformed by value fails UUID.fromString with IllegalArgumentException,
            // which also bypasses the IOException path.
            UUID.fromString(entries.getString(key + ".by", ""));
            for (String path : List.of("likes", "notified")) {
                // An absent list is allowed; getStringList then returns nothing to check, so only
                // a value that is present but not a list fails here.
                if (entries.contains(key + "." + path) && !entries.isList(key + "." + path)) {
                    throw new IOException("Invalid " + path + " for " + key);
                }
                for (String uuid : entries.getStringList(key + "." + path)) UUID.fromString(uuid);
            }
        }
        if (yaml.contains("holds")) {
            ConfigurationSection holds = yaml.getConfigurationSection("holds");
            // Holds are allowed only in the exhibits file; anywhere else, or when holds is not a
            // section, the file is rejected.
            if (!root.equals("exhibits") || holds == null) {
                throw new IOException("Invalid moderation holds");
            }
            for (String key : holds.getKeys(false)) {
                // Each hold needs a non-negative integer key and a string value.
                if (Integer.parseInt(key) < 0 || !holds.isString(key)) {
                    throw new IOException("Invalid hold " + key);
                }
            }
        }
        return yaml;
    }

    /**
     * Where the file breaks - or null if it parses or is not there.
     */
    static String problem(File file) {
        // A missing path counts as no problem, so callers can tell absence apart from breakage.
        if (file == null || !file.isFile()) return null;
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException bad) {
            return describe(bad);
        } catch (IOException | RuntimeException gone) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // returning null, which would read as success.
            return String.valueOf(gone.getMessage());
        }
    }

    /**
     * A parse error as a position - plus the parser's own words that came before
     * the marked line, if any. No snippet.
     */
    static String describe(Throwable bad) {
        String trouble = String.valueOf(bad.getMessage());
        String at = null;
        String why = null;
        String pending = null;
        // Keeps the last meaningful line seen before each position marker. A later marker
        // overwrites both the position and its reason, so the last marker wins.
        for (String line : trouble.split("\\R")) {
            Matcher where = MARK.matcher(line);
            if (where.find()) {
                at = "line " + where.group(1) + ", column " + where.group(2);
                why = pending;
                continue;
            }
            String words = line.strip();
            // '^' is the parser's pointer under the marked line; indented lines
            // are the quoted excerpt.
            if (words.isEmpty() || words.equals("^") || line.startsWith("    ")) continue;
            // Removes a leading qualified exception name, such as "a.b.ScannerException: ", to
            // leave only the parser's own words.
            pending = words.replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        }
        // When no marker is found, the whole message is returned, trimmed and stripped of that
        // same prefix.
        if (at == null) return trouble.strip().replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        return why == null || why.isBlank() ? at : at + ": " + why;
    }

    /**
     * Loads config.yml, or explains why it does not - with the position.
     *
     * <p>Neither answer overwrites the file: the operator's comments and settings
     * stay untouched on disk.
     *
     * @return where it was broken, or null
     */
    static String readConfig(JavaPlugin plugin, boolean live) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        String broken = problem(file);
        // Only a file that parses is reloaded; otherwise the plugin's current configuration object
        // is left as it was.
        if (broken == null) {
            plugin.reloadConfig();
            return null;
        }
        // live changes only the wording, matching whether settings were already loaded before this
        // call.
        plugin.getLogger().severe("config.yml has a YAML error at " + broken + ". The file was not changed; "
                + (live ? "the last good settings stay active." : "the plugin runs with its default settings.")
                + " Fix the file and reload.");
        return broken;
    }

    /**
     * Secures a file that does not parse before it would otherwise be overwritten:
     * a timestamped copy next to it.
     *
     * @return the copy, or null if the file is all right or could not be copied
     */
    static Path backup(Path file, Logger log) {
        String broken = problem(file.toFile());
        // Returns null both for a file that parses and for a missing one, so nothing is copied in
        // either case.
        if (broken == null) return null;
        // The copy sits next to the original with a yyyyMMdd-HHmmss suffix. Two backups within the
        // same second share a name, and REPLACE_EXISTING keeps the later one.
        Path rescue = file.resolveSibling(file.getFileName() + ".broken-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        try {
            // COPY_ATTRIBUTES carries the original's file timestamps over to the copy.
            Files.copy(file, rescue, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            log.severe(file.getFileName() + " has a YAML error at " + broken + "; it was copied to "
                    + rescue.getFileName() + " before it is written again.");
            return rescue;
        } catch (IOException failure) {
            log.severe(file.getFileName() + " has a YAML error at " + broken + " and could not be copied ("
                    + failure.getMessage() + ").");
            return null;
        }
    }
}

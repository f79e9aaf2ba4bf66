/*
 * Stand-in for the Paper API: org.bukkit.plugin.java.JavaPlugin, the base of a plug-in's main
 * class. The server's loader (standin.paper.PaperPlugins) hands each new instance its plugin.yml,
 * data folder (plugins/<name>) and class loader.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.Log;
import standin.paper.PaperPlugins;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final ClassLoader loader;
    private final Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        PaperPlugins.Loading loading = PaperPlugins.loading();
        description = loading.description();
        loader = loading.loader();
        dataFolder = loading.dataFolder();
        // Bukkit gives each plug-in a PluginLogger that prefixes records with the plug-in's name
        // and passes them to the server log. Here records go only to Log.line as "[LEVEL name]
        // message", and a thrown exception appears only through its toString, with no stack trace.
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                Throwable thrown = record.getThrown();
                Log.line("[" + record.getLevel() + " " + getName() + "] " + new java.util.logging.SimpleFormatter().formatMessage(record)
                        + (thrown == null ? "" : ": " + thrown));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return Bukkit.getServer(); }
    @Override public final boolean isEnabled() { return enabled; }

    /** Called by the server's loader when it enables or disables the plug-in. */
    public final void setEnabled(boolean on) {
        // This method is public here, while Bukkit's setEnabled is protected.
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    /** A file of the plug-in's own jar or class directory, or null. */
    @Override public InputStream getResource(String path) {
        try {
            var url = loader instanceof java.net.URLClassLoader jar ? jar.findResource(path) : loader.getResource(path);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a resource into the data folder, keeping an existing file unless replace. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        // This returns silently, whereas Bukkit's saveResource logs a warning that the file
        // already exists.
        if (target.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            Files.createDirectories(target.toPath().getParent());
            Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": " + e);
        }
    }

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    @Override public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    @Override public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config to " + new File(dataFolder, "config.yml") + ": " + e);
        }
    }

    @Override public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
}

/*
 * Stand-in for the Paper API: org.bukkit.plugin.Plugin.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Unlike Bukkit's Plugin, this declares no onLoad and does not extend TabExecutor.
 */
public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    FileConfiguration getConfig();
    void reloadConfig();
    void saveConfig();
    void saveDefaultConfig();
    InputStream getResource(String path);
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}

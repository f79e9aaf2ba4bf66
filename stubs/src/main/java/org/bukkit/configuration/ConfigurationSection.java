/*
 * Stand-in for the Paper API: org.bukkit.configuration.ConfigurationSection, a map of values and
 * nested sections addressed by dotted paths; getters without a default fall back to the root's
 * defaults.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares only part of Paper's ConfigurationSection; getters such as getItemStack or getLocation,
 * and type checks such as isInt, are absent here.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    boolean contains(String path, boolean ignoreDefault);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    List<?> getList(String path);
    List<?> getList(String path, List<?> def);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
    List<Long> getLongList(String path);
    List<Map<?, ?>> getMapList(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isList(String path);
    boolean isString(String path);
    boolean isConfigurationSection(String path);
}

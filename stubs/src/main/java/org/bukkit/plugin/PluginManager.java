/*
 * Stand-in for the Paper API: org.bukkit.plugin.PluginManager (standin.paper.PaperPlugins).
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * This covers only a few of Bukkit's methods, with no getPlugins, isPluginEnabled or registerEvent
 * without ignoreCancelled.
 */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    void callEvent(Event event);
    Plugin getPlugin(String name);
    void disablePlugin(Plugin plugin);
}

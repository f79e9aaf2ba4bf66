/*
 * Stand-in for the Paper API: org.bukkit.plugin.EventExecutor, passes one event to a listener.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener listener, Event event);
}

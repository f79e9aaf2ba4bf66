/*
 * Stand-in for the Paper API: org.bukkit.event.Event, the base of every event passed through
 * PluginManager.callEvent.
 */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}

/*
 * Stand-in for the Paper API: org.bukkit.event.EventPriority, the one priority the handlers use.
 */
package org.bukkit.event;

public enum EventPriority { NORMAL }

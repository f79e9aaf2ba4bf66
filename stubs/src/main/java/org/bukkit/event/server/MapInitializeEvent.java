/*
 * Stand-in for the Paper API: org.bukkit.event.server.MapInitializeEvent, fired when a stored map
 * is first loaded in a server run.
 */
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.map.MapView;

public class MapInitializeEvent extends Event {
    private final MapView map;

    public MapInitializeEvent(MapView map) { this.map = map; }

    public MapView getMap() { return map; }
}

/*
 * Stand-in for the Paper API: org.bukkit.map.MapRenderer, draws onto a map's canvas when the map
 * is viewed; a contextual renderer gets a canvas per player.
 */
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    public MapRenderer() { this(false); }

    public MapRenderer(boolean contextual) { this.contextual = contextual; }

    public final boolean isContextual() { return contextual; }

    /** Called when the renderer is added to a map. */
    public void initialize(MapView map) {}

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}

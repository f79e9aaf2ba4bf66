/*
 * Stand-in for the Paper API: org.bukkit.inventory.meta.MapMeta, the map a filled map shows.
 */
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    boolean hasMapView();
    MapView getMapView();
    void setMapView(MapView map);
    MapMeta clone();
}

/*
 * Stand-in for the Paper API: org.bukkit.map.MapView, one map id with its renderers
 * (standin.paper.items.Maps keeps them).
 */
package org.bukkit.map;

import java.util.List;
import org.bukkit.World;

public interface MapView {
    int getId();
    World getWorld();
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
    void setLocked(boolean locked);
    void setTrackingPosition(boolean tracking);
    void setUnlimitedTracking(boolean unlimited);
}

/*
 * Stand-in for the Paper API: org.bukkit.map.MapCanvas, a renderer's 128x128 map colour bytes.
 */
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);
}

/*
 * Stand-in server: a map id with its renderers and their canvases (org.bukkit.map.MapView).
 */
package standin.paper.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.World;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class PaperMapView implements MapView {
    private final int id;
    private final World world;
    private boolean locked, tracking = true, unlimited;
    final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    /** Per renderer: the canvas of each viewer (contextual) or the shared one (key null). */
    final Map<MapRenderer, Map<UUID, Canvas>> canvases = new HashMap<>();

    public PaperMapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() { return id; }
    public World getWorld() { return world; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void addRenderer(MapRenderer renderer) {
        if (renderers.contains(renderer)) return;
        renderers.add(renderer);
        renderer.initialize(this);
    }

    public boolean removeRenderer(MapRenderer renderer) {
        synchronized (canvases) {
            canvases.remove(renderer);
        }
        return renderers.remove(renderer);
    }

    /**
     * Each of these three setters only stores its flag, which nothing in this class reads; on a
     * Paper server they change the map's saved data.
     */
    public void setLocked(boolean locked) { this.locked = locked; }
    public void setTrackingPosition(boolean tracking) { this.tracking = tracking; }
    public void setUnlimitedTracking(boolean unlimited) { this.unlimited = unlimited; }

    static final class Canvas implements MapCanvas {
        final byte[] pixels = new byte[128 * 128];

        Canvas() { Arrays.fill(pixels, (byte) -1); }

        public void setPixel(int x, int y, byte color) {
            if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
        }
    }
}

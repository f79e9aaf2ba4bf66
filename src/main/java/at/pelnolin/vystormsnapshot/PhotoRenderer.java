/*
 * Paints a row-major array of map colour bytes onto a Bukkit map canvas exactly once. The bytes
 * come lazily from a supplier, which is polled again no sooner than 30 seconds after each null
 * answer. The clock is injectable, so retry timing can be driven without real time.
 */
package at.pelnolin.vystormsnapshot;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** Draws a photo pixel-for-pixel onto one map's canvas. */
final class PhotoRenderer extends MapRenderer {
    private Supplier<byte[]> source;
    private final LongSupplier clock;
    private boolean drawn;
    private long retryAt;

    PhotoRenderer(byte[] colors) {
        this(() -> colors);
    }

    PhotoRenderer(Supplier<byte[]> source) {
        this(source, System::currentTimeMillis);
    }

    PhotoRenderer(Supplier<byte[]> source, LongSupplier clock) {
        // Non-contextual, so one canvas is shared by every player and a single draw serves them
        // all.
        super(false);
        this.source = source;
        this.clock = clock;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        if (drawn) {
            return;
        }
        long now = clock.getAsLong();
        if (now < retryAt) {
            return;
        }
        byte[] colors = source.get();
        if (colors == null) {
            // Pixels not available yet; ask the source again in 30 seconds.
            retryAt = now + 30000;
            return;
        }
        // Clearing the supplier releases whatever it captured; drawn then ends every later call
        // early, since the canvas keeps its pixels.
        source = null;
        drawn = true;
        for (int i = 0; i < colors.length; i++) {
            // Index i maps to a 128-wide grid row by row; for example, i = 300 gives x = 44, y =
            // 2.
            canvas.setPixel(i % 128, i / 128, colors[i]);
        }
    }
}

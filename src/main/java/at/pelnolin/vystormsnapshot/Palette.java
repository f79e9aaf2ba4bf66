/*
 * Converts RGB values to map-colour bytes through an injected matcher, and bytes back to RGB
 * through an injected colour source, memoising each. match caches answers in a map per
 * 5-bit-per-channel bucket. matchFine uses a lazily allocated table keyed by 6 bits per channel.
 * shown caches one colour per byte.
 */
package at.pelnolin.vystormsnapshot;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import org.bukkit.map.MapPalette;

/**
 * Matches RGB colours to map-colour bytes at two resolutions: a cached coarse match
 * for per-pixel calls and a memoised 6-bit match. The matcher and the colour source
 * are injectable, so the class can be used without a running server.
 */
final class Palette {
    /** Lookups are cached per quantised colour. */
    private final Map<Integer, Byte> cache = new HashMap<>();
    private final IntUnaryOperator matcher, colours;
    private short[] fine;
    /** Displayed colour per map-colour byte, filled on first use. */
    private final int[] shown = new int[256];
    private final boolean[] known = new boolean[256];
    Palette() {
        // The default colour source drops the alpha byte, so shown returns plain 24-bit RGB.
        this(Palette::bukkitMatch, i -> MapPalette.getColor((byte) i).getRGB() & 0xffffff);
    }
    /** Uses the given matcher (RGB to map-colour index) and colour source (index to RGB). */
    Palette(IntUnaryOperator matcher, IntUnaryOperator colours) {
        this.matcher = matcher;
        this.colours = colours;
    }
    byte match(int rgb) {
        // quantise to 5 bits per channel, centred in its bucket, so similar colours share a cache entry
        rgb = (rgb & 0xf8f8f8) | 0x040404;
        Byte hit = cache.get(rgb);
        if (hit != null) return hit;
        byte index = (byte) matcher.applyAsInt(rgb);
        // The cap bounds the map; colours past it are still matched but are not cached.
        if (cache.size() < 65536) cache.put(rgb, index);
        return index;
    }
    /** Matches at 6 bits per channel, memoising the answer for each bucket. */
    byte matchFine(int r, int g, int b) {
        if (fine == null) {
            // Allocated on the first call with 262144 slots, where -1 marks a bucket not yet
            // matched.
            fine = new short[1 << 18];
            Arrays.fill(fine, (short) -1);
        }
        r = Math.clamp(r, 0, 0xff);
        g = Math.clamp(g, 0, 0xff);
        b = Math.clamp(b, 0, 0xff);
        int key = (r >> 2 << 12) | (g >> 2 << 6) | (b >> 2);
        short hit = fine[key];
        if (hit < 0) {
            // Rebuilds the bucket centre, so red 200 falls in bucket 50 and the matcher is asked
            // about (50<<2)|2 = 202.
            int c = (((key >> 12) << 2) | 2) << 16
                    | (((key >> 6) & 63) << 2 | 2) << 8
                    | (((key & 63) << 2) | 2);
            // Masking to 0..255 keeps every stored answer non-negative and apart from the -1
            // sentinel.
            hit = (short) (matcher.applyAsInt(c) & 0xff);
            fine[key] = hit;
        }
        return (byte) hit;
    }
    int shown(byte index) {
        int i = index & 0xff;
        // known tells an unfilled slot apart from a colour whose value is 0.
        if (!known[i]) {
            shown[i] = colours.applyAsInt(i);
            known[i] = true;
        }
        return shown[i];
    }
    private static int bukkitMatch(int rgb) {
        return MapPalette.matchColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff) & 0xff;
    }
    static Color color(byte index) {
        // Reads MapPalette directly rather than the injected colour source.
        return MapPalette.getColor(index);
    }
}

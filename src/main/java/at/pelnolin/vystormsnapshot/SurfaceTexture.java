/*
 * Holds a decoded image as packed ARGB ints and samples it by normalized coordinates. When one
 * screen pixel covers more than two texels, sampling switches to a lazily built mip chain and
 * blends two neighbouring levels with mix. read checks the header dimensions against the caller's
 * limit before any pixels are decoded. The chain is defined over the square frame of side
 * min(width, height) and is built once and published through a volatile field. composite tints a
 * sampled texel and lays it over a background colour.
 */
package at.pelnolin.vystormsnapshot;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Immutable ARGB texture with mip-mapped sampling for material surfaces. */
final class SurfaceTexture {
    final int width;
    final int height;
    private final int[] pixels;
    /**
     * Null until the first minified sample; a concurrent first build may run twice, but each
     * result is fully built before the volatile write publishes it.
     */
    private volatile int[][] mips;

    SurfaceTexture(BufferedImage image) {
        width = image.getWidth();
        height = image.getHeight();
        // Row-major, one int per pixel, indexed y * width + x.
        pixels = image.getRGB(0, 0, width, height, null, 0, width);
    }

    static SurfaceTexture read(byte[] encoded, int maxDimension) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(encoded))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("Unsupported texture image");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Check the size before decoding the pixels.
                if (width < 1 || height < 1 || width > maxDimension || height > maxDimension) {
                    throw new IOException("Texture dimensions exceed limit");
                }
                return new SurfaceTexture(reader.read(0));
            } finally {
                // Runs in finally so the reader is released even when the size check throws.
                reader.dispose();
            }
        }
    }

    int pixel(int x, int y) {
        // Out-of-range coordinates snap to the nearest edge texel instead of wrapping.
        x = Math.clamp(x, 0, width - 1);
        y = Math.clamp(y, 0, height - 1);
        return pixels[y * width + x];
    }

    int sample(double u, double v) {
        // The 0.999999 cap keeps u = 1 inside the image; with width 16, u = 1 gives x = 15, not
        // 16.
        int x = (int) (Math.clamp(u, 0, 0.999999) * width);
        int y = (int) (Math.clamp(v, 0, 0.999999) * Math.min(width, height));
        return pixel(x, y);
    }

    /** Gamma-correct trilinear fetch; the mip level follows the texel footprint per pixel. */
    int sample(double u, double v, double texelsPerPixel) {
        // The negated test also sends NaN to the plain single-texel fetch.
        if (!(texelsPerPixel > 2)) {
            return sample(u, v);
        }
        int[][] levels = levels();
        // One mip per factor of two, with a half-level bias toward crisper surfaces.
        double level = Math.log(texelsPerPixel) / Math.log(2) - 0.5;
        if (level >= levels.length) {
            // Past the coarsest level, sampling stays on it; a frame of 1 has no chain, so the
            // base image is used.
            return levels.length == 0 ? sample(u, v) : levelSample(levels, levels.length, u, v);
        }
        int floor = (int) level;
        double fraction = level - floor;
        int fine = floor == 0 ? sample(u, v) : levelSample(levels, floor, u, v);
        return mix(fine, levelSample(levels, floor + 1, u, v), fraction);
    }

    private int levelSample(int[][] levels, int level, double u, double v) {
        // Level k has side frame >> k and is stored at levels[k - 1]; with frame 64, level 2 is 16
        // by 16.
        int size = Math.max(1, frame() >> level);
        int[] data = levels[level - 1];
        int x = (int) (Math.clamp(u, 0, 0.999999) * size);
        int y = (int) (Math.clamp(v, 0, 0.999999) * size);
        return data[y * size + x];
    }

    /** Edge of the square frame mip-mapping is defined over. */
    int frame() {
        return Math.min(width, height);
    }

    /** Minified chain, built once on first need; texels are averaged in linear light weighted by alpha. */
    private int[][] levels() {
        int[][] built = mips;
        if (built != null) {
            return built;
        }
        int size = frame();
        int count = 0;
        // Counts halvings down to side 1; frame 64 yields 6 levels, 32 down to 1.
        for (int s = size; s > 1; s >>= 1) {
            count++;
        }
        built = new int[count][];
        int[] previous = null;
        int prevSize = size;
        for (int k = 0; k < count; k++) {
            int s = Math.max(1, prevSize >> 1);
            int[] out = new int[s * s];
            for (int y = 0; y < s; y++) {
                for (int x = 0; x < s; x++) {
                    double r = 0;
                    double g = 0;
                    double b = 0;
                    double a = 0;
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dx = 0; dx < 2; dx++) {
                            int sx = Math.min(prevSize - 1, x * 2 + dx);
                            int sy = Math.min(prevSize - 1, y * 2 + dy);
                            // The first level reads the base pixels with their full-width stride,
                            // covering only the top-left frame square.
                            int argb = previous == null
                                    ? pixels[sy * width + sx]
                                    : previous[sy * prevSize + sx];
                            // Weighting colour by alpha stops transparent texels from pulling the
                            // average toward their hidden RGB.
                            double alpha = (argb >>> 24) / 255.0;
                            r += Light.linear((argb >> 16) & 0xFF) * alpha;
                            g += Light.linear((argb >> 8) & 0xFF) * alpha;
                            b += Light.linear(argb & 0xFF) * alpha;
                            a += alpha;
                        }
                    }
                    int argb = 0;
                    // An all-transparent footprint stays 0, avoiding a divide by zero.
                    if (a > 0) {
                        // Alpha is the mean of the four; two opaque and two clear texels give 128,
                        // with colour averaged over the opaque pair only.
                        argb = ((int) Math.round(a / 4 * 255) << 24)
                                | (Light.srgb(r / a) << 16)
                                | (Light.srgb(g / a) << 8)
                                | Light.srgb(b / a);
                    }
                    out[y * s + x] = argb;
                }
            }
            built[k] = out;
            previous = out;
            prevSize = s;
        }
        mips = built;
        return built;
    }

    static int mix(int a, int b, double t) {
        // Each side's weight is its alpha times its share; with t = 0.25, opaque a and clear b
        // give a's colour and alpha 191.
        double wa = (a >>> 24) / 255.0 * (1 - t);
        double wb = (b >>> 24) / 255.0 * t;
        double w = wa + wb;
        int alpha = (int) Math.round((a >>> 24) * (1 - t) + (b >>> 24) * t);
        if (w <= 0) {
            // Neither side contributes colour, so only the interpolated alpha survives.
            return alpha << 24;
        }
        int r = Light.srgb((Light.linear((a >> 16) & 0xFF) * wa + Light.linear((b >> 16) & 0xFF) * wb) / w);
        int g = Light.srgb((Light.linear((a >> 8) & 0xFF) * wa + Light.linear((b >> 8) & 0xFF) * wb) / w);
        int blue = Light.srgb((Light.linear(a & 0xFF) * wa + Light.linear(b & 0xFF) * wb) / w);
        return (alpha << 24) | (r << 16) | (g << 8) | blue;
    }

    /** Tints the texel, then blends it over the background by its alpha. */
    static int composite(int argb, int background, int tint, boolean tinted) {
        int rgb = argb & 0xFFFFFF;
        if (tinted) {
            // Each channel is scaled by the tint channel over 255; red 200 under tint red 128
            // gives 100, and a white tint changes nothing.
            rgb = (((rgb >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255) << 16
                    | (((rgb >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255) << 8
                    | ((rgb & 0xFF) * (tint & 0xFF) / 255);
        }
        // The texel's alpha, scaled to 0..1, is the blend factor; the tint's own alpha byte is
        // never read.
        return Optics.blend(background, rgb, (argb >>> 24) / 255.0);
    }
}

/*
 * Converts between sRGB bytes and linear light through two tables built once when the class loads,
 * and averages packed 0xRRGGBB colours in linear light. Example: black and white average to linear
 * 0.5, which srgb() turns into about 188 rather than the byte mean of 128.
 */
package at.pelnolin.vystormsnapshot;

/// Color math in linear light: the maps hold sRGB bytes, and averaging the bytes averages their encoding,
/// not their light.
final class Light {

    private Light() {
    }

    /// sRGB byte to linear light, as fractions.
    private static final double[] LINEAR = new double[256];
    /// Linear light, scaled and quantized to 0..4096, to sRGB byte.
    private static final int[] SRGB = new int[4096 + 1];

    static {
        // The decode table uses the standard sRGB transfer function.
        for (int i = 0; i < 256; i++) {
            double c = i / 255.0;
            LINEAR[i] = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
        for (int i = 0; i <= 4096; i++) {
            double l = i / 4096.0;
            double c = l <= 0.0031308 ? l * 12.92 : 1.055 * Math.pow(l, 1 / 2.4) - 0.055;
            SRGB[i] = (int) Math.round(Math.clamp(c, 0.0, 1.0) * 255);
        }
    }

    static double linear(int channel) {
        return LINEAR[channel & 0xFF];
    }

    static int srgb(double linear) {
        // The negated test also sends NaN to 0.
        if (!(linear > 0)) return 0;
        if (linear >= 1) return 255;
        double at = linear * 4096;
        // Since linear is below 1 here, i is at most 4095, so i + 1 stays inside the 4097-entry
        // table.
        int i = (int) at;
        double t = at - i;
        // Interpolate between the two neighbouring table entries.
        return (int) Math.round(SRGB[i] + (SRGB[i + 1] - SRGB[i]) * t);
    }

    static int average(int[] rgb, int count) {
        if (count <= 0) return 0;
        double r = 0, g = 0, b = 0;
        for (int i = 0; i < count; i++) {
            r += LINEAR[rgb[i] >> 16 & 0xFF];
            g += LINEAR[rgb[i] >> 8 & 0xFF];
            b += LINEAR[rgb[i] & 0xFF];
        }
        return srgb(r / count) << 16 | srgb(g / count) << 8 | srgb(b / count);
    }
}

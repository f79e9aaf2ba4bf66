/*
 * Stand-in for the Paper API: org.bukkit.map.MapPalette, Minecraft's map colours: each base colour
 * in four shades (x180, x220, x255, x135 /255); byte = base * 4 + shade, bases 0 (indices 0-3) clear.
 */
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {
    private static final int[] BASE = {
        0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00, 0xFFFFFF, 0xA4A8B8,
        0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33, 0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19,
        0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99, 0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919,
        0xFAEE4D, 0x5CDBD5, 0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A,
        0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C, 0x4C3223, 0x4C522A,
        0x8E3C2E, 0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86, 0x3A8E8C, 0x562C3E, 0x14B485, 0x646464,
        0xD8AF93, 0x7FA796};
    private static final int[] SHADES = {180, 220, 255, 135};
    private static final Color[] COLORS = new Color[BASE.length * 4];

    static {
        for (int i = 0; i < COLORS.length; i++) {
            int rgb = BASE[i / 4], m = SHADES[i % 4];
            COLORS[i] = i < 4 ? new Color(0, 0, 0, 0)
                    : new Color((rgb >> 16) * m / 255, (rgb >> 8 & 0xFF) * m / 255, (rgb & 0xFF) * m / 255);
        }
    }

    private MapPalette() {}

    /** The colour of a map byte; indices past the table throw IndexOutOfBoundsException. */
    public static Color getColor(byte index) { return COLORS[index & 0xFF]; }

    /** The nearest opaque map colour by weighted RGB distance. */
    public static byte matchColor(int r, int g, int b) { return matchColor(new Color(r, g, b)); }

    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) return 0;
        int best = 4;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 4; i < COLORS.length; i++) {
            Color c = COLORS[i];
            double mean = (c.getRed() + color.getRed()) / 2.0;
            double dr = c.getRed() - color.getRed(), dg = c.getGreen() - color.getGreen(), db = c.getBlue() - color.getBlue();
            double d = (2 + mean / 256) * dr * dr + 4 * dg * dg + (2 + (255 - mean) / 256) * db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return (byte) best;
    }
}

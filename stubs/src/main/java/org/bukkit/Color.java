/*
 * Stand-in for the Paper API: org.bukkit.Color, an RGB colour.
 */
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    private final int rgb;

    /**
     * Drops bits above the low 24, where Bukkit's fromRGB throws instead.
     */
    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) { return new Color(rgb); }

    public int asRGB() { return rgb; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return String.format("#%06X", rgb); }
}

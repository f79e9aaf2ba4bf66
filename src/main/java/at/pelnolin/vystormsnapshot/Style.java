/*
 * Defines the photo styles as per-pixel color transforms, plus the frame overlay, each with a
 * config id and a menu icon. apply takes one packed RGB pixel and its position and returns a
 * packed RGB value with the alpha bits cleared. Every style works from the pixel's luma, and
 * VINTAGE and NOIR also darken with distance from the center through vignette. Frame.covers
 * decides per pixel whether the frame color replaces it. parse maps user input to a constant, or
 * to null when nothing matches.
 */
package at.pelnolin.vystormsnapshot;

import java.util.Locale;

import org.bukkit.Material;

/** Color grading and the film frame - pure functions of their inputs. */
enum Style {

    COLOR("color", Material.RED_DYE),
    BLACK_WHITE("black-white", Material.GRAY_DYE),
    SEPIA("sepia", Material.BROWN_DYE),
    VINTAGE("vintage", Material.ORANGE_DYE),
    NOIR("noir", Material.BLACK_DYE),
    VIVID("vivid", Material.LIME_DYE);

    final String id;
    final Material icon;

    Style(String id, Material icon) {
        this.id = id;
        this.icon = icon;
    }

    /** null for an unknown id - the caller knows what it wanted to say to the player. */
    static Style parse(String input) {
        if (input == null) return null;
        // Trimming, lowercasing and turning underscores into hyphens lets " BLACK_WHITE " find
        // black-white.
        String wanted = input.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (Style style : values()) {
            if (style.id.equals(wanted)) return style;
        }
        return null;
    }

    /**
     * One pixel. The pixel's position matters: a vignette needs it, the rest does
     * not.
     */
    int apply(int rgb, int px, int py, int width, int height) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // The standard luma weights reduce the pixel to perceived brightness, so pure white gives
        // 255 and pure black 0.
        double luma = 0.299 * r + 0.587 * g + 0.114 * b;
        return switch (this) {
            // Masking drops the alpha byte, so COLOR returns the same 24-bit form as the styles
            // built through rgb().
            case COLOR -> rgb & 0xFFFFFF;
            case BLACK_WHITE -> rgb(luma, luma, luma);
            // Classic tone rotation, mostly onto red.
            case SEPIA -> rgb(luma * 1.07 + 20, luma * 0.87 + 12, luma * 0.62);
            // Faded blacks (a lifted floor), muted colors, darker towards the
            // corners.
            case VINTAGE -> {
                // With strength 0.30, the middle keeps full brightness and the corners fall to
                // 0.70 of it.
                double vig = vignette(px, py, width, height, 0.30);
                double tr = (r * 0.85 + luma * 0.15 + 28) * vig;
                double tg = (g * 0.80 + luma * 0.20 + 18) * vig;
                double tb = (b * 0.65 + luma * 0.35 + 8) * vig;
                yield rgb(tr, tg, tb);
            }
            // Hard photograph: contrast, dark border.
            case NOIR -> {
                // Stretches contrast around mid grey: luma 128 becomes 118 and 200 becomes 240.4,
                // while 50 drops below zero and clamps to 0.
                double c = (luma - 128) * 1.7 + 118;
                double vig = vignette(px, py, width, height, 0.45);
                double cv = c * vig;
                yield rgb(cv, cv, cv);
            }
            // Moves each channel 60% further away from the pixel's grey; a pixel that is already
            // grey stays unchanged.
            case VIVID -> rgb(luma + (r - luma) * 1.6, luma + (g - luma) * 1.6, luma + (b - luma) * 1.6);
        };
    }

    /** 1 in the middle, darkens towards the edges. */
    static double vignette(int px, int py, int width, int height, double s) {
        // map to -1..1, distance from the middle
        double nx = (px + 0.5) / width * 2 - 1;
        double ny = (py + 0.5) / height * 2 - 1;
        // Squared distance is halved and capped at 1: 0 in the center, 0.5 at the middle of an
        // edge, 1 in a corner. With s = 0.30 these give 1, 0.925 and 0.70.
        double d = Math.min(1.0, (nx * nx + ny * ny) / 2);
        return 1 - s * d * d;
    }

    static int rgb(double r, double g, double b) {
        // Packs the channels as 0xRRGGBB after each one has been clamped, so no channel can spill
        // into its neighbor.
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(double v) {
        // Clamping before rounding keeps every channel within 0..255: -14.6 becomes 0 and 240.4
        // becomes 240.
        return (int) Math.round(Math.clamp(v, 0, 255));
    }

    /** The polaroid frame drawn onto the print. */
    enum Frame {
        /**
         * NONE's color is never drawn, because covers returns false for every pixel.
         */
        NONE("none", Material.GLASS_PANE, 0),
        WHITE("white", Material.WHITE_STAINED_GLASS_PANE, 0xF4F1E8),
        BLACK("black", Material.BLACK_STAINED_GLASS_PANE, 0x161616);

        final String id;
        final Material icon;
        final int color;

        Frame(String id, Material icon, int color) {
            this.id = id;
            this.icon = icon;
            this.color = color;
        }

        static Frame parse(String input) {
            if (input == null) return null;
            // There is no underscore mapping here; no frame id contains a hyphen.
            String wanted = input.trim().toLowerCase(Locale.ROOT);
            for (Frame frame : values()) {
                if (frame.id.equals(wanted)) return frame;
            }
            return null;
        }

        /** Whether this pixel is part of the frame. */
        boolean covers(int px, int py, int width, int height) {
            if (this == NONE) return false;
            // The border is one twentieth of the shorter side, but at least 3 pixels. A 128x128
            // image gets 6, and the WHITE frame gets an 18-pixel bottom.
            int edge = Math.max(3, Math.min(width, height) / 20);
            // The lower edge is wider in the white frame: the caption.
            int bottom = this == WHITE ? edge * 3 : edge;
            boolean horizontal = px < edge || px >= width - edge;
            boolean vertical = py < edge || py >= height - bottom;
            return horizontal || vertical;
        }
    }
}

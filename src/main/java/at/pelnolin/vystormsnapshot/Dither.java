/*
 * Converts a stream of RGB pixels, row by row, into palette indices and carries each pixel's
 * rounding error forward in Floyd–Steinberg style. Use one instance per image width: call pixel or
 * skip for each x of a row from left to right, then nextRow before the next row starts. current
 * holds the error arriving in this row and next the error for the row below. The error passed on
 * is scaled by how much the input differs from neighbours already seen, so flat areas take the
 * nearest color without grain.
 */
package at.pelnolin.vystormsnapshot;

import java.util.Arrays;

/**
 * A floyd-steinberg dither: diffuses each pixel's palette error onto its neighbours,
 * distributing the lost color instead of banding it.
 */
final class Dither {
    /** Hard limit for one channel's accumulated error. */
    static final int MAX_ERROR = 48;

    /** Limit for one pixel's own error before it is spread. */
    static final int OWN_ERROR = 10;

    /**
     * Activity between these values fades the error spreading linearly in. Only colors
     * that actually alternate create grain, areas of one color stay clean.
     */
    static final int CALM = 4;
    static final int ACTIVE = 16;

    private static final int NONE = -1;

    private final int width;
    /** Three channels per column plus one buffer column per edge. */
    private float[] current;
    private float[] next;
    /** Input colors of the neighbouring activity rows, -1 for no input. */
    private int[] above;
    /**
     * Inputs of the current row so far, which the next pixel reads as its left neighbour.
     */
    private int[] row;

    Dither(int width) {
        this.width = width;
        this.current = new float[(width + 2) * 3];
        this.next = new float[(width + 2) * 3];
        this.above = new int[width];
        this.row = new int[width];
        Arrays.fill(above, NONE);
        Arrays.fill(row, NONE);
    }

    /** The palette color index of the pixel, diffusing the leftover error. */
    byte pixel(int x, int rgb, Palette palette) {
        // Column x is stored at (x + 1) * 3, so x = 0 uses entries 3 to 5.
        int base = (x + 1) * 3;
        // Incoming error is first limited to ±48 and then added to the channel. The sum is clamped
        // to 0–255 only for matching, so the error is measured from the unclamped value: a channel
        // of 250 with +20 error matches as 255 but keeps 270 for the error.
        float r = clampError(current[base]) + ((rgb >> 16) & 0xff);
        float g = clampError(current[base + 1]) + ((rgb >> 8) & 0xff);
        float b = clampError(current[base + 2]) + (rgb & 0xff);
        int wr = Math.round(Math.clamp(r, 0, 255));
        int wg = Math.round(Math.clamp(g, 0, 255));
        int wb = Math.round(Math.clamp(b, 0, 255));
        byte index = palette.matchFine(wr, wg, wb);
        int shown = palette.shown(index);
        int input = rgb & 0xffffff;
        // In flat areas the error is not passed on, in detail it is spread to the neighbours
        float share = share(activity(x, input));
        row[x] = input;
        if (share > 0) {
            // Each channel's error is limited to ±10 and then scaled: an error of 25 with activity
            // 10 gives 10 × 0.5 = 5 to spread.
            spread(x, own(r - ((shown >> 16) & 0xff)) * share, own(g - ((shown >> 8) & 0xff)) * share,
                    own(b - (shown & 0xff)) * share);
        }
        return index;
    }

    /** A skipped pixel carries no error. */
    void skip(int x) {
        int base = (x + 1) * 3;
        // Clears any error that was pushed to this pixel and marks it as having no input, so
        // neighbours ignore it when measuring activity; nothing is spread from it.
        current[base] = current[base + 1] = current[base + 2] = 0;
        row[x] = NONE;
    }

    /** Moves to the next row, the two buffers swap places. */
    void nextRow() {
        // The buffer for the next row becomes current, and the old current is cleared for reuse as
        // next. Likewise this row's inputs become above, and the old above is reset to NONE.
        float[] done = current;
        current = next;
        next = done;
        Arrays.fill(next, 0f);
        int[] seen = above;
        above = row;
        row = seen;
        Arrays.fill(row, NONE);
    }

    /** The biggest channel difference of this pixel in its neighbourhood. */
    private int activity(int x, int input) {
        // Compares only with neighbours already processed: above, above-left, above-right and
        // left. In the first row all of them are NONE, so activity is 0 and nothing is spread.
        int most = difference(input, above[x]);
        if (x > 0) {
            most = Math.max(most, Math.max(difference(input, row[x - 1]), difference(input, above[x - 1])));
        }
        if (x + 1 < width) {
            most = Math.max(most, difference(input, above[x + 1]));
        }
        return most;
    }

    private static int difference(int a, int b) {
        // A real input is masked to 24 bits and so can never equal -1; NONE therefore always means
        // no neighbour.
        if (b == NONE) {
            return 0;
        }
        return Math.max(Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)),
                Math.max(Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)), Math.abs((a & 0xff) - (b & 0xff))));
    }

    /** How much of the error is passed on, 0 in calm, 1 in detail. */
    static float share(int activity) {
        if (activity <= CALM) {
            return 0;
        }
        if (activity >= ACTIVE) {
            return 1;
        }
        // Activity 10 gives (10 − 4) / 12 = 0.5.
        return (activity - CALM) / (float) (ACTIVE - CALM);
    }

    /**
     * Uses the classic weights: 7/16 to the right in this row, then 3/16, 5/16 and 1/16
     * below-left, below and below-right. Shares that would fall past an edge are dropped, so edge
     * pixels pass on less than their full error.
     */
    private void spread(int x, float er, float eg, float eb) {
        float[] e = {er, eg, eb};
        for (int c = 0; c < 3; c++) {
            if (x + 1 < width) {
                current[(x + 2) * 3 + c] += e[c] * 7 / 16f;
            }
            if (x > 0) {
                next[x * 3 + c] += e[c] * 3 / 16f;
            }
            next[(x + 1) * 3 + c] += e[c] * 5 / 16f;
            if (x + 1 < width) {
                next[(x + 2) * 3 + c] += e[c] / 16f;
            }
        }
    }

    /** Bounds a single error before passing it on. */
    private static float own(float e) {
        return Math.clamp(e, -OWN_ERROR, OWN_ERROR);
    }

    /** Limits the accumulated error. */
    private static float clampError(float e) {
        return Math.clamp(e, -MAX_ERROR, MAX_ERROR);
    }
}

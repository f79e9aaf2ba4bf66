/*
 * Static helpers for the camera: parsing WIDTHxHEIGHT ratios of up to 8 maps per side, cutting
 * 128×128 map tiles out of a full image, cleaning the self-timer steps, placing the selfie
 * viewpoint and naming compass directions.
 */
package at.pelnolin.vystormsnapshot;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Rules of the camera system: aspect ratio parsing, tile cutting, timer steps,
 * selfie placement, compass directions.
 */
final class Format {

    private Format() {}

    /** A WIDTHxHEIGHT aspect ratio in maps, or null when the pattern is wrong or out of range. */
    static int[] parse(String text) {
        if (text == null) {
            return null;
        }
        // Splitting with -1 keeps empty parts, so "3x" gives two parts and fails in parseInt,
        // while "3x2x1" gives three parts and is rejected.
        String[] parts = text.trim().toLowerCase(Locale.ROOT).split("x", -1);
        if (parts.length != 2) {
            return null;
        }
        try {
            int w = Integer.parseInt(parts[0]);
            int h = Integer.parseInt(parts[1]);
            // "3x2" gives {3, 2}; "0x4" and "9x1" are out of range and give null.
            return w >= 1 && w <= 8 && h >= 1 && h <= 8 ? new int[]{w, h} : null;
        } catch (NumberFormatException wrong) {
            return null;
        }
    }

    /** Extracts one 128x128 tile of a full image. */
    static byte[] tile(byte[] pixels, int width, int tx, int ty) {
        // 16384 = 128 × 128 bytes. The pixels are row-major with width columns, and the requested
        // tile must lie inside the image, otherwise arraycopy throws.
        byte[] out = new byte[16384];
        for (int y = 0; y < 128; y++) {
            // The source offset for width 256, tile (1, 0) and y = 0 is 128, the start of the
            // right-hand tile.
            System.arraycopy(pixels, (ty * 128 + y) * width + tx * 128, out, y * 128, 128);
        }
        return out;
    }

    /** The cleaned self-timer steps, or just 0 when none is valid. */
    static List<Integer> timers(List<Integer> configured) {
        // The TreeSet sorts the steps and drops duplicates: [10, 3, null, 40, 3] gives [3, 10].
        // The returned list cannot be modified.
        TreeSet<Integer> set = new TreeSet<>();
        for (Integer seconds : configured) {
            if (seconds != null && seconds >= 0 && seconds <= 30) {
                set.add(seconds);
            }
        }
        if (set.isEmpty()) {
            set.add(0);
        }
        return List.copyOf(set);
    }

    /**
     * The selfie position: up to three blocks in front of the face, facing back, stopped
     * short of the first wall. The pitch is mirrored and kept within 30 degrees.
     */
    static Location selfie(Location eye) {
        Vector forward = eye.getDirection().setY(0).normalize();
        double distance = 3.0;
        if (eye.getWorld() != null) {
            RayTraceResult hit = eye.getWorld().rayTraceBlocks(eye, forward, distance,
                    FluidCollisionMode.NEVER, true);
            if (hit != null) {
                // Stops 0.2 short of the hit point so the view stays out of the wall, and never
                // goes below 0.
                distance = Math.max(0, hit.getHitPosition().distance(eye.toVector()) - 0.2);
            }
        }
        Location spot = eye.clone().add(forward.multiply(distance));
        // Turns the view around to face the player, and mirrors the pitch: looking down at 45
        // gives −45, which is then limited to −30.
        spot.setYaw(eye.getYaw() + 180);
        spot.setPitch(Math.clamp(-eye.getPitch(), -30, 30));
        return spot;
    }

    /** The compass direction for a yaw, 0 yaw looking south. */
    static String facing(float yaw) {
        String[] names = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        // Each name covers 45 degrees: yaw 100 rounds to 2 (W), and yaw −90 rounds to −2, which
        // floorMod turns into 6 (E).
        return names[Math.floorMod(Math.round(yaw / 45f), 8)];
    }
}

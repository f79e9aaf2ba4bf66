/*
 * Stateless maths for rendering a photo. It builds a camera basis from yaw, pitch and field of
 * view and casts one unit ray per pixel. It also gives the daylight fraction from world time, the
 * sky colour for a ray, face and light shading with a flash, and fog blending. All colours are
 * packed 0xRRGGBB ints.
 */
package at.pelnolin.vystormsnapshot;

import org.bukkit.util.Vector;

/// Pure optics of the camera model: projection, per block-face shading and fog as functions,
/// independent of server and state.

public final class Optics {

  /**
   * Side length of a photo in pixels; the short ray() overload uses it for both dimensions.
   */
  public static final int SIZE = 128;

    private Optics() {
    }

    public enum Face {UP, DOWN, NORTH_SOUTH, EAST_WEST}

    /// Unit view direction [x, y, z] from heading and pitch, exactly as the camera looks
    /// (Minecraft convention: yaw 0 looks south, pitch -90 straight up).
    public static double[] forward(double yaw, double pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        // Example: yaw 0, pitch 0 gives (0, 0, 1); pitch -90 gives (0, 1, 0).
        return new double[]{-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)};
    }

  /// Unit ray direction of photo pixel (px, py) through a SIZE×SIZE viewport at the given fov.
  public static double[] ray(double yaw, double pitch, double fovDegrees, int px, int py) {
    return ray(yaw, pitch, fovDegrees, px, py, SIZE, SIZE);
  }

  public static double[] ray(double yaw, double pitch, double fovDegrees, int px, int py,
                             int width, int height) {
    // Adding 0.5 aims each ray at the pixel centre.
    return new Camera(yaw, pitch, fovDegrees, width, height)
        .ray(px + 0.5, py + 0.5);
  }

  /// The camera basis, computed once per shot: forward, right and up.
  ///
  /// `width`/`height` set the frame's shape: pixels are square, so the vertical extent scales with
  /// height / width.
  public static final class Camera {
    private final double[] f, right, up;
    private final double tan;
    final int width, height;

    public Camera(double yaw, double pitch, double fovDegrees, int width, int height) {
      f = forward(yaw, pitch);
      double y = Math.toRadians(yaw);
      // right lies in the horizontal plane, perpendicular to the heading, so the camera never
      // rolls.
      right = new double[]{-Math.cos(y), 0, -Math.sin(y)};
      // up is right × forward, so it tilts with pitch and stays at a right angle to both.
      up = new double[]{
          right[1] * f[2] - right[2] * f[1],
          right[2] * f[0] - right[0] * f[2],
          right[0] * f[1] - right[1] * f[0]};
      // At unit depth the frame reaches ±tan sideways; for 90 degrees that is ±1.
      tan = Math.tan(Math.toRadians(fovDegrees) / 2);
      this.width = width;
      this.height = height;
    }

    /// *px*/*py* are continuous: pixel *p* covers [p, p+1), its center is *p*+0.5.
    public double[] ray(double px, double py) {
      double u = (px / width * 2 - 1) * tan;
      // Example: width 128 and height 64 halve the vertical extent, so pixels stay square; rows
      // grow downward, hence 1 minus.
      double v = (1 - py / height * 2) * tan * height / width;
      double[] d = {
          f[0] + right[0] * u + up[0] * v,
          f[1] + right[1] * u + up[1] * v,
          f[2] + right[2] * u + up[2] * v};
      double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
      return new double[]{d[0] / length, d[1] / length, d[2] / length};
    }

    /// Whether a point *offset* blocks from the camera lies inside the view frustum that `ray()` casts.
    boolean inFrame(Vector offset) {
      // The same half-extents as ray() bound both axes, so a point passes exactly when some ray in
      // the frame points at it.
      double depth = project(offset, f);
      return depth > 0 && Math.abs(project(offset, right)) <= depth * tan
          && Math.abs(project(offset, up)) <= depth * tan * height / width;
    }

    private static double project(Vector v, double[] axis) {
      return v.getX() * axis[0] + v.getY() * axis[1] + v.getZ() * axis[2];
    }

    /// World width covered by one pixel at the given distance.
    public double pixelWidth(double distance) {
      // Example: at 90 degrees (tan 1) and width 128, one pixel spans 20 / 128, about 0.16 blocks,
      // at distance 10.
      return distance * 2 * tan / width;
    }
  }

    /// The daylight fraction from world time in ticks: 1 by day, 0.15 by night, eased in between.
    public static double daylight(long time) {
        // Example: tick 12900 is halfway through the dusk ramp and gives 1 - 0.5 × 0.85 = 0.575.
        long t = Math.floorMod(time, 24000L);
        if (t < 12000L) return 1.0;
        if (t < 13800L) return 1.0 - (t - 12000L) / 1800.0 * 0.85;
        if (t < 22200L) return 0.15;
        return 0.15 + (t - 22200L) / 1800.0 * 0.85;
    }

    /// Sky colour for a ray's dy at the given daylight: horizon to zenith, day blended with night.
    public static int sky(double dy, double daylight) {
        int day = blend(0xA9CCF5, 0x5A8FD8, Math.clamp(dy, 0, 1));
        int night = blend(0x1A2140, 0x070A18, Math.clamp(dy, 0, 1));
        // Maps daylight 0.15 to full night and 1 to full day.
        int color = blend(night, day, Math.clamp((daylight - 0.15) / 0.85, 0, 1));
        // Below the horizon the sky darkens toward a dark grey.
        return dy < 0 ? blend(color, 0x2B2B2B, Math.clamp(-dy * 2, 0, 0.6)) : color;
    }

    /// Diffuse term of a vanilla-shaded face.
    public static double face(Face face) {
        return switch (face) {
            case UP -> 1.0;
            case DOWN -> 0.5;
            case NORTH_SOUTH -> 0.8;
            case EAST_WEST -> 0.65;
        };
    }

  /// A flash lights hits within range, fading out toward its edge; it never darkens.
  public static double flash(double light, double distance, double range) {
    // Example: range 20, distance 10, light 0.3 gives max(0.3, 0.95 - 0.3) = 0.65.
    return range <= 0 || distance >= range ? light : Math.max(light, 0.95 - 0.6 * distance / range);
  }

    /// Final light level of a face hit: sky vs block light, floored at 0.22.
    public static double light(int skyLight, int blockLight, double daylight) {
        // Sky light is dimmed by daylight while block light is not. Example: sky 15, daylight 0.15
        // and block 8 give 8 / 15, so 0.22 + 0.78 × 0.533 ≈ 0.64.
        double level = Math.max(skyLight * daylight, blockLight) / 15.0;
        return 0.22 + 0.78 * Math.clamp(level, 0, 1);
    }

    /// Shade a base colour for a face at a distance, fading into fog.
    public static int shade(int base, Face face, double light, double distance, double maxDistance, int fog) {
        int lit = scale(base, face(face) * light);
        double t = Math.clamp(distance / maxDistance, 0, 1);
        // Fog grows with the square of relative distance and tops out at 70 percent at
        // maxDistance.
        return blend(lit, fog, t * t * 0.7);
    }

    public static int scale(int rgb, double factor) {
        // Each channel is clamped, so factors above 1 saturate at 255 instead of spilling into the
        // next channel.
        int r = Math.clamp(Math.round((rgb >> 16 & 0xFF) * factor), 0, 255);
        int g = Math.clamp(Math.round((rgb >> 8 & 0xFF) * factor), 0, 255);
        int b = Math.clamp(Math.round((rgb & 0xFF) * factor), 0, 255);
        return r << 16 | g << 8 | b;
    }

    public static int blend(int a, int b, double t) {
        // t is clamped to 0..1, so 0 returns a and 1 returns b.
        t = Math.clamp(t, 0, 1);
        int r = (int) Math.round((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
        int g = (int) Math.round((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
        int bl = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }
}

/*
 * Models a player as six axis-aligned boxes (head, body, two arms, two legs) in a frame rotated by
 * yaw about the feet. A ray is moved into that frame and traced against every box, and the nearest
 * hit is textured from the skin image. The base layer can be blended with the overlay layer.
 */
package at.pelnolin.vystormsnapshot;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class PlayerFigure {
	record Skin(SurfaceTexture image, boolean slim) {}
	record Hit(double distance, int color, BlockFace face) {}
	private record Part(BoundingBox box, int u, int v, int overlayU, int overlayV, int width, int height, int depth) {}

	private final Skin skin;
	private final Vector feet;
	private final double cos;
	private final double sin;
	/**
	 * Size of one model unit: the figure is 32 units tall, so a height of 1.8 gives 0.05625 per
	 * unit; heights are clamped to 0.5–4 first.
	 */
	private final double unit;
	private final List<Part> parts = new ArrayList<>();

	PlayerFigure(Skin skin, Vector feet, double yaw, double height) {
		this.skin = skin;
		this.feet = feet.clone();
		this.cos = Math.cos(Math.toRadians(yaw));
		this.sin = Math.sin(Math.toRadians(yaw));
		this.unit = Math.clamp(height, .5, 4) / 32;
		// Skins only 32 pixels high have no separate left-limb texture, so the left arm and leg
		// below reuse the right-side coordinates.
		boolean old = skin.image().height == 32;
		// Arguments are the box origin and size in model units, then the base and overlay texture
		// origins; this is the 8×8×8 head spanning y 24–32.
		part(-4, 24, -4, 8, 8, 8, 0, 0, 32, 0);
		part(-4, 12, -2, 8, 12, 4, 16, 16, 16, 32);
		int arm = skin.slim() ? 3 : 4;
		part(-4 - arm, 12, -2, arm, 12, 4, 40, 16, 40, 32);
		part(4, 12, -2, arm, 12, 4, old ? 40 : 32, old ? 16 : 48, 48, 48);
		part(-4, 0, -2, 4, 12, 4, 0, 16, 0, 32);
		part(0, 0, -2, 4, 12, 4, old ? 0 : 16, old ? 16 : 48, 0, 48);
	}

	private void part(double x, double y, double z, int w, int h, int d, int u, int v, int ou, int ov) {
		parts.add(new Part(new BoundingBox(x * unit, y * unit, z * unit, (x + w) * unit, (y + h) * unit, (z + d) * unit),
				u, v, ou, ov, w, h, d));
	}

	Hit hit(Vector origin, Vector direction, double max) {
		// Only the origin is shifted by the feet; both vectors are then rotated, which keeps
		// distances unchanged.
		Vector o = local(origin.clone().subtract(feet));
		Vector d = local(direction);
		Hit best = null;
		for (Part part : parts) {
			// Passing the best distance so far as the trace limit lets farther boxes be rejected
			// early.
			RayTraceResult hit = part.box.rayTrace(o, d, best == null ? max : best.distance());
			if (hit == null) continue;
			double distance = hit.getHitPosition().distance(o);
			if (best != null && distance >= best.distance) continue;
			Vector p = hit.getHitPosition();
			BoundingBox b = part.box;
			BlockFace face = hit.getHitBlockFace();
			if (face == null) continue;
			// Normalizes the hit point to 0–1 within the box on each axis, to be mapped onto the
			// face's texture rectangle.
			double x = (p.getX() - b.getMinX()) / b.getWidthX();
			double y = (p.getY() - b.getMinY()) / b.getHeight();
			double z = (p.getZ() - b.getMinZ()) / b.getWidthZ();
			int rgb = sample(part, face, x, y, z, false) & 0xffffff;
			// The overlay is blended in for 64-pixel-high skins, and for the head (the only part
			// with v 0) on any skin.
			if (skin.image().height == 64 || part.v == 0)
				rgb = SurfaceTexture.composite(sample(part, face, x, y, z, true), rgb, 0xffffff, false);
			best = new Hit(distance, rgb, face);
		}
		return best;
	}

	private Vector local(Vector v) {
		// Rotates x and z about the vertical axis by the yaw angle.
		return new Vector(cos * v.getX() + sin * v.getZ(), v.getY(), -sin * v.getX() + cos * v.getZ());
	}

	private int sample(Part p, BlockFace face, double x, double y, double z, boolean overlay) {
		int u = overlay ? p.overlayU : p.u;
		int v = overlay ? p.overlayV : p.v;
		double a, b; int w, h;
		switch (face) {
		// Each face chooses its rectangle in the skin net and which coordinates run across and
		// down; for the head (depth 8), SOUTH starts at (8, 8) and is 8×8.
		case UP -> { u += p.depth; a = x; b = z; w = p.width; h = p.depth; }
		case DOWN -> { u += p.depth + p.width; a = x; b = z; w = p.width; h = p.depth; }
		case SOUTH -> { u += p.depth; v += p.depth; a = x; b = 1 - y; w = p.width; h = p.height; }
		case NORTH -> { u += p.depth * 2 + p.width; v += p.depth; a = 1 - x; b = 1 - y; w = p.width; h = p.height; }
		case WEST -> { v += p.depth; a = z; b = 1 - y; w = p.depth; h = p.height; }
		// Covers EAST and any other face value.
		default -> { u += p.depth + p.width; v += p.depth; a = 1 - z; b = 1 - y; w = p.depth; h = p.height; }
		}
		// Clamping just below 1 keeps a hit on the far edge inside the rectangle: 1 × 8 would land
		// one pixel past it.
		return skin.image().pixel(u + (int) (Math.clamp(a, 0, .999999) * w),
				v + (int) (Math.clamp(b, 0, .999999) * h));
	}
}

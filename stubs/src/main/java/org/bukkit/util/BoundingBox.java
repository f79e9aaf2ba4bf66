/*
 * Stand-in for the Paper API: org.bukkit.util.BoundingBox, an axis-aligned box.
 */
package org.bukkit.util;

import org.bukkit.block.BlockFace;

/**
 * Unlike Bukkit's BoundingBox, this one is immutable and has no equals or hashCode, so two boxes
 * with the same corners are not equal.
 */
public class BoundingBox {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getWidthX() { return maxX - minX; }
    public double getWidthZ() { return maxZ - minZ; }
    public double getHeight() { return maxY - minY; }
    public Vector getCenter() { return new Vector((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /**
     * The first point where the ray enters the box (the exit point when it starts inside) and the
     * face there, or null when the ray misses it or enters beyond maxDistance.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        // A zero direction gives null here, while Bukkit's rayTrace rejects it with
        // IllegalArgumentException.
        if (maxDistance < 0 || direction.lengthSquared() == 0) return null;
        Vector dir = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()}, d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        double tMin = Double.NEGATIVE_INFINITY, tMax = Double.POSITIVE_INFINITY;
        BlockFace inFace = null, outFace = null;
        for (int a = 0; a < 3; a++) {
            boolean up = d[a] >= 0;
            double div = 1 / d[a];
            double t0 = ((up ? lo[a] : hi[a]) - s[a]) * div, t1 = ((up ? hi[a] : lo[a]) - s[a]) * div;
            if (tMin > t1 || tMax < t0) return null;
            if (t0 > tMin) { tMin = t0; inFace = faces[a][up ? 0 : 1]; }
            if (t1 < tMax) { tMax = t1; outFace = faces[a][up ? 1 : 0]; }
        }
        if (tMax < 0 || tMin > maxDistance) return null;
        boolean inside = tMin < 0;
        return new RayTraceResult(dir.multiply(inside ? tMax : tMin).add(start), inside ? outFace : inFace);
    }

    @Override
    public String toString() { return "BoundingBox[" + minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ + "]"; }
}

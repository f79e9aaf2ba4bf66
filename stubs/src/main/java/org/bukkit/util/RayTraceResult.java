/*
 * Stand-in for the Paper API: org.bukkit.util.RayTraceResult, where a ray hit what, through which face.
 */
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * This has no hit entity, unlike Bukkit's RayTraceResult, which also offers getHitEntity.
 */
public final class RayTraceResult {
    private final Vector position;
    private final Block block;
    private final BlockFace face;

    public RayTraceResult(Vector position, BlockFace face) { this(position, null, face); }

    public RayTraceResult(Vector position, Block block, BlockFace face) {
        this.position = position.clone();
        this.block = block;
        this.face = face;
    }

    public Vector getHitPosition() { return position.clone(); }
    public Block getHitBlock() { return block; }
    public BlockFace getHitBlockFace() { return face; }
}

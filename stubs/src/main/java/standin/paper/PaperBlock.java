/*
 * Stand-in server: one block position of a PaperWorld; type and light are read from the world.
 */
package standin.paper;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public record PaperBlock(PaperWorld world, int x, int y, int z) implements Block {
    @Override public Material getType() { return world.type(x, y, z); }
    public void setType(Material type) { world.set(x, y, z, type); }
    @Override public BlockData getBlockData() { return getType().createBlockData(); }
    @Override public Block getRelative(BlockFace f) { return new PaperBlock(world, x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
    @Override public byte getLightFromSky() { return (byte) world.skyLight(x, y, z); }
    @Override public byte getLightFromBlocks() { return (byte) world.blockLight(x, y, z); }
    /** The brighter of block light and sky light dimmed by the time of day. */
    @Override public byte getLightLevel() {
        return (byte) Math.max(world.blockLight(x, y, z), world.skyLight(x, y, z) - world.skyDarkening());
    }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
}

/*
 * Stand-in for the Paper API: org.bukkit.block.Block, one block of a world (standin.paper.PaperBlock).
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    BlockData getBlockData();
    Block getRelative(BlockFace face);
    byte getLightLevel();
    byte getLightFromSky();
    byte getLightFromBlocks();
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
}

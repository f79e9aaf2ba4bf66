/*
 * Stand-in for the Paper API: org.bukkit.block.data.BlockData, a block's material and state.
 */
package org.bukkit.block.data;

import org.bukkit.Color;
import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();

    /** The state as "minecraft:oak_log[axis=y]". */
    String getAsString();

    /** The block's map colour (its base colour; black for none). */
    Color getMapColor();
}

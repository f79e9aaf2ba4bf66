/*
 * Stand-in server: a block state (org.bukkit.block.data.BlockData), made by Material.createBlockData.
 */
package standin.paper.items;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.map.MapPalette;

/** properties is "k=v,..." or empty. */
public record PaperBlockData(Material material, String properties) implements BlockData {
    public Material getMaterial() { return material; }

    public String getAsString() { return material.getKey() + (properties.isEmpty() ? "" : "[" + properties + "]"); }

    public Color getMapColor() {
        int base = material.getMapColorIndex();
        return Color.fromRGB(base <= 0 ? 0 : MapPalette.getColor((byte) (base * 4 + 2)).getRGB());
    }
}

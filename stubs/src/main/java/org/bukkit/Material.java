/*
 * Stand-in for the Paper API: org.bukkit.Material, the items the plug-in names and the blocks of
 * the stand-in worlds, each with Minecraft's map colour (the base colour index of MapPalette).
 */
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;
import standin.paper.items.PaperBlockData;

public enum Material implements Keyed {
    // Blocks without an item form
    AIR(0, false, 0), WATER(12, false, 0), LAVA(4, false, 0),
    // Blocks: map colour
    STONE(11), BEDROCK(11), GRASS_BLOCK(1), DIRT(10), POPPY(7), GLASS(0), GLASS_PANE(0), WHITE_STAINED_GLASS_PANE(8),
    BLACK_STAINED_GLASS_PANE(29), RED_WOOL(28), GOLD_BLOCK(30), GLOWSTONE(2), TORCH(0), BARRIER(0), PLAYER_HEAD(0),
    // Items
    ARROW, BOOK, WRITABLE_BOOK(1L), PAPER, MAP, FILLED_MAP, CLOCK, COMPASS, SPYGLASS(1L), EMERALD, GOLD_INGOT,
    IRON_INGOT, REDSTONE, NAME_TAG, PAINTING, ITEM_FRAME, GLOW_ITEM_FRAME, MILK_BUCKET(1L), BLACK_DYE,
    BROWN_DYE, GRAY_DYE, LIME_DYE, ORANGE_DYE, RED_DYE;

    private final int mapColor, maxStack;
    private final boolean block, item;

    /** An item, no block, stacking to 64. */
    Material() { this(-1, true, 64); }

    /** An item, no block, stacking to maxStack (given as a Long to tell it from a map colour). */
    Material(long maxStack) { this(-1, true, (int) maxStack); }

    /** A block with an item form, stacking to 64. */
    Material(int mapColor) { this(mapColor, true, 64); }

    Material(int mapColor, boolean item, int maxStack) {
        this.mapColor = mapColor;
        this.block = mapColor >= 0;
        this.item = item;
        this.maxStack = maxStack;
    }

    public boolean isItem() { return item; }
    public boolean isBlock() { return block; }
    public int getMaxStackSize() { return maxStack; }

    /** The map colour index (0 for none), or -1 for what is not a block. */
    public int getMapColorIndex() { return mapColor; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public String getTranslationKey() { return (block ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT); }

    /** The block's default state. */
    public BlockData createBlockData() {
        if (!block) throw new IllegalArgumentException(this + " is not a block");
        return new PaperBlockData(this, this == GRASS_BLOCK ? "snowy=false" : this == WATER || this == LAVA ? "level=0" : "");
    }

    /** The material for a name such as "paper", "PAPER" or "minecraft:paper", or null. */
    public static Material matchMaterial(String name) {
        String n = name.strip().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("\\s+", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}

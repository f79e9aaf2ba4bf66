/*
 * Stand-in for the Paper API: org.bukkit.inventory.ItemStack, a material, an amount and item meta.
 */
package org.bukkit.inventory;

import java.util.Objects;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.paper.items.PaperItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    /** null while nothing is set. */
    private PaperItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta (a MapMeta for a filled map); null for air. */
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta != null ? meta.clone() : PaperItemMeta.of(type); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : ((PaperItemMeta) meta).clone();
        return true;
    }

    /** Changes the meta in place; false for air, which has none. */
    public boolean editMeta(Consumer<? super ItemMeta> edit) {
        ItemMeta m = getItemMeta();
        if (m == null) return false;
        edit.accept(m);
        return setItemMeta(m);
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}

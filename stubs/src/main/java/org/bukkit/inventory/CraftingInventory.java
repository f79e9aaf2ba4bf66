/*
 * Stand-in for the Paper API: org.bukkit.inventory.CraftingInventory, a crafting grid: slot 0 the
 * result, 1-9 the 3x3 matrix.
 */
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();
    void setResult(ItemStack result);
}

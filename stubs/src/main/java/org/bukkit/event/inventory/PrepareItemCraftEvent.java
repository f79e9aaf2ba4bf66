/*
 * Stand-in for the Paper API: org.bukkit.event.inventory.PrepareItemCraftEvent, fired when the
 * crafting grid changes, before the result is shown.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class PrepareItemCraftEvent extends InventoryEvent {
    private final Recipe recipe;

    public PrepareItemCraftEvent(InventoryView view, Recipe recipe) {
        super(view);
        this.recipe = recipe;
    }

    @Override public CraftingInventory getInventory() { return (CraftingInventory) view.getTopInventory(); }
    public Recipe getRecipe() { return recipe; }
}

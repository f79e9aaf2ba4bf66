/*
 * Stand-in for the Paper API: org.bukkit.event.inventory.PrepareItemCraftEvent, fired when the
 * crafting grid changes, before the result is shown.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class PrepareItemCraftEvent extends InventoryEvent {
    public PrepareItemCraftEvent(InventoryView view) { super(view); }

    public CraftingInventory getInventory() { return (CraftingInventory) view.getTopInventory(); }
}

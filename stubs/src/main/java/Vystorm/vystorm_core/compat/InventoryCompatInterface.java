/*
 * Stand-in for the Vystorm Core API: core.compat().inventory(), inventory-view calls that differ
 * between server versions.
 */
package Vystorm.vystorm_core.compat;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public final class InventoryCompatInterface {
    public Inventory top(InventoryView view) { return view.getTopInventory(); }
    public InventoryHolder menuHolder(Inventory inventory) { return inventory == null ? null : inventory.getHolder(); }
}

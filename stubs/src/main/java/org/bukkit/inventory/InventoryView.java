/*
 * Stand-in for the Paper API: org.bukkit.inventory.InventoryView, what a player has open: the top
 * inventory (a chest, a crafting grid) over the player's own.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
}

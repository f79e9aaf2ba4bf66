/*
 * Stand-in server: what a player has open (org.bukkit.inventory.InventoryView).
 */
package standin.paper.items;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Pairs the opened top inventory with the player viewing it, and the two getters return both
 * exactly as given.
 */
public record PaperInventoryView(Inventory top, HumanEntity player) implements InventoryView {
    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
}

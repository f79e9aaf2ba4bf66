/*
 * Stand-in for the Paper API: org.bukkit.event.inventory.InventoryDragEvent, an item spread over
 * several raw slots of a view.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(InventoryView view) { super(view); }
}

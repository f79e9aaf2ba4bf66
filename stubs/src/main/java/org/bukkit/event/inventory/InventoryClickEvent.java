/*
 * Stand-in for the Paper API: org.bukkit.event.inventory.InventoryClickEvent, a click on a slot of
 * the top or bottom inventory of a view.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final Inventory clicked;
    private final int slot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, ClickType click) {
        super(view);
        this.clicked = clicked;
        this.slot = slot;
        this.click = click;
    }

    public Inventory getClickedInventory() { return clicked; }
    public int getSlot() { return slot; }
    public ClickType getClick() { return click; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }
}

/*
 * Stand-in for the Paper API: org.bukkit.event.inventory.InventoryEvent, an event on an open view.
 */
package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView view;

    protected InventoryEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }
    public List<HumanEntity> getViewers() { return List.of(view.getPlayer()); }
}

/*
 * Stand-in for the Paper API: org.bukkit.inventory.PlayerInventory: slots 0-8 the hotbar, 9-35 the
 * rest of the storage, 36-39 armour, 40 the off hand.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    /** The held stack; an air stack when the hand is empty. */
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    int getHeldItemSlot();
    @Override HumanEntity getHolder();
}

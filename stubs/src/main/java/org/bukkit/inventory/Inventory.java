/*
 * Stand-in for the Paper API: org.bukkit.inventory.Inventory, numbered slots of item stacks (null
 * for empty). Stacks handed out are the ones held, as Paper's are mirrors.
 */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);

    /** Puts a copy of the item into the slot (null or air empties it). */
    void setItem(int slot, ItemStack item);

    /** Adds the items, filling similar stacks first; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes the items' amounts from similar stacks; returns what was not found by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    boolean containsAtLeast(ItemStack item, int amount);

    /** The first empty storage slot, or -1. */
    int firstEmpty();

    ItemStack[] getStorageContents();
    InventoryHolder getHolder();
}

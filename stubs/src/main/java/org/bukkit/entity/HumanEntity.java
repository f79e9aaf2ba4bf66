/*
 * Stand-in for the Paper API: org.bukkit.entity.HumanEntity.
 */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Unlike Paper's HumanEntity, this one does not extend AnimalTamer.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();
    PlayerInventory getInventory();
    GameMode getGameMode();
    boolean isHandRaised();
    ItemStack getItemInUse();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    boolean discoverRecipe(NamespacedKey recipe);
}

/*
 * Stand-in for the Paper API: org.bukkit.event.player.PlayerSwapHandItemsEvent, the swap-hands key;
 * the items change hands unless it is cancelled.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private final ItemStack mainHand, offHand;
    private boolean cancelled;

    /** mainHand is what goes to the main hand (the old off-hand item), offHand the other. */
    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHand, ItemStack offHand) {
        super(player);
        this.mainHand = mainHand;
        this.offHand = offHand;
    }

    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffHandItem() { return offHand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}

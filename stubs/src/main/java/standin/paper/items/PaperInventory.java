/*
 * Stand-in server: an inventory (org.bukkit.inventory.Inventory), e.g. a chest made with a holder,
 * a size and a title. Stacking follows Paper's CraftInventory.
 */
package standin.paper.items;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class PaperInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] slots;

    public PaperInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        slots = new ItemStack[size];
    }

    public Component getTitle() { return title; }
    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack item) { slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone(); }

    /** The number of slots that addItem, removeItem, firstEmpty and getStorageContents use. */
    protected int storage() { return slots.length; }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null entry fails here with NullPointerException, whereas CraftInventory rejects it
            // up front with IllegalArgumentException.
            int amount = item.getAmount();
            for (int s = 0; s < storage() && amount > 0; s++) {
                ItemStack at = slots[s];
                if (at == null || !at.isSimilar(item) || at.getAmount() >= at.getMaxStackSize()) continue;
                int moved = Math.min(amount, at.getMaxStackSize() - at.getAmount());
                at.setAmount(at.getAmount() + moved);
                amount -= moved;
            }
            for (int s; amount > 0 && (s = firstEmpty()) >= 0; ) {
                ItemStack put = item.clone();
                put.setAmount(Math.min(amount, Math.max(1, item.getMaxStackSize())));
                slots[s] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int s = 0; s < storage() && amount > 0; s++) {
                ItemStack at = slots[s];
                if (at == null || !at.isSimilar(items[i])) continue;
                int taken = Math.min(amount, at.getAmount());
                at.setAmount(at.getAmount() - taken);
                if (at.getAmount() <= 0) slots[s] = null;
                amount -= taken;
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        for (ItemStack at : slots) if (amount > 0 && item.isSimilar(at)) amount -= at.getAmount();
        return amount <= 0;
    }

    public int firstEmpty() {
        for (int s = 0; s < storage(); s++) if (slots[s] == null) return s;
        return -1;
    }

    public ItemStack[] getStorageContents() { return Arrays.copyOf(slots, storage()); }
    public InventoryHolder getHolder() { return holder; }
}

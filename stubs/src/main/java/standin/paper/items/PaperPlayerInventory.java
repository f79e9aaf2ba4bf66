/*
 * Stand-in server: a player's inventory (org.bukkit.inventory.PlayerInventory): 36 storage slots
 * (0-8 the hotbar), 4 armour slots, the off hand at 40.
 */
package standin.paper.items;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class PaperPlayerInventory extends PaperInventory implements PlayerInventory {
    private int held;

    public PaperPlayerInventory(HumanEntity owner) { super(owner, 41, null); }

    @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    @Override protected int storage() { return 36; }

    private ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR, 0) : item; }

    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public int getHeldItemSlot() { return held; }

    /**
     * Only the held index changes here; Paper also tells the player's client which hotbar slot is
     * selected.
     */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}

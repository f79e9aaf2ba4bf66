/*
 * Stand-in server: a crafting grid (org.bukkit.inventory.CraftingInventory): slot 0 the result,
 * 1-9 the matrix.
 */
package standin.paper.items;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class PaperCraftingInventory extends PaperInventory implements CraftingInventory {
    public PaperCraftingInventory(InventoryHolder holder) { super(holder, 10, null); }

    @Override protected int storage() { return 0; }
    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack result) { setItem(0, result); }

    /**
     * Entries past the ninth are dropped silently here; CraftBukkit throws
     * IllegalArgumentException for an array longer than the matrix.
     */
    public void setMatrix(ItemStack[] matrix) {
        for (int i = 0; i < 9; i++) setItem(i + 1, i < matrix.length ? matrix[i] : null);
    }
}

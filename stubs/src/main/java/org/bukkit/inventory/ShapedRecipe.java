/*
 * Stand-in for the Paper API: org.bukkit.inventory.ShapedRecipe, a crafting grid pattern of up to
 * 3x3 letters with a material per letter.
 */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = {};
    private final Map<Character, ItemStack> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("A shape has 1 to 3 rows");
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char letter, Material material) {
        if (String.join("", rows).indexOf(letter) < 0) throw new IllegalArgumentException("Symbol " + letter + " does not appear in the shape");
        ingredients.put(letter, new ItemStack(material));
        return this;
    }

    public String[] getShape() { return rows.clone(); }

    /** The item of each letter (clones); a letter without one stays empty. */
    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> out = new LinkedHashMap<>();
        for (char c : String.join("", rows).toCharArray()) out.put(c, ingredients.containsKey(c) ? ingredients.get(c).clone() : null);
        return out;
    }

    public ItemStack getResult() { return result.clone(); }
    public NamespacedKey getKey() { return key; }
}

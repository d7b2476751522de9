// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A recipe with a shape of 1-3 rows of 1-3 characters; each character but space stands for a material. */
public class ShapedRecipe extends CraftingRecipe {
    private String[] rows = {};
    private Map<Character, Material> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) { super(key, result); }

    /** Sets the shape; ingredients of characters still in it are kept. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Shape must have 1 to 3 rows");
        int width = shape[0] == null ? 0 : shape[0].length();
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Rows must have 1 to 3 characters");
            if (row.length() != width) throw new IllegalArgumentException("Rows must all have the same length");
        }
        Map<Character, Material> kept = new HashMap<>();
        for (String row : shape)
            for (char c : row.toCharArray())
                if (c != ' ') kept.put(c, ingredients.get(c));
        rows = shape.clone();
        ingredients = kept;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() { return rows.clone(); }

    /** Each character of the shape (space excepted) to its material; null when not set yet. */
    public Map<Character, Material> getIngredientMap() { return new LinkedHashMap<>(ingredients); }

    @Override public String toString() { return "ShapedRecipe[" + getKey() + ", " + Arrays.toString(rows) + ", " + ingredients + "]"; }
}

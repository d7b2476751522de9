// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A recipe of up to 9 ingredients in any arrangement. */
public class ShapelessRecipe extends CraftingRecipe {
    private final List<Material> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) { super(key, result); }

    public ShapelessRecipe addIngredient(Material ingredient) { return addIngredient(1, ingredient); }

    public ShapelessRecipe addIngredient(int count, Material ingredient) {
        if (ingredient == null) throw new IllegalArgumentException("ingredient must not be null");
        if (ingredients.size() + count > 9) throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        for (int i = 0; i < count; i++) ingredients.add(ingredient);
        return this;
    }

    /**
     * Gives materials here, where Paper's getIngredientList returns ItemStack copies instead.
     */
    public List<Material> getIngredientList() { return new ArrayList<>(ingredients); }

    @Override public String toString() { return "ShapelessRecipe[" + getKey() + ", " + ingredients + "]"; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A keyed crafting-table recipe. */
public abstract class CraftingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;

    protected CraftingRecipe(NamespacedKey key, ItemStack result) {
        if (key == null) throw new IllegalArgumentException("key must not be null");
        if (result == null || result.isEmpty()) throw new IllegalArgumentException("Recipe must have a non-empty result");
        this.key = key;
        this.result = result.clone();
    }

    @Override public NamespacedKey getKey() { return key; }
    /** A copy of the result. */
    @Override public ItemStack getResult() { return result.clone(); }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/** A trade: up to two ingredients for a result, usable maxUses times. */
public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final int maxUses;
    private final List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int maxUses) {
        if (result == null) throw new IllegalArgumentException("result must not be null");
        this.result = result.clone();
        this.maxUses = maxUses;
    }

    public void addIngredient(ItemStack item) {
        if (ingredients.size() >= 2) throw new IllegalArgumentException("A merchant recipe has at most two ingredients");
        ingredients.add(item.clone());
    }

    /** Copies of the ingredients. */
    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : ingredients) copy.add(item.clone());
        return copy;
    }

    @Override public ItemStack getResult() { return result.clone(); }
    @Override public String toString() { return "MerchantRecipe[" + ingredients + " -> " + result + ", maxUses=" + maxUses + "]"; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

/** A crafting grid: the matrix and the result slot, and the recipe the matrix matches. */
public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();
    void setResult(ItemStack result);
    /** The recipe the matrix matches, or null. */
    Recipe getRecipe();
}

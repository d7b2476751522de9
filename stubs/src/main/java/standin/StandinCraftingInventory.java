// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/** A crafting table grid: slot 0 is the result, slots 1-9 the 3x3 matrix (row by row). */
public class StandinCraftingInventory extends StandinInventory implements CraftingInventory {
    private Recipe recipe;

    public StandinCraftingInventory(InventoryHolder holder) {
        super(holder, 10, Component.text("Crafting"));
    }

    /** The matrix slots' stacks (null for empty ones). */
    @Override
    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[9];
        for (int i = 0; i < 9; i++) matrix[i] = getItem(i + 1);
        return matrix;
    }

    public void setMatrix(ItemStack[] contents) {
        if (contents.length > 9) throw new IllegalArgumentException("Invalid matrix size " + contents.length + "; expected 9 or less");
        for (int i = 0; i < 9; i++) setItem(i + 1, i < contents.length ? contents[i] : null);
    }

    public ItemStack getResult() { return getItem(0); }
    @Override public void setResult(ItemStack result) { setItem(0, result); }
    @Override public Recipe getRecipe() { return recipe; }

    /**
     * What the server does when the grid changes: finds the registered recipe the matrix matches,
     * shows its result, then fires PrepareItemCraftEvent for plug-ins to change it.
     */
    public PrepareItemCraftEvent prepare(InventoryView view) {
        recipe = StandinServer.get().getCraftingRecipe(getMatrix());
        setResult(recipe == null ? null : recipe.getResult());
        PrepareItemCraftEvent event = new PrepareItemCraftEvent(this, view, false);
        StandinServer.get().getPluginManager().callEvent(event);
        return event;
    }
}

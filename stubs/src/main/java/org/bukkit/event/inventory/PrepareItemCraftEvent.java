// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

/** The crafting matrix changed; handlers may change the result through getInventory().setResult(...). */
public class PrepareItemCraftEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CraftingInventory inventory;

    /**
     * The repair flag is ignored here, while Bukkit keeps it for isRepair().
     */
    public PrepareItemCraftEvent(CraftingInventory inventory, InventoryView view, boolean repair) {
        super(view);
        this.inventory = inventory;
    }

    public CraftingInventory getInventory() { return inventory; }
    /** The recipe the matrix matches, or null. */
    public Recipe getRecipe() { return inventory.getRecipe(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

/** An anvil: slots 0 and 1 are the inputs, 2 the result. */
public interface AnvilInventory extends Inventory {
    ItemStack getFirstItem();
    ItemStack getSecondItem();
    void setResult(ItemStack result);
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** An anvil: slots 0 and 1 the inputs, 2 the result. */
public class StandinAnvilInventory extends StandinInventory implements AnvilInventory {
    public StandinAnvilInventory(InventoryHolder holder) {
        super(holder, 3, Component.text("Repair & Name"));
    }

    @Override public ItemStack getFirstItem() { return getItem(0); }
    @Override public ItemStack getSecondItem() { return getItem(1); }
    public ItemStack getResult() { return getItem(2); }
    @Override public void setResult(ItemStack result) { setItem(2, result); }
}

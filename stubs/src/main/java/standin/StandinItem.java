// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item entity. */
public class StandinItem extends StandinEntity implements Item {
    private ItemStack item;

    public StandinItem(StandinWorld world, Location location, ItemStack item) {
        super(world, location);
        this.item = item.clone();
    }

    @Override public ItemStack getItemStack() { return item.clone(); }
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

/** An item display entity. */
public class StandinItemDisplay extends StandinEntity implements ItemDisplay {
    private Transformation transformation;
    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public StandinItemDisplay(StandinWorld world, Location location) { super(world, location); }

    @Override public Transformation getTransformation() { return transformation; }
    @Override public void setTransformation(Transformation t) { transformation = t; }
    @Override public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    @Override public ItemDisplayTransform getItemDisplayTransform() { return transform; }
    @Override public void setItemDisplayTransform(ItemDisplayTransform t) { transform = t; }
}

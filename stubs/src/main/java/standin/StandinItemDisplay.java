// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** An item display entity. */
public class StandinItemDisplay extends StandinEntity implements ItemDisplay {
    private ItemStack item;

    public StandinItemDisplay(StandinWorld world, Location location) { super(world, location); }

    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    @Override public void setTransformation(Transformation t) { transformation = t; }
    @Override public Transformation getTransformation() { return transformation; }
    @Override public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    /**
     * The display transform is ignored in this stub, while Paper stores it on the entity.
     */
    @Override public void setItemDisplayTransform(ItemDisplayTransform t) { }
}

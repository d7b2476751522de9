// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Shows an item. */
public interface ItemDisplay extends Display {
    ItemStack getItemStack();
    void setItemStack(ItemStack item);
    void setItemDisplayTransform(ItemDisplayTransform transform);

    enum ItemDisplayTransform {
        FIXED
    }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

/** A recipe: something that makes a result. */
public interface Recipe {
    ItemStack getResult();
}

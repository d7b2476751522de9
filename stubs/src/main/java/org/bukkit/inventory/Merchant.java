// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory;

import java.util.List;

/** Something that trades: a list of merchant recipes. */
public interface Merchant {
    /** A copy of the trades. */
    List<MerchantRecipe> getRecipes();
    void setRecipes(List<MerchantRecipe> recipes);
}

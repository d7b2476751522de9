// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

/** Meta of a potion item: base potion type and colour (both may be null). */
public interface PotionMeta extends ItemMeta {
    void setBasePotionType(PotionType type);
}

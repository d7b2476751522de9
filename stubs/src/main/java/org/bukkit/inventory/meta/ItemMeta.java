// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataHolder;

/** The extra data of an item: name, lore, model data, max stack size, enchantments, custom data. */
public interface ItemMeta extends Cloneable, PersistentDataHolder {
    /** The custom name, or null. */
    Component displayName();
    /** Sets the custom name; null removes it. */
    void displayName(Component displayName);

    /** A copy of the lore lines, or null when there is none. */
    List<Component> lore();
    /** Sets the lore; null or an empty list removes it. */
    void lore(List<? extends Component> lore);

    /** A copy of the custom model data (empty when none is set); changes apply through setCustomModelDataComponent. */
    CustomModelDataComponent getCustomModelDataComponent();
    void setCustomModelDataComponent(CustomModelDataComponent component);

    /** Overrides the item's max stack size (1..99); null removes the override. */
    void setMaxStackSize(Integer max);

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}

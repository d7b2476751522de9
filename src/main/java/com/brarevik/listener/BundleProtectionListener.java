/*
 * Cancels any inventory click that would bring a plug-in item and a bundle together. Both pairings
 * are checked: a bundle on the cursor over a plug-in item, and a plug-in item on the cursor over a
 * bundle. Plug-in items are recognised by a string entry under ItemManager's BRAREVIK_ITEM_KEY in
 * their persistent data.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps plugin items out of bundles, whichever of the two is on the cursor.
 */
public class BundleProtectionListener implements Listener {

    private final Brarevik plugin;

    public BundleProtectionListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * At HIGHEST this runs after lower-priority handlers, so a click that another handler allowed
     * is still blocked here, while clicks that are already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        if ((isBundle(cursor) && isBrarevikItem(current))
                || (isBrarevikItem(cursor) && isBundle(current))) {
            event.setCancelled(true);
        }
    }

    /**
     * Every bundle colour's material name ends with BUNDLE.
     */
    private boolean isBundle(ItemStack item) {
        // Matching on the name suffix covers the plain BUNDLE and every dyed variant without
        // listing each material.
        return item != null && item.getType().name().endsWith("BUNDLE");
    }

    private boolean isBrarevikItem(ItemStack item) {
        // A null stands for an empty slot. An item without meta has no persistent data, so it can
        // never be a plug-in item.
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer()
                .has(plugin.getItemManager().BRAREVIK_ITEM_KEY, PersistentDataType.STRING);
    }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player-like entity with an inventory. */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);

    GameMode getGameMode();
    int getFoodLevel();
    /** True while using an item (drawing a bow, eating, blocking). */
    boolean isHandRaised();

    void setCooldown(Material material, int ticks);
}

/*
 * Base for the plugin's chest screens: each instance owns one inventory whose holder is itself,
 * and a static map tracks at most one open screen per player UUID. Subclasses fill the inventory
 * in buildGui, which open runs before showing it, and answer clicks, input-slot queries and close
 * events through the hooks. Display items are tagged in persistent data with a key set by init,
 * which lets isGuiItem and isFiller tell them from real items.
 */
package com.brarevik.gui;

import com.brarevik.Brarevik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

public abstract class BrarevikGui implements InventoryHolder {

    /**
     * Null until init runs; before that, createGuiItem adds no tag and isGuiItem returns false for
     * every item.
     */
    private static NamespacedKey GUI_ITEM_KEY;

    public static void init(Brarevik plugin) {
        GUI_ITEM_KEY = new NamespacedKey(plugin, "gui_item");
    }

    protected final Player player;
    protected final Inventory inventory;

    /**
     * A later open by the same player replaces the earlier entry.
     */
    private static final Map<UUID, BrarevikGui> openGuis = new HashMap<>();

    public BrarevikGui(Player player, Component title, int rows) {
        this.player = player;
        // Passing this as holder lets inventory event handling get back to the screen through the
        // inventory's holder.
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open() {
        // Building before openInventory means the player never sees an empty window; the screen is
        // registered only after it is shown.
        buildGui();
        player.openInventory(inventory);
        openGuis.put(player.getUniqueId(), this);
    }

    public void close() {
        openGuis.remove(player.getUniqueId());
        player.closeInventory();
    }

    /**
     * Closes all currently open BrarevikGui sessions, running each one's onClose first
     * so players get their items back.
     */
    public static void closeAll() {
        // Iterates over a copy so entries can leave the map during the calls; an exception from
        // one screen is swallowed so the rest still close.
        for (BrarevikGui gui : new ArrayList<>(openGuis.values())) {
            try {
                gui.onClose();
                gui.player.closeInventory();
            } catch (Exception ignored) {}
        }
        openGuis.clear();
    }

    public boolean isInputSlot(int rawSlot) { return false; }

    public void onInventoryChanged() {}

    public abstract boolean onClick(int rawSlot, boolean leftClick, boolean shiftClick);

    public abstract void onClose();

    protected abstract void buildGui();

    public static BrarevikGui getOpenGui(UUID playerId) {
        return openGuis.get(playerId);
    }

    public static void removeGui(UUID playerId) {
        openGuis.remove(playerId);
    }

    // --- Filler item detection ---

    /** Check if an item is a BrarevikGui item (not a real item). */
    public static boolean isGuiItem(ItemStack item) {
        if (item == null || !item.hasItemMeta() || GUI_ITEM_KEY == null) return false;
        return item.getItemMeta().getPersistentDataContainer().has(GUI_ITEM_KEY, PersistentDataType.BYTE);
    }

    protected boolean isGuiSlot(int rawSlot) {
        // With this inventory on top, raw slots 0 to size-1 are its own and higher ones belong to
        // the player's inventory; negative slots count as neither.
        return rawSlot >= 0 && rawSlot < inventory.getSize();
    }

    protected boolean isPlayerSlot(int rawSlot) {
        return rawSlot >= inventory.getSize();
    }

    // --- Filler management ---

    protected boolean isFiller(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        return isGuiItem(item);
    }

    protected ItemStack createGuiItem(Material material, Component name, Component... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name);
        if (lore.length > 0) meta.lore(Arrays.asList(lore));
        // The tag is a single byte whose presence alone marks the item; isGuiItem checks only that
        // the key exists.
        if (GUI_ITEM_KEY != null) meta.getPersistentDataContainer().set(GUI_ITEM_KEY, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    protected ItemStack createFiller() {
        return createGuiItem(Material.BLACK_STAINED_GLASS_PANE, Component.empty());
    }

    protected void fillBorder() {
        ItemStack filler = createFiller();
        int size = inventory.getSize();
        int rows = size / 9;
        // For 45 slots: 0-8 and 36-44, then sides 9, 17, 18, 26, 27 and 35. With one row, top and
        // bottom coincide and the side loop does nothing.
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, filler);
            inventory.setItem(size - 9 + i, filler);
        }
        for (int i = 1; i < rows - 1; i++) {
            inventory.setItem(i * 9, filler);
            inventory.setItem(i * 9 + 8, filler);
        }
    }
}

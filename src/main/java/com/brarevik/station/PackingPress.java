/*
 * Holds one packing press's state and acts as the holder of its 9-slot GUI, with cigarettes in
 * slot 0, cardboard in slot 1 and dye in slot 2. setInventory reads the slots into the item fields
 * and counts. consumeItems takes one pack's inputs and writes the shrunken stacks back.
 * getInventory rebuilds the GUI from the stored stacks when none exists. The count fields mirror
 * the stack amounts, so slot contents change through these methods.
 */
package com.brarevik.station;

import com.brarevik.data.CigaretteType;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class PackingPress implements InventoryHolder {
    
    private final Location location;
    public CigaretteType cigaretteType;
    public int cigaretteCount;
    public int cardboardCount;
    public int progress; // 0-100%
    private UUID blockDisplayId;
    public boolean hasItems;
    public DyeColor dyeColor;
    
    // Transient inventory for GUI - not persisted
    private transient Inventory inventory;
    
    // Store the actual ItemStacks from the GUI
    ItemStack cigaretteItem;
    ItemStack cardboardItem;
    ItemStack dyeItem;
    
    /**
     * Cigarettes used per pack; both isReady and consumeItems rely on it.
     */
    public static final int CIGARETTES_PER_PACK = 20;
    
    public PackingPress(Location location) {
        this.location = location;
        this.cigaretteCount = 0;
        this.cardboardCount = 0;
        this.progress = 0;
        this.hasItems = false;
        this.dyeColor = null;
        this.cigaretteItem = null;
        this.cardboardItem = null;
        this.dyeItem = null;
    }
    
    public Location getLocation() {
        return location;
    }
    
    public int getProgress() {
        return progress;
    }
    
    public void setProgress(int progress) {
        this.progress = progress;
    }
    
    public boolean isFinished() {
        return progress >= 100;
    }
    
    public void resetProgress() {
        this.progress = 0;
    }
    
    public UUID getBlockDisplayId() {
        return blockDisplayId;
    }
    
    public void setBlockDisplayId(UUID blockDisplayId) {
        this.blockDisplayId = blockDisplayId;
    }
    
    public CigaretteType getCigaretteType() {
        return cigaretteType;
    }
    
    public int getCigaretteCount() {
        return cigaretteCount;
    }
    
    public int getCardboardCount() {
        return cardboardCount;
    }
    
    public ItemStack getCigaretteItem() {
        return cigaretteItem;
    }
    
    public void setCigaretteItem(ItemStack item) {
        this.cigaretteItem = item;
    }
    
    public ItemStack getCardboardItem() {
        return cardboardItem;
    }
    
    public void setCardboardItem(ItemStack item) {
        this.cardboardItem = item;
    }
    
    public DyeColor getDyeColor() {
        return dyeColor;
    }
    
    public void setDyeColor(DyeColor dyeColor) {
        this.dyeColor = dyeColor;
    }
    
    public ItemStack getDyeItem() {
        return dyeItem;
    }
    
    public void setDyeItem(ItemStack item) {
        this.dyeItem = item;
    }
    
    public boolean hasItems() {
        return hasItems;
    }
    
    /**
     * A pack can be made once there are at least 20 cigarettes, one cardboard and a chosen dye
     * colour; the colour is set separately from the dye stack.
     */
    public boolean isReady() {
        return cigaretteCount >= CIGARETTES_PER_PACK && cardboardCount >= 1 && dyeColor != null;
    }
    
    /**
     * Expects isReady() to be true and takes one pack's inputs, e.g. 45 cigarettes and 3 cardboard
     * become 25 and 2; a stack whose count reaches zero is dropped to null.
     */
    public void consumeItems() {
        cigaretteCount -= CIGARETTES_PER_PACK;
        cardboardCount -= 1;
        progress = 0;
        if (cigaretteItem != null) {
            // The stack object is resized in place, so once the slots are rewritten below the GUI
            // shows the remaining count.
            if (cigaretteCount > 0) cigaretteItem.setAmount(cigaretteCount);
            else cigaretteItem = null;
        }
        if (cardboardItem != null) {
            if (cardboardCount > 0) cardboardItem.setAmount(cardboardCount);
            else cardboardItem = null;
        }
        if (dyeItem != null) {
            // Dye has no count field, so the stack amount is the count; when the last dye is used
            // the colour is cleared too, which keeps isReady false until new dye and a colour are
            // set.
            int newDye = dyeItem.getAmount() - 1;
            if (newDye > 0) dyeItem.setAmount(newDye);
            else { dyeItem = null; dyeColor = null; }
        }
        // Recomputed so hasItems reports whether another pack can be made right away.
        hasItems = isReady();
        if (inventory != null) {
            updateInventory();
        }
    }
    
    @NotNull
    @Override
    public Inventory getInventory() {
        // Created lazily with this press as holder, so code handling the GUI can reach the press
        // through the inventory; slots with no stored stack stay blank.
        if (inventory == null) {
            inventory = Bukkit.createInventory(this, 9, Component.text("Packing Press"));
            if (cigaretteItem != null) inventory.setItem(0, cigaretteItem);
            if (cardboardItem != null) inventory.setItem(1, cardboardItem);
            if (dyeItem != null) inventory.setItem(2, dyeItem);
        }
        return inventory;
    }
    
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
        // Slots are read back after the player edits the GUI; counts come from the stack amounts,
        // and an empty slot counts as zero.
        this.cigaretteItem = inventory.getItem(0);
        this.cardboardItem = inventory.getItem(1);
        this.dyeItem = inventory.getItem(2);
        cigaretteCount = cigaretteItem != null ? cigaretteItem.getAmount() : 0;
        cardboardCount = cardboardItem != null ? cardboardItem.getAmount() : 0;
        // The colour is never taken from the dye stack here, only cleared when slot 2 is empty, so
        // callers set it with setDyeColor.
        if (dyeItem == null) dyeColor = null;
        this.hasItems = isReady();
    }
    
    public void updateInventory() {
        // Emptied stacks are written as null, which clears those slots in the open GUI.
        if (inventory != null) {
            inventory.setItem(0, cigaretteItem);
            inventory.setItem(1, cardboardItem);
            inventory.setItem(2, dyeItem);
        }
    }
}

/*
 * Holds one rolling press's state and acts as the holder of its 9-slot GUI, with tobacco in slot
 * 0, paper in slot 1 and fuel in slot 2. Fuel is tracked twice: fuelSeconds is the burn time left
 * and fuelItem is the visible stack, which addFuel grows and syncFuelItem shrinks to match the
 * seconds. setInventory and setItems load inputs, and consumeItems takes one craft's worth.
 * updateInventory and updateFuelSlot push the stored stacks into an open GUI. Operator mastery and
 * flavour predisposition are clamped values stored on the press.
 */
package com.brarevik.station;

import com.brarevik.data.CigaretteType;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class RollingPress implements InventoryHolder {
    
    private final Location location;
    public CigaretteType tobaccoType;
    public int tobaccoAmount;
    public int paperAmount;
    public int progress; // 0-100%
    public int fuelSeconds; // remaining fuel burn time
    private double operatorMastery;
    private int operatorFlavorPredisposition;
    private UUID blockDisplayId;
    public boolean hasItems;
    
    // Transient inventory for GUI - not persisted
    private transient Inventory inventory;
    
    // Store the actual ItemStacks from the GUI
    ItemStack tobaccoItem;
    ItemStack paperItem;
    ItemStack fuelItem;
    
    public RollingPress(Location location) {
        this.location = location;
        this.tobaccoAmount = 0;
        this.paperAmount = 0;
        this.progress = 0;
        this.fuelSeconds = 0;
        this.hasItems = false;
        this.tobaccoItem = null;
        this.paperItem = null;
        this.fuelItem = null;
    }
    
    public Location getLocation() {
        return location;
    }
    
    public int getFuelSeconds() {
        return fuelSeconds;
    }
    
    public void setFuelSeconds(int seconds) {
        this.fuelSeconds = seconds;
    }
    
    /**
     * Adds burn time without touching the fuel stack.
     */
    public void addFuel(int seconds) {
        this.fuelSeconds += seconds;
    }

    /**
     * Accepts only enough items to fill the fuel slot to 64 and scales the burn time to the share
     * taken. With 60 in the slot and a 10-item stack worth 200 seconds, 4 are accepted and
     * round(200*4/10) = 80 seconds are added. The passed stack is only read and cloned, never
     * changed.
     */
    public void addFuel(int seconds, ItemStack fuelStack) {
        if (fuelStack == null || fuelStack.getAmount() <= 0) return;
        int oldAmount = fuelItem == null ? 0 : fuelItem.getAmount();
        int maxStackSize = 64;
        int acceptedAmount = Math.min(fuelStack.getAmount(), maxStackSize - oldAmount);
        if (acceptedAmount <= 0) return;
        if (acceptedAmount < fuelStack.getAmount()) {
            seconds = (int)Math.round((double)seconds * acceptedAmount / fuelStack.getAmount());
        }
        this.fuelSeconds += seconds;

        ItemStack newItem = fuelStack.clone();
        newItem.setAmount(acceptedAmount);
        // Matching fuel is added to the existing stack; a different kind replaces the slot item,
        // while the seconds already counted remain.
        if (fuelItem != null && fuelItem.isSimilar(newItem)) {
            fuelItem.setAmount(fuelItem.getAmount() + acceptedAmount);
        } else {
            fuelItem = newItem;
        }
        updateFuelSlot();
    }
    
    /**
     * Only shrinks or clears an existing stack; with no fuel item nothing is created, even if
     * seconds remain.
     */
    public void syncFuelItem() {
        if (fuelItem == null) return;

        // Convert remaining seconds to item count, one item per 20 seconds (rounded up)
        int itemsNeeded = (fuelSeconds + AutoDryingRack.FUEL_SECONDS_PER_PELLET - 1) / AutoDryingRack.FUEL_SECONDS_PER_PELLET;
        // This is a ceiling division: with P seconds per pellet, 2P+1 seconds still needs 3 items
        // and exactly 2P needs 2. Zero or negative seconds empties the slot.
        if (itemsNeeded <= 0) {
            fuelItem = null;
        } else if (fuelItem.getAmount() != itemsNeeded) {
            fuelItem.setAmount(itemsNeeded);
        }

        updateFuelSlot();
    }

    /**
     * Does nothing while no GUI exists; getInventory seeds slot 2 from fuelItem when the GUI is
     * created.
     */
    private void updateFuelSlot() {
        if (inventory != null) inventory.setItem(2, fuelItem);
    }
    
    public boolean hasFuel() {
        return fuelSeconds > 0;
    }
    
    public int getProgress() {
        return progress;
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
    
    public CigaretteType getTobaccoType() {
        return tobaccoType;
    }
    
    public int getTobaccoAmount() {
        return tobaccoAmount;
    }
    
    public int getPaperAmount() {
        return paperAmount;
    }
    
    public double getOperatorMastery() {
        return operatorMastery;
    }

    public void setOperatorMastery(double mastery) {
        // Clamped to 0.0 to 1.0, so 1.4 is stored as 1.0.
        this.operatorMastery = Math.max(0.0, Math.min(1.0, mastery));
    }

    public int getOperatorFlavorPredisposition() {
        return operatorFlavorPredisposition;
    }

    public void setOperatorFlavorPredisposition(int flavorPredisposition) {
        // Clamped to -2 to 2, so 5 is stored as 2 and -3 as -2.
        this.operatorFlavorPredisposition = Math.max(-2, Math.min(2, flavorPredisposition));
    }

    public ItemStack getTobaccoItem() {
        return tobaccoItem;
    }
    
    public void setTobaccoItem(ItemStack item) {
        this.tobaccoItem = item;
    }
    
    public ItemStack getPaperItem() {
        return paperItem;
    }
    
    public void setPaperItem(ItemStack item) {
        this.paperItem = item;
    }

    public ItemStack getFuelItem() {
        return fuelItem;
    }

    public void setFuelItem(ItemStack item) {
        this.fuelItem = item;
        updateFuelSlot();
    }
    
    public boolean hasItems() {
        return hasItems;
    }
    
    /**
     * Marks the press loaded and restarts progress whatever the amounts are. Only slots 0 and 1
     * are written to an open GUI, so the fuel slot is left alone.
     */
    public void setItems(CigaretteType tobaccoType, int tobaccoAmount, int paperAmount, ItemStack tobaccoItem, ItemStack paperItem) {
        this.tobaccoType = tobaccoType;
        this.tobaccoAmount = tobaccoAmount;
        this.paperAmount = paperAmount;
        this.hasItems = true;
        this.progress = 0;
        
        this.tobaccoItem = tobaccoItem;
        this.paperItem = paperItem;
        
        if (inventory != null) {
            inventory.setItem(0, tobaccoItem);
            inventory.setItem(1, paperItem);
        }
    }
    
    /**
     * Fuel is not touched here. For example, 20 tobacco and 3 paper become 12 and 2 and the press
     * stays loaded. From 12 tobacco the result is 4, which clears the type and hasItems but leaves
     * a 4-item tobacco stack.
     */
    public void consumeItems() {
        tobaccoAmount -= 8; // 8 tobacco per craft
        paperAmount -= 1;
        progress = 0;
        
        if (tobaccoAmount < 8) {
            tobaccoType = null;
        }
        // hasItems is only turned off here, never back on; setItems or setInventory sets it again.
        if (tobaccoAmount < 8 || paperAmount < 1) {
            hasItems = false;
        }
        
        if (tobaccoItem != null) {
            if (tobaccoAmount > 0) {
                tobaccoItem.setAmount(tobaccoAmount);
            } else {
                tobaccoItem = null;
            }
        }
        if (paperItem != null) {
            if (paperAmount > 0) {
                paperItem.setAmount(paperAmount);
            } else {
                paperItem = null;
            }
        }
        
        if (inventory != null) {
            updateInventory();
        }
    }
    
    @NotNull
    @Override
    public Inventory getInventory() {
        // Lazily created with this press as holder; slots with no stored stack stay empty.
        if (inventory == null) {
            inventory = Bukkit.createInventory(this, 9, Component.text("Rolling Press"));
            if (tobaccoItem != null) inventory.setItem(0, tobaccoItem);
            if (paperItem != null) inventory.setItem(1, paperItem);
            if (fuelItem != null) inventory.setItem(2, fuelItem);
        }
        return inventory;
    }
    
    public void setInventory(Inventory inventory) {
        // Takes all three slots as they stand after the player's edits; tobaccoType is left
        // unchanged.
        this.inventory = inventory;
        this.tobaccoItem = inventory.getItem(0);
        this.paperItem = inventory.getItem(1);
        this.fuelItem = inventory.getItem(2);
        tobaccoAmount = tobaccoItem != null ? tobaccoItem.getAmount() : 0;
        paperAmount = paperItem != null ? paperItem.getAmount() : 0;
        // Here "loaded" only means both slots hold something, not that eight tobacco and one paper
        // are present.
        this.hasItems = tobaccoItem != null && paperItem != null;
    }
    
    public void updateInventory() {
        if (inventory != null) {
            inventory.setItem(0, tobaccoItem);
            inventory.setItem(1, paperItem);
            inventory.setItem(2, fuelItem);
        }
    }
}

/*
 * Holds one cutting machine's single leaf, its fuel and a progress value, with the leaf stack in
 * slot 0 and the fuel in slot 1 of a nine-slot inventory created on first request. setItem loads a
 * leaf along with its type, elite flag and drying level and resets progress, while clearItem and
 * takeLeaf reset all of it. Fuel is tracked in seconds and converted to pellets with
 * AutoDryingRack's per-pellet constant. Fuel changes are written into the inventory once it
 * exists, and setInventory copies that inventory's slots 0 and 1 back into the fields.
 */
package com.brarevik.station;

import com.brarevik.data.DryingLevel;
import com.brarevik.data.TobaccoType;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class CuttingMachine implements InventoryHolder {

    private final Location location;

    public TobaccoType tobaccoType;
    public boolean elite;
    public DryingLevel dryingLevel;
    /**
     * isFinished turns true at 100; this class only resets progress to 0 and never advances it.
     */
    public int progress;
    public int fuelSeconds;
    private UUID blockDisplayId;
    /**
     * Set by setItem and cleared by clearItem, independently of whether leafItem is null.
     */
    public boolean hasItem;

    // Cached inventory (transient, created on demand)
    private transient Inventory inventory;

    // Stored items
    ItemStack leafItem;
    /**
     * Mirrors inventory slot 1; updateFuelSlot pushes it there.
     */
    ItemStack fuelItem;

    public CuttingMachine(Location location) {
        this.location = location;
        this.progress = 0;
        this.fuelSeconds = 0;
        this.hasItem = false;
        this.leafItem = null;
        this.fuelItem = null;
    }

    // === Location ===
    public Location getLocation() { return location; }

    // === Fuel ===
    public int getFuelSeconds() { return fuelSeconds; }
    /**
     * Changes only the seconds; syncFuelItem resizes the fuel stack to match.
     */
    public void setFuelSeconds(int seconds) { this.fuelSeconds = seconds; }
    public void addFuel(int seconds) { this.fuelSeconds += seconds; }

    public void addFuel(int seconds, ItemStack stack) {
        if (stack == null || stack.getAmount() <= 0) return;
        int current = fuelItem == null ? 0 : fuelItem.getAmount();
        // Takes only what fits under 64 and scales the seconds to the accepted share; e.g. with 50
        // held, a stack of 20 worth 400 s gives 14 pellets and 280 s.
        int accepted = Math.min(stack.getAmount(), 64 - current);
        if (accepted <= 0) return;

        int addedSeconds = seconds;
        if (accepted < stack.getAmount()) {
            addedSeconds = (int) Math.round((double) seconds * accepted / stack.getAmount());
        }
        fuelSeconds += addedSeconds;

        ItemStack toStore = stack.clone();
        toStore.setAmount(accepted);
        // A different kind of fuel replaces the held stack instead of merging with it.
        if (fuelItem == null || !fuelItem.isSimilar(toStore)) {
            fuelItem = toStore;
        } else {
            fuelItem.setAmount(fuelItem.getAmount() + accepted);
        }
        updateFuelSlot();
    }

    public void syncFuelItem() {
        if (fuelItem == null) return;
        // Rounds up: 21 s gives 2 pellets, and 0 s gives 0, which empties the fuel slot.
        int pellets = (fuelSeconds + AutoDryingRack.FUEL_SECONDS_PER_PELLET - 1) / AutoDryingRack.FUEL_SECONDS_PER_PELLET; // ceil
        if (pellets <= 0) {
            fuelItem = null;
        } else if (fuelItem.getAmount() != pellets) {
            fuelItem.setAmount(pellets);
        }
        updateFuelSlot();
    }

    private void updateFuelSlot() {
        if (inventory == null) return;
        inventory.setItem(1, fuelItem);
    }

    public boolean hasFuel() { return fuelSeconds > 0; }

    // === Item & Progress ===
    public int getProgress() { return progress; }
    public boolean isFinished() { return progress >= 100; }

    // === Display ===
    public UUID getBlockDisplayId() { return blockDisplayId; }
    public void setBlockDisplayId(UUID id) { this.blockDisplayId = id; }

    // === Inventory slots ===
    public ItemStack getLeafItem() { return leafItem; }
    public void setLeafItem(ItemStack item) { this.leafItem = item; }
    public ItemStack getFuelItem() { return fuelItem; }
    /**
     * Unlike setLeafItem, this also writes the stack into slot 1 of an existing inventory.
     */
    public void setFuelItem(ItemStack item) { this.fuelItem = item; updateFuelSlot(); }

    // === TobaccoType, Elite, DryingLevel getters/setters ===
    public TobaccoType getTobaccoType() { return tobaccoType; }
    public boolean isElite() { return elite; }
    public DryingLevel getDryingLevel() { return dryingLevel; }
    public boolean hasItem() { return hasItem; }
    /**
     * Resets progress to 0 so a new leaf starts from the beginning, and places the stack in slot 0
     * if the inventory exists.
     */
    public void setItem(TobaccoType type, boolean elite, DryingLevel level, ItemStack item) {
        this.tobaccoType = type;
        this.elite = elite;
        this.dryingLevel = level;
        this.hasItem = true;
        this.progress = 0;
        this.leafItem = item;
        if (inventory != null) inventory.setItem(0, item);
    }
    public void clearItem() {
        tobaccoType = null;
        elite = false;
        dryingLevel = null;
        hasItem = false;
        progress = 0;
        leafItem = null;
        if (inventory != null) inventory.setItem(0, null);
    }

    public ItemStack takeLeaf() {
        ItemStack item = leafItem;
        // The stack is read before clearItem nulls the field.
        clearItem();
        return item;
    }

    // === InventoryHolder ===

    @NotNull
    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            inventory = Bukkit.createInventory(this, 9, Component.text("Cutting Machine"));
            // Only non-null stacks are copied into the new inventory.
            if (leafItem != null) inventory.setItem(0, leafItem);
            if (fuelItem != null) inventory.setItem(1, fuelItem);
        }
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
        // Sync from inventory to our fields
        this.leafItem = inventory.getItem(0);
        // Overwrites both stored stacks with the inventory's slots 0 and 1; the tobacco type,
        // elite flag, drying level and hasItem flag stay as they were.
        this.fuelItem = inventory.getItem(1);
    }

    public void updateInventory() {
        if (inventory == null) return;
        inventory.setItem(0, leafItem);
        inventory.setItem(1, fuelItem);
    }
}

/*
 * Holds a rack's leaves and fuel in a five-entry list that mirrors slots 0–4 of a nine-slot
 * inventory built on first request. Entries 0–3 hold leaf stacks in the order they were added, and
 * entry 4 holds the fuel stack. The AutoDryEntry at each index records that leaf's start time, and
 * its dried time is scaled by DRYING_SPEED_MULTIPLIER. Fuel is counted in seconds, and
 * syncFuelItem resizes the fuel stack to one pellet per FUEL_SECONDS_PER_PELLET seconds. Mutators
 * write into the inventory only once it exists, while setInventory copies the other way.
 */
package com.brarevik.station;

import com.brarevik.data.TobaccoType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class AutoDryingRack implements InventoryHolder {

    /**
     * Seconds of fuel one pellet stands for; syncFuelItem divides by it, rounding up.
     */
    public static final int FUEL_SECONDS_PER_PELLET = 20;
    /** Leaves dry at twice the normal speed */
    public static final int DRYING_SPEED_MULTIPLIER = 2;

    private final Location location;
    /**
     * Parallel to storedItems entries 0–3: the entry at index i describes the stack at index i, so
     * both lists are changed together.
     */
    private final List<AutoDryEntry> leafEntries;
    private int fuelSeconds;
    private UUID blockDisplayId;
    /**
     * Kept at five entries, nulls included, so that index 4 stays the fuel slot; removeLeaf
     * re-inserts a null to keep this length.
     */
    private final List<ItemStack> storedItems;

    // Cached inventory (transient, created on demand)
    private transient Inventory inventory;

    public AutoDryingRack(Location location) {
        this.location = location;
        this.leafEntries = new ArrayList<>();
        this.fuelSeconds = 0;
        this.storedItems = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) storedItems.add(null);
    }

    public Location getLocation() { return location; }

    public List<AutoDryEntry> getLeafEntries() { return leafEntries; }
    public int getFuelSeconds() { return fuelSeconds; }
    public void setFuelSeconds(int seconds) { this.fuelSeconds = seconds; }
    public void addFuel(int seconds) { this.fuelSeconds += seconds; }

    public ItemStack getFuelItem() {
        return storedItems.get(4);
    }

    public void setFuelItem(ItemStack item) {
        storedItems.set(4, item);
        updateFuelSlot();
    }

    public void addFuel(int seconds, ItemStack stack) {
        if (stack == null || stack.getAmount() <= 0) return;
        ItemStack current = getFuelItem();
        int currentAmount = current == null ? 0 : current.getAmount();
        // A stack caps at 64, so only what fits is taken and the seconds are scaled to that share;
        // e.g. with 60 stored, a stack of 10 worth 200 s gives accepted 4 and round(200*4/10) = 80
        // s.
        int accepted = Math.min(stack.getAmount(), 64 - currentAmount);
        if (accepted <= 0) return;
        int addedSeconds = seconds;
        if (accepted < stack.getAmount()) {
            addedSeconds = (int) Math.round((double) seconds * accepted / stack.getAmount());
        }
        fuelSeconds += addedSeconds;

        ItemStack toStore = stack.clone();
        toStore.setAmount(accepted);
        // A stack that is not similar replaces the stored fuel stack rather than merging with it,
        // while fuelSeconds keeps the seconds already added.
        if (current == null || !current.isSimilar(toStore)) {
            setFuelItem(toStore);
        } else {
            current.setAmount(current.getAmount() + accepted);
            setFuelItem(current);
        }
    }

    public void syncFuelItem() {
        ItemStack current = getFuelItem();
        if (current == null) return;
        // Example: 41 s gives (41+19)/20 = 3 pellets; zero or negative seconds give 0 or less,
        // which empties the slot.
        int pellets = (fuelSeconds + FUEL_SECONDS_PER_PELLET - 1) / FUEL_SECONDS_PER_PELLET; // ceil
        if (pellets <= 0) {
            setFuelItem(null);
        } else if (current.getAmount() != pellets) {
            // The stack size is held at 64 even when more pellets are owed.
            current.setAmount(Math.min(64, pellets));
            setFuelItem(current);
        }
    }

    private void updateFuelSlot() {
        if (inventory == null) return;
        inventory.setItem(4, getFuelItem());
    }

    public boolean hasFuel() { return fuelSeconds > 0; }

    public boolean addLeaf(TobaccoType type, boolean elite, ItemStack item) {
        return addLeaf(type, elite, item, 0);
    }

    public boolean addLeaf(TobaccoType type, boolean elite, ItemStack item, int alreadyDriedSeconds) {
        if (leafEntries.size() >= 4) return false;
        // Leaves fill slots from 0 without gaps, so the next free slot is the current count.
        int slot = leafEntries.size();
        // Backdates the start by the already dried seconds divided by the multiplier, since
        // effective time is elapsed time times that multiplier; e.g. 60 s already dried moves the
        // start back 30 000 ms, which getEffectiveSeconds reports as 60. Negative values count as
        // 0.
        long startTime = System.currentTimeMillis() - (Math.max(0, alreadyDriedSeconds) * 1000L / DRYING_SPEED_MULTIPLIER);
        leafEntries.add(new AutoDryEntry(type, elite, startTime));
        storedItems.set(slot, item);
        if (inventory != null) {
            inventory.setItem(slot, item);
        }
        return true;
    }

    public boolean hasSpace() { return leafEntries.size() < 4; }
    public int getSlotCount() { return 4; }

    public UUID getBlockDisplayId() { return blockDisplayId; }
    public void setBlockDisplayId(UUID id) { this.blockDisplayId = id; }

    public void removeLeaf(int index) {
        if (index < 0 || index >= leafEntries.size()) return;
        leafEntries.remove(index);
        storedItems.remove(index);
        // Removing an entry shifted the later leaf stacks and the fuel stack down by one;
        // inserting null at 3 restores five entries with fuel at 4.
        storedItems.add(3, null); // keeps the fuel item at index 4
        updateInventory();
    }

    /** Removes and returns the ItemStack in the given slot; slot 4 empties the fuel */
    public ItemStack takeLeaf(int index) {
        // Slot 4 is the fuel slot: the stack is first resized to the remaining seconds, then both
        // the stack and all fuel seconds are cleared.
        if (index == 4) {
            syncFuelItem();
            ItemStack fuel = getFuelItem();
            setFuelItem(null);
            this.fuelSeconds = 0;
            return fuel;
        }
        if (index < 0 || index >= leafEntries.size()) return null;
        ItemStack item = storedItems.get(index);
        // The stack is read before removeLeaf, because removal shifts the later stacks into this
        // index.
        removeLeaf(index);
        return item;
    }

    /** Returns the list of stored ItemStacks (leaf slots 0-3, fuel slot 4) */
    public List<ItemStack> getStoredItems() { return storedItems; }

    // === InventoryHolder ===

    @NotNull
    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            // The inventory has nine slots, but only slots 0–4 are copied to and from storage.
            inventory = Bukkit.createInventory(this, 9, Component.text("Auto Drying Rack"));
            // Restore stored items
            for (int i = 0; i < 5; i++) {
                if (storedItems.get(i) != null) {
                    inventory.setItem(i, storedItems.get(i));
                }
            }
        }
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        // Adopts the given inventory as the cache and overwrites all five stored entries with its
        // slots 0–4, so its contents win over what was stored.
        this.inventory = inventory;
        // Sync from inventory to our storage
        for (int i = 0; i < 5; i++) { storedItems.set(i, inventory.getItem(i)); }
    }

    public void updateInventory() {
        if (inventory == null) return;
        // Pushes storage into the cached inventory; removeLeaf calls this after shifting entries.
        for (int i = 0; i < 5; i++) { inventory.setItem(i, storedItems.get(i)); }
    }

    // === Inner class ===

    public static class AutoDryEntry {
        private final TobaccoType tobaccoType;
        private final boolean elite;
        private long startTime;

        public AutoDryEntry(TobaccoType tobaccoType, boolean elite, long startTime) {
            this.tobaccoType = tobaccoType;
            this.elite = elite;
            this.startTime = startTime;
        }

        public TobaccoType getTobaccoType() { return tobaccoType; }
        public boolean isElite() { return elite; }
        public long getStartTime() { return startTime; }
        public void setStartTime(long time) { this.startTime = time; }

        public long getElapsedSeconds() {
            // Whole seconds since the start, truncated by integer division.
            return (System.currentTimeMillis() - startTime) / 1000;
        }

        public int getEffectiveSeconds() {
            // Example: 45 s elapsed reports 90 effective seconds.
            return (int) (getElapsedSeconds() * DRYING_SPEED_MULTIPLIER);
        }
    }
}

/*
 * Holds one packing station's state: the loaded cigarettes, the chosen dye and the cranks left.
 * loadCigarettes resets the crank count to five, and the dye may be set before or after loading.
 * isReadyToCrank holds while a dye is set and cranks remain. Each decrementCrank takes one crank,
 * and at zero isDone holds until clear resets everything.
 */
package com.brarevik.station;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * The manual packing machine: cigarettes are loaded, a dye is added, then the crank is turned
 * until no cranks remain and the pack can be collected.
 */
public class PackingStation {

    /** Cranks per pack; PackingListener's pitch formula and progress bar count five. */
    private static final int FULL_CRANKS = 5;

    private final Location location;
    private final List<ItemStack> loadedCigarettes = new ArrayList<>();
    private DyeColor dyeColor;
    /**
     * hasItems is set by loadCigarettes and setHasItems rather than taken from the list, so
     * loading an empty list still counts as loaded.
     */
    private boolean hasItems;
    private int cranksRemaining;

    public PackingStation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * The station's own list, not a copy.
     */
    public List<ItemStack> getLoadedCigarettes() {
        return loadedCigarettes;
    }

    /**
     * Loading replaces rather than appends: loading again discards the earlier cigarettes and
     * restarts at five cranks, even partway through cranking.
     */
    public void loadCigarettes(List<ItemStack> cigarettes) {
        loadedCigarettes.clear();
        loadedCigarettes.addAll(cigarettes);
        hasItems = true;
        cranksRemaining = FULL_CRANKS;
    }

    public DyeColor getDyeColor() {
        return dyeColor;
    }

    public void setDyeColor(DyeColor dyeColor) {
        this.dyeColor = dyeColor;
    }

    public boolean hasItems() {
        return hasItems;
    }

    public void setHasItems(boolean hasItems) {
        this.hasItems = hasItems;
    }

    public int getCranksRemaining() {
        return cranksRemaining;
    }

    /**
     * There are no bounds here, and a negative count makes both isReadyToCrank and isDone false.
     */
    public void setCranksRemaining(int cranksRemaining) {
        this.cranksRemaining = cranksRemaining;
    }

    public void decrementCrank() {
        // Stops at zero, so cranking a finished station keeps it done instead of going negative.
        if (cranksRemaining > 0) cranksRemaining--;
    }

    /**
     * With items and a dye present, the two checks split on cranksRemaining: 2 left means ready to
     * crank and 0 left means done. Without items or without a dye, both are false.
     */
    public boolean isReadyToCrank() {
        return hasItems && dyeColor != null && cranksRemaining > 0;
    }

    public boolean isDone() {
        return hasItems && dyeColor != null && cranksRemaining == 0;
    }

    /**
     * Returns every field to a new station's state; only the final location stays.
     */
    public void clear() {
        loadedCigarettes.clear();
        dyeColor = null;
        cranksRemaining = 0;
        hasItems = false;
    }
}

/*
 * Tracks up to sixteen tobacco leaves drying at one block, each as a LeafEntry holding its type,
 * elite flag and start time, along with the ids of the display entities that show them. The
 * location is reduced to whole block coordinates, and equality and hashing use only world and
 * block position, so a station works as a key for its block. Whether the sky above is open is
 * cached for thirty seconds, and invalidateSkyCache forces the next call to check again.
 */
package com.brarevik.station;

import com.brarevik.data.TobaccoType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;

public class DryingStation {

    private final Location location;
    private final List<LeafEntry> leafEntries = new ArrayList<>();
    private List<UUID> displayEntityIds = new ArrayList<>();
    private UUID blockDisplayId; // Single ItemDisplay for visual
    private Boolean openSkyCache;
    private long openSkyCheckedAt;
    private static final long OPEN_SKY_CACHE_MS = 30_000L;
    private UUID displayEntityId;

    public static class LeafEntry {
        private final TobaccoType tobaccoType;
        private final boolean elite;
        /**
         * Start time in epoch milliseconds; elapsed drying time counts from here in real time.
         */
        private long startTime;

        public LeafEntry(TobaccoType tobaccoType, boolean elite, long startTime) {
            this.tobaccoType = tobaccoType;
            this.elite = elite;
            this.startTime = startTime;
        }

        public TobaccoType getTobaccoType() { return tobaccoType; }
        public boolean isElite() { return elite; }
        public long getStartTime() { return startTime; }
        public void setStartTime(long time) { this.startTime = time; }
        /**
         * Whole seconds since the start, truncated; a start in the future gives a negative value.
         */
        public int getElapsedSeconds() { return (int) ((System.currentTimeMillis() - startTime) / 1000); }
    }

    public DryingStation(Location location) {
        this.location = normalizeLocation(location);
    }

    public Location getLocation() { return location; }
    public List<LeafEntry> getLeafEntries() { return leafEntries; }
    public UUID getDisplayEntityId() { return displayEntityId; }
    public List<UUID> getDisplayEntityIds() { return displayEntityIds; }
    public void setDisplayEntityId(UUID id) { this.displayEntityId = id; }
    public void setDisplayEntityIds(List<UUID> ids) { this.displayEntityIds = ids; }
    public UUID getBlockDisplayId() { return blockDisplayId; }
    public void setBlockDisplayId(UUID id) { this.blockDisplayId = id; }

    public int getTotalLeaves() { return leafEntries.size(); }
    public boolean isEmpty() { return leafEntries.isEmpty(); }
    /**
     * Sixteen matches the number of positions DisplayManager lays leaves on.
     */
    public boolean isFull() { return leafEntries.size() >= 16; }

    public boolean addLeaf(TobaccoType tobaccoType, boolean elite, int alreadyDriedSeconds) {
        if (isFull()) return false;
        // Backdates the start by the full already dried time, with no speed multiplier; a negative
        // value is not clamped and moves the start into the future.
        long startTime = System.currentTimeMillis() - (alreadyDriedSeconds * 1000L);
        leafEntries.add(new LeafEntry(tobaccoType, elite, startTime));
        return true;
    }

    public int addLeaves(TobaccoType tobaccoType, int amount, boolean elite, int alreadyDriedSeconds) {
        int added = 0;
        for (int i = 0; i < amount; i++) {
            // Stops at the first refusal, so the return may be less than amount; e.g. with 14
            // leaves held, asking for 5 adds 2.
            if (!addLeaf(tobaccoType, elite, alreadyDriedSeconds)) break;
            added++;
        }
        return added;
    }

    public LeafEntry removeLastLeaf() {
        if (leafEntries.isEmpty()) return null;
        // Removes from the end, so leaves come out in the reverse order of adding.
        return leafEntries.remove(leafEntries.size() - 1);
    }

    public List<LeafEntry> removeAllLeaves() {
        // Returns a copy, so the caller keeps the leaves after the live list is cleared.
        List<LeafEntry> removed = new ArrayList<>(leafEntries);
        leafEntries.clear();
        return removed;
    }

    public void clear() {
        leafEntries.clear();
    }

    public boolean isOpenSky() {
        long now = System.currentTimeMillis();
        // Recomputes when there is no cached result or the cached one is older than 30 s.
        if (openSkyCache == null || (now - openSkyCheckedAt) > OPEN_SKY_CACHE_MS) {
            // With no world the result is true and nothing is cached, so the next call checks
            // again.
            if (location.getWorld() == null) return true;
            // Open when the highest block in the column is at most one above the station; e.g. a
            // station at y 64 is open with the top block at 65 but not at 66.
            openSkyCache = location.getWorld().getHighestBlockYAt(location) <= location.getBlockY() + 1;
            openSkyCheckedAt = now;
        }
        return openSkyCache;
    }

    public void invalidateSkyCache() {
        this.openSkyCache = null;
        this.openSkyCheckedAt = 0L;
    }

    private Location normalizeLocation(Location loc) {
        // Drops the fractional part and the yaw and pitch, so any point inside the block maps to
        // the same station.
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DryingStation that = (DryingStation) o;
        // Compares block coordinates and world, the same values hashCode uses.
        return location.getBlockX() == that.location.getBlockX()
            && location.getBlockY() == that.location.getBlockY()
            && location.getBlockZ() == that.location.getBlockZ()
            && Objects.equals(location.getWorld(), that.location.getWorld());
    }

    @Override
    public int hashCode() {
        return Objects.hash(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}

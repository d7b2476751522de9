/*
 * Tracks the contents and timer of one rolling station at a block position. Either a leaf is
 * loaded (with type, elite flag, drying level, cut quality and an optional blend) or, in cigar
 * mode, a count of cigar leaves. addFlavor then starts a wall-clock timer that isRolling, isDone
 * and getSecondsRemaining measure against a duration the caller passes in. clear empties the
 * contents. equals and hashCode compare only world and block coordinates, so stations can key maps
 * or sets by position.
 */
package com.brarevik.station;

import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.TobaccoType;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;

public class RollingStation {
    
    private final Location location; // Normalized block location (only BlockX, BlockY, BlockZ)
    private boolean isCigarMode = false;
    private int cigarLeavesCount = 0;
    private boolean hasLeaf;
    private TobaccoType leafType;
    private boolean eliteLeaf;
    private DryingLevel dryingLevel;
    private int cutQuality;
    private BlendData blend;
    private boolean hasFlavor;
    private CigaretteType flavorType;
    private long startTime;
    private UUID displayEntityId;
    private UUID blockDisplayId;
    
    public RollingStation(Location location) {
        this.location = normalizeLocation(location);
        // clear sets every content field to its empty default, so a new station starts with no
        // leaf, no flavour and no cigar mode.
        clear();
    }
    
    public Location getLocation() {
        return location;
    }
    
    public boolean hasLeaf() {
        return hasLeaf;
    }
    
    public TobaccoType getLeafType() {
        return leafType;
    }
    
    public boolean isEliteLeaf() {
        return eliteLeaf;
    }
    
    public DryingLevel getDryingLevel() {
        return dryingLevel;
    }
    
    public int getCutQuality() {
        return cutQuality;
    }
    
    /**
     * Leaves any earlier blend in place; loadBlendedLeaf sets the blend afterwards.
     */
    public void loadLeaf(TobaccoType type, boolean elite, DryingLevel drying) {
        this.hasLeaf = true;
        this.leafType = type;
        this.eliteLeaf = elite;
        this.dryingLevel = drying;
    }
    
    public void loadBlendedLeaf(TobaccoType dominantType, boolean elite, DryingLevel drying, BlendData blend) {
        loadLeaf(dominantType, elite, drying);
        this.blend = blend;
    }
    
    public void setCutQuality(int quality) {
        this.cutQuality = quality;
    }
    
    public boolean hasFlavor() {
        return hasFlavor;
    }
    
    public CigaretteType getFlavorType() {
        return flavorType;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    /**
     * Also starts the timer, so flavour added before a leaf still counts its time from this call.
     */
    public void addFlavor(CigaretteType flavor) {
        this.hasFlavor = true;
        this.flavorType = flavor;
        this.startTime = System.currentTimeMillis();
    }
    
    /**
     * In cigar mode with three or more leaves, only flavour is required and no leaf. With fewer
     * cigar leaves it falls back to needing both a leaf and flavour.
     */
    public boolean isRolling() {
        if (isCigarMode && cigarLeavesCount >= 3) {
            return hasFlavor;
        }
        return hasLeaf && hasFlavor;
    }
    
    public boolean isDone(int rollingTimeSeconds) {
        if (!isRolling()) return false;
        long elapsed = System.currentTimeMillis() - startTime;
        // The 1000L makes the product a long, so a large second count does not overflow int
        // arithmetic.
        return elapsed >= rollingTimeSeconds * 1000L;
    }
    
    /**
     * Returns the full duration while not rolling and 0 once time is up. The division truncates,
     * so 1,999 ms left reports 1 second.
     */
    public int getSecondsRemaining(int rollingTimeSeconds) {
        if (!isRolling()) return rollingTimeSeconds;
        long elapsed = System.currentTimeMillis() - startTime;
        long remaining = (rollingTimeSeconds * 1000L) - elapsed;
        return Math.max(0, (int) (remaining / 1000L));
    }
    
    public boolean isCigarMode() {
        return isCigarMode;
    }
    
    public int getCigarLeavesCount() {
        return cigarLeavesCount;
    }
    
    public void addCigarLeaf() {
        cigarLeavesCount++;
        isCigarMode = true;
    }

    /**
     * A count of zero or less is ignored, leaving the current mode and count as they are.
     */
    public void restoreCigarMode(int cigarLeavesCount) {
        if (cigarLeavesCount <= 0) return;
        this.isCigarMode = true;
        this.cigarLeavesCount = cigarLeavesCount;
    }
    
    public BlendData getBlend() {
        return blend;
    }
    
    public void setBlend(BlendData blend) {
        this.blend = blend;
    }
    
    public boolean isBlend() {
        return blend != null;
    }
    
    /**
     * displayEntityId and blockDisplayId are kept, so linked display entities stay associated
     * after the contents are emptied.
     */
    public void clear() {
        this.hasLeaf = false;
        this.leafType = null;
        this.eliteLeaf = false;
        this.dryingLevel = null;
        this.cutQuality = 0;
        this.hasFlavor = false;
        this.flavorType = null;
        this.startTime = 0;
        this.isCigarMode = false;
        this.cigarLeavesCount = 0;
        this.blend = null;
    }
    
    public void setHasLeaf(boolean hasLeaf) {
        this.hasLeaf = hasLeaf;
    }
    
    public void setLeafType(TobaccoType leafType) {
        this.leafType = leafType;
    }
    
    public void setEliteLeaf(boolean eliteLeaf) {
        this.eliteLeaf = eliteLeaf;
    }
    
    public void setDryingLevel(DryingLevel dryingLevel) {
        this.dryingLevel = dryingLevel;
    }
    
    public void setHasFlavor(boolean hasFlavor) {
        this.hasFlavor = hasFlavor;
    }
    
    public void setFlavorType(CigaretteType flavorType) {
        this.flavorType = flavorType;
    }
    
    /**
     * Lets a stored timer be restored instead of restarted by addFlavor.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    
    public UUID getDisplayEntityId() {
        return displayEntityId;
    }
    
    public void setDisplayEntityId(UUID displayEntityId) {
        this.displayEntityId = displayEntityId;
    }
    
    public UUID getBlockDisplayId() {
        return blockDisplayId;
    }

    public void setBlockDisplayId(UUID blockDisplayId) {
        this.blockDisplayId = blockDisplayId;
    }

    /**
     * Keeps only the world and integer block coordinates; fractions, yaw and pitch are dropped.
     * For example, 10.7, 64.2, -3.5 becomes 10, 64, -4.
     */
    private Location normalizeLocation(Location location) {
        return new Location(location.getWorld(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ());
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so a subclass is never equal to a RollingStation.
        if (o == null || getClass() != o.getClass()) return false;
        RollingStation that = (RollingStation) o;
        return location.getBlockX() == that.location.getBlockX() &&
               location.getBlockY() == that.location.getBlockY() &&
               location.getBlockZ() == that.location.getBlockZ() &&
               Objects.equals(location.getWorld(), that.location.getWorld());
    }
    
    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Objects.hash(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}

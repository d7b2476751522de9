/*
 * Records one planted tobacco plant. It holds the block location, the tobacco type, the growth
 * stage, the accumulated fertilizer bonus, and the ids of its display and interaction entities.
 * The stage is stored without bounds checks, and isFullyGrown compares it against 3, so any stage
 * of 3 or more counts as grown.
 */
package com.brarevik.tobacco;

import com.brarevik.data.TobaccoType;

import java.util.UUID;

import org.bukkit.Location;

/**
 * One tobacco plant, identified by its block. Its stage runs from 0 to 3; the display and
 * interaction entities are linked by id.
 */
public class TobaccoBlock {

    /** The last stage; TobaccoManager's display arrays hold one entry per stage (0-3). */
    private static final int MAX_STAGE = 3;

    private final Location location;
    private final TobaccoType tobaccoType;
    private int stage;
    /**
     * Starts at 0. addFertilizerBonus adds to it, and setFertilizerBonus overwrites it.
     */
    private int fertilizerBonus;
    /**
     * Both ids stay null until set, so a plant fresh from the constructor has no linked entities.
     */
    private UUID displayId;
    private UUID interactionId;

    public TobaccoBlock(Location location, TobaccoType tobaccoType, int stage) {
        this.location = location;
        this.tobaccoType = tobaccoType;
        this.stage = stage;
    }

    public Location getLocation() {
        return location;
    }

    public TobaccoType getTobaccoType() {
        return tobaccoType;
    }

    public int getStage() {
        return stage;
    }

    /**
     * No clamping here: a stage of 5 is stored as 5, and isFullyGrown still returns true.
     */
    public void setStage(int stage) {
        this.stage = stage;
    }

    public boolean isFullyGrown() {
        return stage >= MAX_STAGE;
    }

    public int getFertilizerBonus() {
        return fertilizerBonus;
    }

    public void setFertilizerBonus(int fertilizerBonus) {
        this.fertilizerBonus = fertilizerBonus;
    }

    /**
     * Adds to the running total: a bonus of 2 plus an amount of 3 gives 5, and a negative amount
     * lowers it.
     */
    public void addFertilizerBonus(int amount) {
        this.fertilizerBonus += amount;
    }

    public UUID getDisplayId() {
        return displayId;
    }

    public void setDisplayId(UUID displayId) {
        this.displayId = displayId;
    }

    public UUID getInteractionId() {
        return interactionId;
    }

    public void setInteractionId(UUID interactionId) {
        this.interactionId = interactionId;
    }
}

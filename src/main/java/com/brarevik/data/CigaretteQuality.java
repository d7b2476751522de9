/*
 * Ranks cigarettes in four tiers, each with an effect multiplier and a puff count; upgrade() moves
 * up one tier, and fromPoints maps a score to a tier.
 */
package com.brarevik.data;

public enum CigaretteQuality {
    STANDARD(1.0, 3),
    BLUE(1.3, 4),
    GOLDEN(1.8, 5),
    VINTAGE(3.0, 6);

    private final double multiplier;
    private final int puffs;

    CigaretteQuality(double multiplier, int puffs) {
        this.multiplier = multiplier;
        this.puffs = puffs;
    }

    public double getMultiplier() { return multiplier; }
    public int getPuffs() { return puffs; }

    public CigaretteQuality upgrade() {
        return switch (this) {
            case STANDARD -> BLUE;
            case BLUE -> GOLDEN;
            case GOLDEN -> VINTAGE;
            // The top tier maps to itself, so repeated upgrades stop at VINTAGE.
            case VINTAGE -> VINTAGE;
        };
    }

    // 4 points → BLUE, 9 points → GOLDEN, 15 points → VINTAGE
    public static CigaretteQuality fromPoints(double points) {
        // Thresholds are checked from the highest down, so for example 8.9 points gives BLUE;
        // anything under 4, including negative scores, gives STANDARD.
        if (points >= 15) return VINTAGE;
        if (points >= 9) return GOLDEN;
        if (points >= 4) return BLUE;
        return STANDARD;
    }
}

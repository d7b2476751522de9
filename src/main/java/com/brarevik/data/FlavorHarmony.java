package com.brarevik.data;

/**
 * Represents the harmony state between a cigarette's flavor and player's predisposition,
 * with the effect multiplier that goes with it.
 */
public enum FlavorHarmony {
    /** Effects 1.2x */
    MATCHED(1.2),
    /** Effects unchanged */
    NEUTRAL(1.0),
    /** Effects 0.5x */
    CLASHED(0.5),
    /** Effects 1.1x */
    CARAVAN_MATCHED(1.1),
    /** Effects 0.75x */
    CARAVAN_CLASHED(0.75);

    private final double effectMultiplier;

    FlavorHarmony(double effectMultiplier) {
        this.effectMultiplier = effectMultiplier;
    }

    public double getEffectMultiplier() { return effectMultiplier; }

    /**
     * Null, empty or unknown names all give NEUTRAL instead of throwing. Matching is exact and
     * case-sensitive, so "matched" is unknown.
     */
    public static FlavorHarmony fromName(String name) {
        if (name == null || name.isEmpty()) return NEUTRAL;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return NEUTRAL;
        }
    }
}

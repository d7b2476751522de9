/*
 * Describes a mix of two cigarette types, weighted by a primary share clamped to 0.3–0.7, with an
 * optional pair of tobacco types. Weighted per-player predisposition and tolerance are computed
 * from the ratio and PlayerData, and the blend is turned into a colon-separated string and back.
 * All fields are final, so a blend never changes after construction.
 */
package com.brarevik.data;

/**
 * Data class representing a player-created blend of two cigarette types.
 */
public class BlendData {

    private final CigaretteType primary;
    private final CigaretteType secondary;
    /** Ratio of primary tobacco, range 0.3 - 0.7 */
    private final double primaryRatio;
    private final TobaccoType primaryTobacco;
    private final TobaccoType secondaryTobacco;

    public BlendData(CigaretteType primary, CigaretteType secondary, double primaryRatio) {
        this(primary, secondary, primaryRatio, null, null);
    }

    public BlendData(CigaretteType primary, CigaretteType secondary, double primaryRatio,
                     TobaccoType primaryTobacco, TobaccoType secondaryTobacco) {
        this.primary = primary;
        this.secondary = secondary;
        // Clamps the ratio into range, so for example 0.85 is stored as 0.7, leaving a secondary
        // share of 0.3.
        this.primaryRatio = Math.max(0.3, Math.min(0.7, primaryRatio));
        this.primaryTobacco = primaryTobacco;
        this.secondaryTobacco = secondaryTobacco;
    }

    public CigaretteType getPrimary()   { return primary; }
    public CigaretteType getSecondary() { return secondary; }
    public double getPrimaryRatio()     { return primaryRatio; }
    public double getSecondaryRatio()   { return 1.0 - primaryRatio; }
    public TobaccoType getPrimaryTobacco() { return primaryTobacco; }
    public TobaccoType getSecondaryTobacco() { return secondaryTobacco; }

    /**
     * Calculate the blended predisposition for a player.
     * Simple weighted average of the player's predisposition to each component.
     */
    public int getBlendedPredisposition(PlayerData data) {
        int predA = data.getPredisposition(primary);
        int predB = data.getPredisposition(secondary);
        double blended = predA * primaryRatio + predB * getSecondaryRatio();
        // Example: predispositions of 80 and 20 at a ratio of 0.6 give 48 + 8 = 56. Math.round
        // returns a long, which is narrowed to int.
        return (int) Math.round(blended);
    }

    /**
     * Get blended tolerance for a player.
     */
    public double getBlendedTolerance(PlayerData data) {
        double tolA = data.getTolerance(primary);
        double tolB = data.getTolerance(secondary);
        // Same weighting as the predisposition, but unrounded.
        return tolA * primaryRatio + tolB * getSecondaryRatio();
    }

    /**
     * Serialization format: "PRIMARY:SECONDARY:RATIO" or "PRIMARY:SECONDARY:RATIO~PRIMARY_TOBACCO~SECONDARY_TOBACCO"
     */
    public String serialize() {
        String ratio = Double.toString(primaryRatio);
        // The tobacco pair is written only when both types are set. A blend with just one of them
        // serializes without it, and deserializes with neither.
        if (primaryTobacco != null && secondaryTobacco != null) {
            ratio += "~" + primaryTobacco.name() + "~" + secondaryTobacco.name();
        }
        // Example: MINT and COFFEE at 0.6 with no tobacco give "MINT:COFFEE:0.6".
        return primary.name() + ":" + secondary.name() + ":" + ratio;
    }

    /**
     * Deserialize from the format written by {@link #serialize()}; null if invalid.
     */
    public static BlendData deserialize(String data) {
        if (data == null || data.isEmpty()) return null;
        String[] parts = data.split(":");
        // Exactly three colon parts are required. The tobacco names are joined with '~' so that
        // they stay inside the third part.
        if (parts.length != 3) return null;
        try {
            CigaretteType primary = CigaretteType.valueOf(parts[0]);
            CigaretteType secondary = CigaretteType.valueOf(parts[1]);
            String[] details = parts[2].split("~");
            // A count of 1 means ratio only, and a count of 3 means ratio plus two tobacco names;
            // a count of 2 is rejected.
            if (details.length != 1 && details.length != 3) return null;
            double primaryRatio = Double.parseDouble(details[0]);
            // NaN and infinities are rejected here. A finite out-of-range ratio such as 5.0 is
            // accepted and clamped to 0.7 by the constructor.
            if (!Double.isFinite(primaryRatio)) return null;
            return details.length == 3
                    ? new BlendData(primary, secondary, primaryRatio, TobaccoType.valueOf(details[1]), TobaccoType.valueOf(details[2]))
                    : new BlendData(primary, secondary, primaryRatio);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Example: a ratio of 0.6 prints "60% MINT / 40% COFFEE". The secondary share is 100 minus
        // the rounded primary share, so the two always add up to 100.
        int pct = (int) Math.round(primaryRatio * 100);
        return pct + "% " + primary.name() + " / " + (100 - pct) + "% " + secondary.name();
    }
}

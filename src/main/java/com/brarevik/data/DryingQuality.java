/*
 * Lists the four drying outcomes with their quality bonuses, where PERFECT at +2 is the only
 * positive one and RUINED at -3 is the lowest.
 */
package com.brarevik.data;

public enum DryingQuality {
    UNDERDRIED("Underdried", -2),
    PERFECT("Perfect", +2),
    OVERDRIED("Overdried", -1),
    RUINED("Ruined", -3);

    private final String displayName;
    private final int qualityBonus;

    DryingQuality(String displayName, int qualityBonus) {
        this.displayName = displayName;
        this.qualityBonus = qualityBonus;
    }

    public String getDisplayName() { return displayName; }
    public int getQualityBonus() { return qualityBonus; }
}

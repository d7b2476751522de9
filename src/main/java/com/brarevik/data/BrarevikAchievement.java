/*
 * Defines the achievements, each with display text, a color and its own bit index from 0 to 19.
 * getMask turns that index into a single-bit long, so a player's earned achievements can be held
 * as flags in one long value.
 */
package com.brarevik.data;

import com.brarevik.BrarevikColors;

import net.kyori.adventure.text.format.TextColor;

public enum BrarevikAchievement {
    // Smoking milestones
    FIRST_DRAG(0, "First Drag", "Smoke your first cigarette", BrarevikColors.SMOKE),
    CHAIN_SMOKER(1, "Chain Smoker", "Smoke 50 cigarettes", BrarevikColors.EMBER),
    CHIMNEY(2, "Human Chimney", "Smoke 100 cigarettes", BrarevikColors.ASH),
    ASHTRAY(3, "Walking Ashtray", "Smoke 500 cigarettes", BrarevikColors.DARK),

    // Flavor milestones
    CONNOISSEUR(4, "Connoisseur", "Try all 8 flavors", BrarevikColors.GOLD),
    FAVORITE_FOUND(5, "Love at First Puff", "Smoke your favorite type", BrarevikColors.CHERRY),
    BAD_CHOICE(6, "Bad Choice", "Smoke your catastrophic type", BrarevikColors.ERROR),

    // Addiction milestones
    HOOKED(7, "Hooked", "Reach addiction stage 2", BrarevikColors.WARNING),
    ROCK_BOTTOM(8, "Rock Bottom", "Reach addiction stage 4", BrarevikColors.ERROR),
    CLEAN(9, "Clean", "Fully recover from addiction", BrarevikColors.SUCCESS),
    RELAPSE(10, "Relapse", "Smoke again after quitting", BrarevikColors.EMBER),

    // Crafting milestones
    FIRST_HARVEST(11, "Green Thumb", "Harvest your first tobacco plant", BrarevikColors.HERBAL),
    MASTER_ROLLER(12, "Master Roller", "Reach 50% mastery", BrarevikColors.GOLD),
    PERFECTIONIST(13, "Perfectionist", "Roll a Vintage cigarette", BrarevikColors.VINTAGE),

    HOOKAH_PARTY(14, "Hookah Party", "Smoke hookah with 3+ players nearby", BrarevikColors.SMOKE),
    BLENDER(15, "Mad Scientist", "Create your first blend", BrarevikColors.GOLD),

    COUGH_BLOOD(16, "Seeing Red", "Cough blood for the first time", BrarevikColors.ERROR),
    FAKE_DIAMONDS(17, "Fool's Gold", "See fake ores from withdrawal", BrarevikColors.WARNING),

    INSOMNIA(18, "Sleepless", "Fail to sleep due to addiction", BrarevikColors.SHADOW),
    PIPE_BROKEN(19, "Old Faithful", "Break a pipe from overuse", BrarevikColors.ASH);

    /**
     * The bit is stored explicitly rather than taken from ordinal(), so reordering the constants
     * leaves every mask unchanged; each new constant needs an unused index below 64.
     */
    private final int bit;
    private final String displayName;
    private final String description;
    private final TextColor color;

    BrarevikAchievement(int bit, String displayName, String description, TextColor color) {
        this.bit = bit;
        this.displayName = displayName;
        this.description = description;
        this.color = color;
    }

    public int getBit() { return bit; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public TextColor getColor() { return color; }

    /**
     * Shifting 1L rather than the int 1 keeps indexes 32 to 63 valid. For example, CLEAN at bit 9
     * gives 512.
     */
    public long getMask() { return 1L << bit; }
}

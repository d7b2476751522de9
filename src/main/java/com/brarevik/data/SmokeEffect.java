/*
 * Immutable holder that pairs a potion effect type with a base duration, an amplifier, a separate
 * favorite-bonus amplifier and a side-effect flag; every value is fixed in the constructor and
 * only read back through getters.
 */
package com.brarevik.data;

import org.bukkit.potion.PotionEffectType;

public class SmokeEffect {

    private final PotionEffectType effectType;
    private final int baseDuration;
    private final int amplifier;
    private final int favoriteBonusAmplifier;
    private final boolean sideEffect;

    /**
     * Values are stored exactly as passed, with no null or range checks.
     */
    public SmokeEffect(PotionEffectType effectType, int baseDuration, int amplifier, int favoriteBonusAmplifier, boolean sideEffect) {
        this.effectType = effectType;
        this.baseDuration = baseDuration;
        this.amplifier = amplifier;
        this.favoriteBonusAmplifier = favoriteBonusAmplifier;
        this.sideEffect = sideEffect;
    }

    public PotionEffectType getEffectType() {
        return effectType;
    }

    public int getBaseDuration() {
        return baseDuration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public int getFavoriteBonusAmplifier() {
        return favoriteBonusAmplifier;
    }

    public boolean isSideEffect() {
        return sideEffect;
    }
}

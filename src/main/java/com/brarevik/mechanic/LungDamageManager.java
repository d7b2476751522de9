/*
 * Turns a player's smoked count into a max-health penalty, applied as one keyed ADD_NUMBER
 * attribute modifier. Thresholds from config give 0, -2, -4 or -6 health, and each recovered heart
 * takes back 2 of that. updateLungHealth replaces the modifier, returns any newly freed max health
 * as current health, and tells analytics when the penalty grows.
 */
package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.PlayerData;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;

public class LungDamageManager {

    private final Brarevik plugin;
    private final NamespacedKey modifierKey;

    public LungDamageManager(Brarevik plugin) {
        this.plugin = plugin;
        this.modifierKey = new NamespacedKey(plugin, "lung_damage");
    }

    /**
     * Checks the highest threshold first, so a count past stage 3 returns -6 and not a milder
     * value.
     */
    public double getBasePenalty(int totalSmoked) {
        if (totalSmoked >= plugin.getConfigManager().getLungDamageStage3())
            return -6.0;
        if (totalSmoked >= plugin.getConfigManager().getLungDamageStage2())
            return -4.0;
        if (totalSmoked >= plugin.getConfigManager().getLungDamageStage1())
            return -2.0;
        return 0.0;
    }

    public double getPenalty(int totalSmoked, int recoveredHearts) {
        int recovered = Math.max(0, Math.min(3, recoveredHearts));
        // Recovered hearts are clamped to 0..3, and the result never goes above zero: a base of -4
        // with 3 hearts gives +2, which is capped to 0.
        return Math.min(0.0, getBasePenalty(totalSmoked) + recovered * 2.0);
    }

    public int getRecoverableHearts(int totalSmoked) {
        // Example: a base of -6 allows 3 recoverable hearts.
        return (int) Math.max(0.0, -getBasePenalty(totalSmoked) / 2.0);
    }

    public void updateLungHealth(Player player, int totalSmoked) {
        // Treats recovered hearts as zero.
        updateLungHealth(player, totalSmoked, 0);
    }

    public void updateLungHealth(Player player, PlayerData data) {
        updateLungHealth(player, data.getTotalSmoked(), data.getLungRecoveredHearts());
    }

    public void updateLungHealth(Player player, int totalSmoked, int recoveredHearts) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null)
            return;

        // Reads the current modifier amount before removing it, or 0.0 if there is none, so it can
        // be compared below.
        double previousPenalty = maxHealth.getModifiers().stream()
                .filter(modifier -> modifierKey.equals(modifier.getKey()))
                .mapToDouble(AttributeModifier::getAmount)
                .findFirst()
                .orElse(0.0);
        // Max health before the change, used to work out how much health to give back.
        double previousMaxHealth = maxHealth.getValue();

        // Remove existing lung damage modifier
        maxHealth.removeModifier(modifierKey);

        double healthPenalty = getPenalty(totalSmoked, recoveredHearts);
        // When the penalty is zero, no modifier is added.
        if (healthPenalty < 0) {
            AttributeModifier modifier = new AttributeModifier(
                    modifierKey,
                    healthPenalty,
                    AttributeModifier.Operation.ADD_NUMBER);
            maxHealth.addModifier(modifier);
        }

        // Keep recovered hearts immediately usable.
        double newMaxHealth = maxHealth.getValue();
        // Only a rise in max health heals the player: going from 16 to 18 adds 2 health, capped at
        // the new maximum.
        if (newMaxHealth > previousMaxHealth
                && !player.isDead() && player.getHealth() > 0) {
            double restored = newMaxHealth - previousMaxHealth;
            player.setHealth(Math.min(newMaxHealth, player.getHealth() + restored));
        }
        // A more negative penalty means more damage; for example -2 becoming -4 is recorded.
        if (healthPenalty < previousPenalty)
            plugin.getAnalyticsManager().recordLungDamage();
    }
}

/*
 * Updates a player's addiction bookkeeping each time they smoke. It records the smoke with the
 * habit manager, advances the two-hour session counter, the calendar-day streak and the same-type
 * streak, then adds physical and psychological points. Those streaks feed the point formulas, so
 * they must be updated first. After the scores change it fires an addiction-change event, resets
 * both sober timers and, when the player is online, checks for stage increases.
 */
package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.api.BrarevikAddictionChangeEvent;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.PlayerData;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Updates addiction tracking after a cigarette is smoked:
 * session gap, consecutive days, same type streak and score additions.
 */
public class AddictionCalculator {

    private final Brarevik plugin;
    private final Random random = new Random();
    /**
     * Length of one smoking session: 2 hours, 7,200,000 ms.
     */
    private static final long SESSION_MS = TimeUnit.HOURS.toMillis(2);

    public AddictionCalculator(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Called immediately after a player smokes a cigarette.
     */
    public void onSmoked(PlayerData data, CigaretteType type,
                         CigaretteQuality quality, boolean wasInWithdrawal) {
        // Applies the scores unchanged, with a points multiplier of 1.0.
        onSmoked(data, type, quality, wasInWithdrawal, 1.0);
    }

    public void onSmoked(PlayerData data, CigaretteType type,
                         CigaretteQuality quality, boolean wasInWithdrawal,
                         double pointsMultiplier) {
        long now = System.currentTimeMillis();

        Player habitPlayer = Bukkit.getPlayer(data.getUuid());
        if (habitPlayer != null && habitPlayer.isOnline()) {
            plugin.getHabitManager().recordSmoke(habitPlayer, data);
        }

        // ── Session gap ─────────────────────────────────────────────
        if (now - data.getLastSessionStart() > SESSION_MS) {
            data.setLastSessionStart(now);
            data.setSmokedThisSession(1);
        } else {
            data.setSmokedThisSession(data.getSmokedThisSession() + 1);
        }

        // ── Consecutive days ────────────────────────────────────────
        LocalDate today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate();
        // A stored value of zero or less means no earlier smoke, so the streak starts at 1.
        if (data.getLastDaySmoked() <= 0) {
            data.setConsecutiveDays(1);
        } else {
            LocalDate lastDay = Instant.ofEpochMilli(data.getLastDaySmoked()).atZone(ZoneId.systemDefault()).toLocalDate();
            // A second smoke on the same day leaves the streak unchanged; the next day adds one,
            // and any larger gap resets it to 1.
            if (!today.equals(lastDay)) {
                if (today.equals(lastDay.plusDays(1))) {
                    data.setConsecutiveDays(data.getConsecutiveDays() + 1);
                } else {
                    data.setConsecutiveDays(1);
                }
            }
        }
        data.setLastDaySmoked(now);

        // ── Same type streak ────────────────────────────────────────
        String typeName = type.name();
        // Smoking the same type as last time extends the streak; a different type resets it to 1
        // and records the new type.
        if (typeName.equals(data.getLastSmokedType())) {
            data.setSameTypeStreak(data.getSameTypeStreak() + 1);
        } else {
            data.setSameTypeStreak(1);
            data.setLastSmokedType(typeName);
        }

        // ── Calculate score additions ─────────────────────────────────────
        double physicalPoints = calculatePhysicalPoints(data, quality) * pointsMultiplier;
        double psychologicalPoints = calculatePsychologicalPoints(data, type, wasInWithdrawal) * pointsMultiplier;

        double oldPhysical = data.getPhysicalScore();
        double oldPsychological = data.getPsychologicalScore();

        data.setPhysicalScore(data.getPhysicalScore() + physicalPoints);
        data.setPsychologicalScore(data.getPsychologicalScore() + psychologicalPoints);

        // Listeners receive both old and new totals; the event is fired before the sober timers
        // are reset.
        plugin.getServer().getPluginManager().callEvent(
            new BrarevikAddictionChangeEvent(
                data.getUuid(),
                oldPhysical, oldPsychological,
                data.getPhysicalScore(), data.getPsychologicalScore()));

        data.setPhysicalSoberSeconds(0);
        data.setPsychologicalSoberSeconds(0);

        Player player = Bukkit.getPlayer(data.getUuid());
        if (player != null && player.isOnline()) {
            data.checkAndTriggerPhysicalStageUp(player);
            data.checkAndTriggerPsychologicalStageUp(player);
        }
    }

    /**
     * Example: a GOLDEN cigarette as the fourth of a session with variance 1.0 gives 1.0 × 2.5 ×
     * 1.8 = 4.5 physical points before the caller's multiplier.
     */
    private double calculatePhysicalPoints(PlayerData data, CigaretteQuality quality) {
        double base = 1.0;
        double qualityMult = switch (quality) {
            case STANDARD -> 1.0;
            case BLUE     -> 1.5;
            case GOLDEN   -> 2.5;
            case VINTAGE  -> 4.0;
        };

        double frequencyMult;
        int sessionCount = data.getSmokedThisSession();
        if (sessionCount <= 1) {
            frequencyMult = 1.0;
        } else if (sessionCount <= 3) {
            frequencyMult = 1.3;
        } else {
            frequencyMult = 1.8;
        }

        // Random variance falls in [0.8, 1.2), so the same inputs give up to about ±20%
        // difference.
        double randomVariance = 0.8 + (random.nextDouble() * 0.4);
        return base * qualityMult * frequencyMult * randomVariance;
    }

    private double calculatePsychologicalPoints(PlayerData data, CigaretteType type, boolean wasInWithdrawal) {
        double base = 1.0;
        int pred = data.getPredisposition(type);
        // Predisposition outside -2..2 falls back to a neutral 1.0.
        double predMult = switch (pred) {
            case -2 -> 0.2;
            case -1 -> 0.6;
            case 0  -> 1.0;
            case 1  -> 1.3;
            case 2  -> 1.8;
            default -> 1.0;
        };

        double reinforcementMult = wasInWithdrawal ? 1.6 : 1.0;

        double diversityMult;
        int sameStreak = data.getSameTypeStreak();
        // Streaks of 1–2 give 0.7, 3–4 give 1.0 and 5 or more give 1.2. For predisposition 2, a
        // smoke during withdrawal and streak 5, the result is 1.8 × 1.6 × 1.2 = 3.456 before
        // variance.
        if (sameStreak >= 5) {
            diversityMult = 1.2;
        } else if (sameStreak >= 3) {
            diversityMult = 1.0;
        } else {
            diversityMult = 0.7;
        }

        double randomVariance = 0.8 + (random.nextDouble() * 0.4);
        return base * predMult * reinforcementMult * diversityMult * randomVariance;
    }
}

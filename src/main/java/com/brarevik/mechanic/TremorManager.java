package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.PlayerData;

import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Physical symptom tremors: small camera shakes, slow camera drift and sudden camera jerks.
 *
 * <ul>
 *   <li><b>Stage 2 (Discomfort):</b> occasional small micro-shakes.</li>
 *   <li><b>Stage 3 (Expectation):</b> more frequent and stronger micro-shakes plus rare slow camera drift.</li>
 *   <li><b>Stage 4 (Panic):</b> frequent strong micro-shakes, slow drift and rare sharp jerks.</li>
 * </ul>
 *
 * <p>The rotations change the player's actual yaw/pitch; shakes and jerks are only partly reversed afterwards.</p>
 *
 * <p>Tremors are skipped during the grace period, while a patch is active, or during the smoking animation.</p>
 */
public class TremorManager {

    private final Brarevik plugin;
    private final Random random = new Random();
    private int taskId = -1;

    public TremorManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    /**
     * Starts the tremor check, running every 40 ticks (2 seconds).
     */
    public void start() {
        // The first run comes 40 ticks after start, not at once, so no tremor fires in the first 2
        // seconds after enabling.
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 40L, 40L);
        taskId = task.getTaskId();
    }

    /** Cancels the tremor heartbeat task. */
    public void stop() {
        // A taskId of -1 means start() never ran, so there is no task to cancel.
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
        }
    }

    // -----------------------------------------------------------------------
    // Internal Tick Core
    // -----------------------------------------------------------------------

    private void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            PlayerData data = plugin.getPlayerDataManager().getData(uuid);
            int stage = data.getAddictionStage();

            // Stages below 2 never tremor. Any stage other than 2, 3 or 4 passes the checks but
            // falls through to the default branch and does nothing.
            if (stage < 2) {
                continue;
            }
            // Tremors are blocked if player is in grace period, has active patch, or is mid-ritual animation.
            if (plugin.getWithdrawalTask().isInGracePeriod(data)) {
                continue;
            }
            if (data.isPatchActive()) {
                continue;
            }
            if (plugin.getSmokingListener().isInAnimation(uuid)) {
                continue;
            }

            applyTremor(player, stage);
        }
    }

    private void applyTremor(Player player, int stage) {
        switch (stage) {
            case 2: // Discomfort: occasional subtle shakes
                // Every roll is independent, so in Panic a shake, a drift and a jerk can all start
                // in the same tick.
                if (random.nextDouble() < 0.20) { // 20% frequency
                    microShake(player, 0.3f, 0.2f);
                }
                break;
            case 3: // Expectation: frequent tremor + slow drift
                if (random.nextDouble() < 0.35) { // 35% frequency
                    microShake(player, 0.8f, 0.5f);
                }
                if (random.nextDouble() < 0.05) { // 5% slow camera drift
                    slowDrift(player, 2.0f, 1.5f);
                }
                break;
            case 4: // Panic: constant tremor + sharp camera jerk
                if (random.nextDouble() < 0.50) { // 50% frequency
                    microShake(player, 1.5f, 1.0f);
                }
                if (random.nextDouble() < 0.10) { // 10% slow camera drift
                    slowDrift(player, 4.0f, 3.0f);
                }
                if (random.nextDouble() < 0.03) { // 3% sharp camera jerk
                    jerk(player, 5.0f);
                }
                break;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Effect types
    // -----------------------------------------------------------------------

    /** Rotates the player's camera by the given yaw and pitch deltas. */
    private void rotateSmooth(Player player, float dYaw, float dPitch) {
        Location loc = player.getLocation();
        float newYaw = loc.getYaw() + dYaw;
        float newPitch = loc.getPitch() + dPitch;
        // Clamp pitch to the valid range
        newPitch = Math.max(-90f, Math.min(90f, newPitch));
        // Yaw is passed unwrapped and only pitch is clamped. Near ±90 the clamp can swallow part
        // of a delta, so the later reversal may not cancel it exactly.
        player.setRotation(newYaw, newPitch);
    }

    /**
     * Fast micro-shake: applies a small offset and reverses 80% of it after 2 ticks.
     */
    private void microShake(Player player, float pitchRange, float yawRange) {
        // (nextFloat() - 0.5) lies in [-0.5, 0.5), so each offset is at most half the range. With
        // pitchRange 1.5 the pitch moves by up to ±0.75 degrees.
        float dp = (random.nextFloat() - 0.5f) * pitchRange;
        float dy = (random.nextFloat() - 0.5f) * yawRange;
        // rotateSmooth takes yaw first, so the arguments are swapped relative to this method's
        // parameters.
        rotateSmooth(player, dy, dp);

        // The reversal reuses the captured deltas rather than the current view, so any turning the
        // player did in between is kept. The 20% left over adds up: a 0.5 pitch shake leaves 0.1.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            // Reverse most of the offset
            rotateSmooth(player, -dy * 0.8f, -dp * 0.8f);
        }, 2L);
    }

    /**
     * Slow camera drift towards a random offset.
     */
    private void slowDrift(Player player, float pitchMax, float yawMax) {
        // The whole drift lies within half of each max, so pitchMax 2.0 gives up to ±1 degree. The
        // drift is never reversed.
        float targetPitch = (random.nextFloat() - 0.5f) * pitchMax;
        float targetYaw = (random.nextFloat() - 0.5f) * yawMax;

        // Apply the drift in 4 equal steps, 2 ticks apart
        for (int i = 1; i <= 4; i++) {
            // The steps land at ticks 2, 4, 6 and 8, which is well before the next 40-tick check.
            // A target of 0.8 moves 0.2 per step.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                rotateSmooth(player, targetYaw * 0.25f, targetPitch * 0.25f);
            }, i * 2L);
        }
    }

    /**
     * Sharp, sudden camera jerk used during Panic, followed by a partial recovery after 3 ticks.
     */
    private void jerk(Player player, float intensity) {
        float dp = (random.nextFloat() - 0.5f) * intensity;
        float dy = (random.nextFloat() - 0.5f) * intensity;

        rotateSmooth(player, dy, dp);

        // The jerk is undone 3 ticks later, a tick longer than a shake. With intensity 5 an axis
        // can jump by up to ±2.5 degrees, and 15% of that stays: a 2.0 jerk leaves 0.3.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            // Reverse most of the jerk
            rotateSmooth(player, -dy * 0.85f, -dp * 0.85f);
        }, 3L);
    }
}

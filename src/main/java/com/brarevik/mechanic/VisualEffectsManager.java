package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.PlayerData;

import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Visual illusions: phantom smells, screen darkening and flicker, and floaters in the field of vision.
 *
 * <ul>
 *   <li><b>Stage 2:</b> rare phantom smoke smell (a smoke particle at the mouth and a message).</li>
 *   <li><b>Stage 3:</b> all Stage-2 effects plus short DARKNESS flickers and floaters in the view.</li>
 *   <li><b>Stage 4:</b> all Stage-3 effects plus more floaters and double DARKNESS pulses.</li>
 * </ul>
 *
 * <p>Passive illusions are skipped during the grace period, while a patch is active, or during the
 * smoking animation. {@link #applyPostSmokeWarmth(Player)} is not subject to these checks.</p>
 *
 * <p>Particle effects vanish on their own and potion effects expire after their duration.</p>
 */
public class VisualEffectsManager {

    private final Brarevik plugin;
    private final Random random = new Random();
    private int taskId = -1;

    public VisualEffectsManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    /** Starts the visual check, running every 60 ticks (3 seconds). */
    public void start() {
        // This runs every 60 ticks, on a different period from the 40-tick tremor check, so the
        // two effects rarely line up.
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 60L, 60L);
        taskId = task.getTaskId();
    }

    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
        }
    }

    // -----------------------------------------------------------------------
    // Periodic tick
    // -----------------------------------------------------------------------

    private void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            PlayerData data = plugin.getPlayerDataManager().getData(uuid);
            int stage = data.getAddictionStage();

            // Stage 2 gets only the phantom smell. Floaters and flickers need stage 3, and double
            // pulses need stage 4.
            if (stage < 2) {
                continue;
            }
            // Passive hallucinations are blocked in grace period, if patch is active, or in animation.
            if (plugin.getWithdrawalTask().isInGracePeriod(data)) {
                continue;
            }
            if (data.isPatchActive()) {
                continue;
            }
            if (plugin.getSmokingListener().isInAnimation(uuid)) {
                continue;
            }

            // Check 5% chance for phantom smell
            if (random.nextDouble() < 0.05) {
                phantomSmell(player);
            }

            if (stage >= 3) {
                // spawnFloaters makes its own 25% roll, so at stage 3 or above a floater appears
                // about once every four checks.
                spawnFloaters(player, stage);
            }

            if (stage >= 3 && random.nextDouble() < 0.12) { // 12% frequency
                flickerScreen(player);
            }

            if (stage >= 4 && random.nextDouble() < 0.08) { // 8% frequency
                pulseDarkness(player);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Effect methods
    // -----------------------------------------------------------------------

    /** Displays a phantom smoke particle at the player's mouth position and sends the phantom smell message. */
    private void phantomSmell(Player player) {
        // Location.add changes the object in place, so the offsets are applied to a copy.
        Location eyeLoc = player.getEyeLocation().clone();
        Vector dir = eyeLoc.getDirection().normalize();
        // The point sits 0.4 blocks ahead along the view and 0.1 blocks below the eyes, roughly at
        // the mouth.
        Location smokeLoc = eyeLoc.add(dir.multiply(0.4)).add(0, -0.1, 0);

        // The particle is spawned through the world, so nearby players can see it too, while the
        // message goes only to this player.
        player.getWorld().spawnParticle(
                Particle.CAMPFIRE_COSY_SMOKE,
                smokeLoc,
                1, 0, 0, 0, 0.01
        );
        player.sendMessage(plugin.getLanguageManager().get("withdrawal_phantom_smell"));
    }

    /**
     * Spawns dark floaters in the player's view.
     * They appear 2 blocks ahead of the eyes, shifted sideways and vertically by a random offset.
     */
    private void spawnFloaters(Player player, int stage) {
        // Any roll above 0.25 returns early, so only the remaining quarter of rolls spawns a
        // floater.
        if (random.nextDouble() > 0.25) {
            return; // Only a 25% chance per interval
        }

        Location eyeLoc = player.getEyeLocation().clone();
        Vector dir = eyeLoc.getDirection().normalize();
        // The angle and distance place the floater on a flattened ring. Sideways it can move up to
        // ±2.5 blocks (cos × 1.5..2.5), and vertically up to ±1.25 (sin × distance × 0.5) plus
        // ±0.4 extra. For example, angle 0 with distance 2 puts it 2 blocks to the side.
        double angle = random.nextDouble() * Math.PI * 2;
        double distance = 1.5 + random.nextDouble() * 1.0;
        double offsetY = (random.nextDouble() - 0.5) * 0.8;

        // Crossing the view direction with world-up gives a horizontal vector perpendicular to the
        // gaze.
        Vector right = dir.clone().crossProduct(new Vector(0, 1, 0)).normalize();
        Vector up = new Vector(0, 1, 0);

        Location floaterLoc = eyeLoc.clone()
                .add(dir.clone().multiply(2.0))
                .add(right.clone().multiply(Math.cos(angle) * distance))
                .add(up.clone().multiply(Math.sin(angle) * distance * 0.5 + offsetY));

        // Panic triples the dust count at the same spot, spread by ±0.1 blocks.
        int count = stage >= 4 ? 3 : 1;
        player.getWorld().spawnParticle(
                Particle.DUST,
                floaterLoc,
                count,
                0.1, 0.1, 0.1,
                0,
                new Particle.DustOptions(Color.fromRGB(10, 10, 10), 0.3f + random.nextFloat() * 0.3f)
        );
    }

    /**
     * Briefly flickers darkness on the player (3 ticks).
     */
    private void flickerScreen(Player player) {
        // Ambient is on, and particles and the icon are hidden, so only the darkening is visible.
        // Three ticks is just a flicker.
        player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 3, 0, true, false, false));
    }

    /**
     * Two-pulse darkness pattern used during Panic to disorient the player briefly.
     * Each pulse lasts ≤ 8 ticks.
     */
    private void pulseDarkness(Player player) {
        // The first pulse covers ticks 0–8 and the second covers ticks 12–18, leaving a 4-tick gap
        // between them.
        player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 8, 0, true, false, false));
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 6, 0, true, false, false));
        }, 12L);
    }

    /**
     * Post-smoke warmth: applies a 60-tick darkness effect and spawns five warm-coloured dust
     * particles around the player's eyes, 8 ticks apart.
     */
    public void applyPostSmokeWarmth(Player player) {
        // The darkness lasts 60 ticks (3 seconds). The particles come at delays 0, 8, 16, 24 and
        // 32, all within the darkness.
        player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 60, 0, true, false, false));

        for (int i = 0; i < 5; i++) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                // Each particle lands within ±1 block horizontally and ±0.5 blocks vertically of
                // the eyes, where the player is standing at that moment.
                Location loc = player.getEyeLocation()
                        .add((random.nextDouble() - 0.5) * 2,
                             (random.nextDouble() - 0.5),
                             (random.nextDouble() - 0.5) * 2);
                player.getWorld().spawnParticle(
                        Particle.DUST, loc, 1, 0.05, 0.05, 0.05, 0.0,
                        new Particle.DustOptions(Color.fromRGB(200, 170, 80), 0.4f)
                );
            }, i * 8L);
        }
    }
}

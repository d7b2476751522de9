/*
 * Listens for puff events and, when the cigarette's special type is "smokescreen", makes a smoke
 * cloud at the player and plays two sounds. The cloud is a repeating task that runs every 5 ticks:
 * it spawns particles in a flattened ellipsoid that grows and thins over time, and blinds living
 * entities near it. The task cancels itself after CLOUD_TICKS.
 */
package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.api.BrarevikPuffEvent;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class MysticSmokesManager implements Listener {

    /**
     * Cloud duration in ticks; the counter goes up by 5 per run, so there are 17 runs from 0 to
     * 80.
     */
    private static final int CLOUD_TICKS = 80;
    private static final int PUFFS_PER_TICK = 10;
    private static final int PARTICLES_PER_PUFF = 4;
    /**
     * Particle spread for each puff; VERTICAL_SQUASH flattens every vertical size.
     */
    private static final double PUFF_SPREAD = 0.45;
    private static final double VERTICAL_SQUASH = 0.45;

    private final Brarevik plugin;
    private final Random random = new Random();

    public MysticSmokesManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPuff(BrarevikPuffEvent event) {
        String specialType = plugin.getItemManager().getSpecialType(event.getCigaretteItem());

        // Putting the constant first handles a null special type.
        if ("smokescreen".equals(specialType)) {
            Player player = event.getPlayer();
            spawnSmokeCloud(player.getLocation(), 4.0);
            player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 1.0f, 0.5f);
            player.playSound(player.getLocation(), Sound.ENTITY_CREEPER_PRIMED, 0.5f, 0.5f);
        }
    }

    private void spawnSmokeCloud(Location baseCenter, double radius) {
        // Center smoke around player's chest/waist
        final Location center = baseCenter.clone().add(0, 1.0, 0);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Uses > so the run at tick 80 still happens and the task stops at 85.
                if (ticks > CLOUD_TICKS) {
                    cancel();
                    return;
                }

                double progress = ticks / (double) CLOUD_TICKS;
                // Smoke expands over time
                double currentRadius = radius * (0.5 + 0.5 * progress);
                // Density falls from 1.0 to 0.4, which takes the puff count from 10 down to 4.
                double density = 1.0 - 0.6 * progress; // Fades out over time

                spawnPuffs(center, currentRadius, density);

                // Blindness effect
                for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.0,
                        radius)) {
                    if (entity instanceof LivingEntity living) {
                        // 45 ticks lasts longer than the 5-tick interval, so blindness stays on
                        // without a gap while an entity is inside; ambient, particles and icon are
                        // all hidden.
                        living.addPotionEffect(new PotionEffect(
                                PotionEffectType.BLINDNESS, 45, 0, false, false, false));
                    }
                }

                ticks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /** One tick of smoke — uniform random points inside a squashed ellipsoid. */
    private void spawnPuffs(Location center, double radius, double density) {
        // There are always at least 2 puffs; at density 0.4, 10 × 0.4 rounds to 4.
        int puffs = Math.max(2, (int) Math.round(PUFFS_PER_TICK * density));
        for (int i = 0; i < puffs; i++) {
            // The cube root spreads points evenly through the volume instead of bunching them at
            // the center, and acos gives directions spread evenly over the sphere.
            double r = radius * Math.cbrt(random.nextDouble());
            double theta = random.nextDouble() * Math.PI * 2.0;
            double phi = Math.acos(2.0 * random.nextDouble() - 1.0);
            double offsetX = r * Math.sin(phi) * Math.cos(theta);
            double offsetZ = r * Math.sin(phi) * Math.sin(theta);
            // Vertical offsets are scaled by 0.45, so the cloud is wider than it is tall.
            double offsetY = r * Math.cos(phi) * VERTICAL_SQUASH;
            Location pLoc = center.clone().add(offsetX, offsetY, offsetZ);
            center.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                    pLoc, PARTICLES_PER_PUFF,
                    PUFF_SPREAD, PUFF_SPREAD * VERTICAL_SQUASH, PUFF_SPREAD, 0.005);
        }
        // Dense core — the opaque bulk behind the wispy edge
        center.getWorld().spawnParticle(Particle.LARGE_SMOKE, center,
                6, radius * 0.35, radius * 0.35 * VERTICAL_SQUASH, radius * 0.35, 0.01);
    }
}

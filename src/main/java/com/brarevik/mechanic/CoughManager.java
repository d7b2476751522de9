/*
 * Plays a scripted coughing fit for players at addiction stage 2 or higher: a slowed "tickle"
 * phase, then one to three timed coughs with downward pushes, sounds and particles, then a
 * recovery step. Triggers come from a half-second scheduler pass that watches for surfacing from
 * water and for sustained sprinting, from damage and eating events, and from forceCough. tryCough
 * checks each random trigger against stage, grace period, patch, an active fit, the smoking
 * animation and a 20-second cooldown, then rolls a chance that depends on stage and trigger.
 * Per-player state lives in four UUID-keyed collections, which cleanup clears. currentlyCoughing
 * is set when a fit starts and removed by the fit's final task, or by any cough or end task that
 * finds the player offline.
 */
package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.PlayerData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class CoughManager implements Listener {

    private final Brarevik plugin;
    private final Random random = new Random();
    /**
     * Epoch milliseconds at which each player's last random fit started; forceCough never writes
     * it, so a forced fit does not delay the next random one.
     */
    private final Map<UUID, Long> coughCooldown = new HashMap<>();
    /**
     * Players with a fit in progress; it blocks any new fit and is what isCoughing reports.
     */
    private final Set<UUID> currentlyCoughing = new HashSet<>();
    /**
     * Sprint counter in server ticks: it rises by 10 on each pass while sprinting and falls by 5
     * on each pass while not, never below zero.
     */
    private final Map<UUID, Integer> runTicks = new HashMap<>();
    /**
     * Whether the player's eyes were in water on the previous pass, compared with the current pass
     * to detect surfacing.
     */
    private final Map<UUID, Boolean> wasUnderwater = new HashMap<>();

    /** After a cough starts, wait this long before another cough roll (ms). */
    private static final long COOLDOWN_MS = 20_000;

    public CoughManager(Brarevik plugin) {
        this.plugin = plugin;
        // Runs tickTracking every 10 ticks, first after 10 ticks; the returned task is not kept,
        // so the pass runs for as long as the plugin's scheduler does.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickTracking, 10L, 10L);
    }

    private void tickTracking() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID uuid = p.getUniqueId();
            // Both checks must hold, so a player wading with their head above the surface does not
            // count as underwater.
            boolean underwater = p.isInWater()
                    && p.getEyeLocation().getBlock().getType().name().contains("WATER");
            boolean wasUW = wasUnderwater.getOrDefault(uuid, false);
            // Only the change from underwater to not underwater rolls, so each emergence gives one
            // surface roll; players with no entry start as not underwater.
            if (wasUW && !underwater) {
                tryCough(p, "surface");
            }
            wasUnderwater.put(uuid, underwater);

            // The counter drains at half the rate it builds: 80 ticks of sprinting take 16 idle
            // passes (8 seconds) to drain back to zero.
            if (!p.isSprinting()) {
                Integer ticks = runTicks.get(uuid);
                if (ticks != null && ticks > 0) {
                    runTicks.put(uuid, Math.max(0, ticks - 5));
                }
                continue;
            }
            int ticks = runTicks.getOrDefault(uuid, 0) + 10;
            runTicks.put(uuid, ticks);
            // Starting from zero, this rolls at 80, 120, 160 and so on. That is after 4 seconds of
            // sprinting, then every 2 seconds. After an odd number of idle passes the count ends
            // in 5, and it rolls at 85, 125 and so on instead.
            if (ticks >= 80 && ticks % 40 < 10) {
                tryCough(p, "running");
            }
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Only players are handled; any damage cause counts as a trigger.
        if (!(event.getEntity() instanceof Player p)) return;
        tryCough(p, "damage");
    }

    @EventHandler
    public void onEat(PlayerItemConsumeEvent event) {
        Player p = event.getPlayer();
        // The roll happens 15 ticks after the consume event and uses the 0.7 eating multiplier, so
        // eating is the least likely trigger.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> tryCough(p, "eating"), 15L);
    }

    /**
     * Gates run from cheapest to most specific, and the cooldown is stamped only after a
     * successful roll, so a failed roll leaves the player free to roll again on the very next
     * trigger.
     */
    public void tryCough(Player p, String trigger) {
        UUID uuid = p.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        int stage = data.getAddictionStage();

        // Stage 1 and below never cough, which matches getCoughChance returning 0 outside stages 2
        // to 4.
        if (stage < 2) return;
        if (plugin.getWithdrawalTask().isInGracePeriod(data)) return;
        if (data.isPatchActive()) return;
        if (currentlyCoughing.contains(uuid)) return;
        if (plugin.getSmokingListener().isInAnimation(uuid)) return;

        Long lastCough = coughCooldown.get(uuid);
        long now = System.currentTimeMillis();
        // Example: last fit at 100000 ms and now 115000 ms gives 15000 < 20000, so the trigger is
        // dropped.
        if (lastCough != null && now - lastCough < COOLDOWN_MS) return;

        double chance = getCoughChance(stage, trigger);
        // nextDouble is in [0, 1), so the fit starts with probability equal to chance; for
        // example, stage 3 surfacing gives 0.18 × 2.5 = 0.45, and stage 4 surfacing gives 0.875.
        if (random.nextDouble() > chance) return;

        coughCooldown.put(uuid, now);
        startCoughSequence(p, stage);
    }

    /**
     * Skips every gate except an active fit, leaves the cooldown untouched and lifts stages below
     * 3 to 3, so a forced fit always has at least stage-3 strength.
     */
    public void forceCough(Player p, int stage) {
        if (currentlyCoughing.contains(p.getUniqueId())) return;
        startCoughSequence(p, Math.max(stage, 3));
    }

    private double getCoughChance(int stage, String trigger) {
        double baseChance = switch (stage) {
            case 2 -> 0.08;
            case 3 -> 0.18;
            case 4 -> 0.35;
            default -> 0.0;
        };

        // An unknown trigger name gets a multiplier of 1.0.
        double multiplier = switch (trigger) {
            case "surface" -> 2.5;
            case "running" -> 1.5;
            case "damage" -> 1.2;
            case "eating" -> 0.7;
            default -> 1.0;
        };

        return baseChance * multiplier;
    }

    /**
     * Timeline: tickle at once; cough i at start + i × gap, with start 25–34 ticks and a gap of
     * 12–20 drawn afresh for each cough; recovery at start + 16 × count + 20. Example: stage 4,
     * three coughs, start 30: the last cough is at most 30 + 2 × 20 = 70, and recovery is at 30 +
     * 48 + 20 = 98. For up to three coughs the recovery is always later than the last cough.
     */
    private void startCoughSequence(Player p, int stage) {
        UUID uuid = p.getUniqueId();
        currentlyCoughing.add(uuid);

        int coughCount = switch (stage) {
            case 2 -> 1;
            case 3 -> 1 + random.nextInt(2);
            case 4 -> 2 + random.nextInt(2);
            default -> 1;
        };

        phaseTickle(p, stage);

        int coughStartDelay = 25 + random.nextInt(10);
        for (int i = 0; i < coughCount; i++) {
            int gap = 12 + random.nextInt(9);
            int delay = coughStartDelay + (i * gap);
            final int coughIndex = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // An offline player releases the fit flag here, and the cough is skipped; the
                // remaining tasks of the fit still run and take the same path.
                if (!p.isOnline()) {
                    currentlyCoughing.remove(uuid);
                    return;
                }
                singleCough(p, stage, coughIndex);
            }, delay);
        }

        int totalDuration = coughStartDelay + (coughCount * 16) + 20;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) {
                currentlyCoughing.remove(uuid);
                return;
            }
            // Recovery effects play before the flag is removed, so isCoughing stays true through
            // the recovery message.
            phaseRecover(p, stage);
            currentlyCoughing.remove(uuid);
        }, totalDuration);
    }

    private void phaseTickle(Player p, int stage) {
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_BREATH, 0.2f, 0.6f);

        String key = "cough_tickle_" + stage;
        p.sendActionBar(plugin.getLanguageManager().get(key));

        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40 + stage * 10, 0, true, false, false));
    }

    private void singleCough(Player p, int stage, int index) {
        double downForce = switch (stage) {
            case 2 -> 0.08;
            case 3 -> 0.14;
            case 4 -> 0.22;
            default -> 0.05;
        };

        // Each later cough in a fit pushes 12% less; stage 4, index 2 gives 0.22 × 0.76 = 0.1672.
        downForce *= (1.0 - index * 0.12);
        double finalDownForce = downForce;

        Vector dir = p.getLocation().getDirection().normalize();
        // Mostly downward, with a forward nudge of 3% of the horizontal look direction; it is
        // added to the current velocity, so existing movement is kept.
        Vector coughForce = new Vector(dir.getX() * 0.03, -finalDownForce, dir.getZ() * 0.03);
        p.setVelocity(p.getVelocity().add(coughForce));

        // Three ticks later comes a second downward push at 40% of the first, with random sideways
        // jitter of up to ±0.01.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            double secondPush = -finalDownForce * 0.4;
            Vector bounce = new Vector(
                    (random.nextDouble() - 0.5) * 0.02,
                    secondPush,
                    (random.nextDouble() - 0.5) * 0.02
            );
            p.setVelocity(p.getVelocity().add(bounce));
        }, 3L);

        // Pitch is 0.5–0.8, and volume grows with stage: 0.5 at stage 2, 0.7 at stage 4; playSound
        // on the player is heard only by that player.
        float pitch = 0.5f + random.nextFloat() * 0.3f;
        float volume = 0.3f + stage * 0.1f;
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, volume, pitch);

        // An echoing breath follows 2 ticks later at 60% of the volume and 70% of the pitch.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_BREATH, volume * 0.6f, pitch * 0.7f);
        }, 2L);

        int dropCount = switch (stage) {
            case 2 -> 3;
            case 3 -> 6;
            case 4 -> 10;
            default -> 2;
        };

        for (int i = 0; i < dropCount; i++) {
            // Each drop fires 0–4 ticks late at the player's current eye position, but along the
            // look direction captured when the cough began.
            int dropDelay = random.nextInt(5);
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;

                double forward = 0.3 + random.nextDouble() * 0.2;
                // The drop sits 0.3–0.5 blocks ahead of the eyes and 0.15 below them, plus a small
                // random jitter.
                Location mouthLoc = p.getEyeLocation().clone()
                        .add(dir.clone().multiply(forward))
                        .add(0, -0.15, 0)
                        .add(
                                (random.nextDouble() - 0.5) * 0.15,
                                (random.nextDouble() - 0.5) * 0.08,
                                (random.nextDouble() - 0.5) * 0.15
                        );

                p.getWorld().spawnParticle(Particle.FALLING_DRIPSTONE_WATER,
                        mouthLoc, 1, 0.03, 0.01, 0.03, 0);
            }, dropDelay);
        }

        if (stage >= 3) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;
                Location drip = p.getEyeLocation().clone()
                        .add(dir.clone().multiply(0.4))
                        .add(0, -0.1, 0);
                // The stage number doubles as the particle count, so 3 drips at stage 3 and 4 at
                // stage 4.
                p.getWorld().spawnParticle(Particle.DRIPPING_WATER, drip, stage, 0.06, 0.02, 0.06, 0);
            }, 3L);
        }

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            Location smokeLoc = p.getEyeLocation().clone().add(dir.clone().multiply(0.4));
            p.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                    smokeLoc, 2, 0.04, 0.03, 0.04, 0.005);
        }, 2L);

        // Only stage 4 can cough blood, with a 40% chance on each single cough.
        if (stage >= 4 && random.nextDouble() < 0.4) {
            spawnBloodCough(p, dir);
        }

        // The action-bar text is looked up by a key built from the stage, such as cough_bar_3.
        String coughKey = "cough_bar_" + stage;
        p.sendActionBar(plugin.getLanguageManager().get(coughKey));
    }

    /**
     * Traces a drop along a parabola sampled at six steps 2 ticks apart, after a start delay of
     * 0–3 ticks, using the step index as time: y = start + upward × t − 0.0125 × t², so by t = 5
     * gravity has lowered it 0.3125.
     */
    private void spawnFlyingDrop(Player p, Vector dir, int stage, int dropIndex) {
        Location startLoc = p.getEyeLocation().clone()
                .add(dir.clone().multiply(0.3))
                .add(0, -0.15, 0);

        double spreadX = (random.nextDouble() - 0.5) * 0.2;
        double spreadZ = (random.nextDouble() - 0.5) * 0.2;
        double speed = 0.15 + random.nextDouble() * 0.1;
        double upward = 0.02 + random.nextDouble() * 0.03;

        Vector velocity = dir.clone().multiply(speed);
        velocity.setX(velocity.getX() + spreadX * 0.3);
        // The vertical part is replaced, not scaled, so the drop always leaves slightly upward
        // whatever the pitch of the look.
        velocity.setY(upward);
        velocity.setZ(velocity.getZ() + spreadZ * 0.3);

        float size = stage >= 4 ? 0.8f : 0.5f;
        Color spitColor = Color.fromRGB(180, 180, 160);
        double gravity = 0.025;

        int startDelay = random.nextInt(4);
        for (int tick = 0; tick < 6; tick++) {
            final int t = tick;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;
                double px = startLoc.getX() + velocity.getX() * t;
                double py = startLoc.getY() + velocity.getY() * t - (gravity * t * t * 0.5);
                double pz = startLoc.getZ() + velocity.getZ() * t;

                Location dropLoc = new Location(p.getWorld(), px, py, pz);

                // A drop inside a solid block splats 1.02 above that block's lower corner Y and
                // skips this step's dust; each step is its own task, so later steps still run.
                if (dropLoc.getBlock().getType().isSolid()) {
                    Location surfaceLoc = dropLoc.clone();
                    surfaceLoc.setY(dropLoc.getBlockY() + 1.02);
                    spawnSplat(p.getWorld(), surfaceLoc, spitColor, size);
                    return;
                }

                p.getWorld().spawnParticle(Particle.DUST, dropLoc, 1,
                        0.01, 0.01, 0.01, 0,
                        new Particle.DustOptions(spitColor, size));

                // Only the last step searches for ground, up to five blocks below, and splats
                // there if it finds any.
                if (t == 5) {
                    Location groundLoc = findGround(dropLoc);
                    if (groundLoc != null) {
                        spawnSplat(p.getWorld(), groundLoc, spitColor, size);
                    }
                }
            }, startDelay + (tick * 2L));
        }
    }

    /**
     * Places a puddle 0.5–1.5 blocks ahead at foot level on the first solid block below, then
     * redraws it after 40 and 80 ticks (and 120 for blood or stage 3+), each time smaller, darker
     * and sparser. Example, non-blood at stage 3: 8 dust points, then 4, then max(2, 2) = 2, then
     * 2.
     */
    private void spawnGroundPuddle(Player p, Vector dir, int stage, boolean isBlood) {
        double dist = 0.5 + random.nextDouble() * 1.0;
        Location baseLoc = p.getLocation().clone().add(dir.clone().multiply(dist));

        Location groundLoc = findGround(baseLoc);
        if (groundLoc == null) return;

        Color puddleColor;
        float puddleSize;
        int particleCount;

        if (isBlood) {
            puddleColor = Color.fromRGB(100, 5, 5);
            puddleSize = 1.2f;
            particleCount = 12;
        } else {
            puddleColor = Color.fromRGB(160, 160, 140);
            puddleSize = 0.8f;
            particleCount = stage >= 3 ? 8 : 4;
        }

        // Integer division halves the count, so 4 particles give 2 splashes.
        p.getWorld().spawnParticle(Particle.SPLASH, groundLoc,
                particleCount / 2, 0.1, 0.02, 0.1, 0.03);

        double puddleRadius = isBlood ? 0.25 : 0.15;
        spawnPuddleParticles(p.getWorld(), groundLoc, puddleColor, puddleSize, particleCount, puddleRadius);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Color fadedColor = isBlood ? Color.fromRGB(70, 5, 5) : Color.fromRGB(130, 130, 120);
            spawnPuddleParticles(p.getWorld(), groundLoc, fadedColor, puddleSize * 0.8f, particleCount / 2, puddleRadius);
        }, 40L);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Color dimColor = isBlood ? Color.fromRGB(40, 3, 3) : Color.fromRGB(100, 100, 90);
            spawnPuddleParticles(p.getWorld(), groundLoc, dimColor, puddleSize * 0.5f, Math.max(2, particleCount / 4), puddleRadius * 0.7);
        }, 80L);

        if (isBlood || stage >= 3) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Color lastColor = isBlood ? Color.fromRGB(30, 2, 2) : Color.fromRGB(80, 80, 70);
                spawnPuddleParticles(p.getWorld(), groundLoc, lastColor, puddleSize * 0.3f, 2, puddleRadius * 0.5);
            }, 120L);
        }
    }

    /**
     * Uniform angle with uniform distance puts more points near the center than near the edge; Y
     * is unchanged, so the points form a flat disc.
     */
    private void spawnPuddleParticles(World world, Location center, Color color, float size, int count, double radius) {
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = random.nextDouble() * radius;
            Location point = center.clone().add(
                    Math.cos(angle) * dist,
                    0,
                    Math.sin(angle) * dist
            );
            world.spawnParticle(Particle.DUST, point, 1,
                    0.01, 0.001, 0.01, 0,
                    new Particle.DustOptions(color, size));
        }
    }

    /**
     * Three splash particles plus four dust points within ±0.075 blocks of loc, with the dust at
     * 70% of the given size.
     */
    private void spawnSplat(World world, Location loc, Color color, float size) {
        world.spawnParticle(Particle.SPLASH, loc, 3, 0.05, 0.01, 0.05, 0.01);
        for (int i = 0; i < 4; i++) {
            Location splatPoint = loc.clone().add(
                    (random.nextDouble() - 0.5) * 0.15,
                    0,
                    (random.nextDouble() - 0.5) * 0.15
            );
            world.spawnParticle(Particle.DUST, splatPoint, 1,
                    0.005, 0.001, 0.005, 0,
                    new Particle.DustOptions(color, size * 0.7f));
        }
    }

    /** Blood cough that shoots forward and leaves blood particles on the ground */
    private void spawnBloodCough(Player p, Vector dir) {
        // Granted each time a blood cough happens.
        plugin.getAchievementManager().grant(p, BrarevikAchievement.COUGH_BLOOD);

        // Initial burst from mouth
        Location mouthLoc = p.getEyeLocation().clone()
                .add(dir.clone().multiply(0.35))
                .add(0, -0.15, 0);
        p.getWorld().spawnParticle(Particle.BLOCK, mouthLoc, 8, 0.08, 0.04, 0.08, 0.3,
                Material.REDSTONE_BLOCK.createBlockData());
        p.getWorld().spawnParticle(Particle.BLOCK, mouthLoc, 5, 0.06, 0.03, 0.06, 0.5,
                Material.RED_CONCRETE.createBlockData());

        // Flying blood droplets
        for (int i = 0; i < 3; i++) {
            // Three waves 3 ticks apart, each further out (0.4, 0.65, 0.9 blocks), lower and
            // sparser (4, 3, 2 and 3, 2, 1 particles).
            final int wave = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;
                Location waveLoc = p.getEyeLocation().clone()
                        .add(dir.clone().multiply(0.4 + wave * 0.25))
                        .add(0, -0.15 - wave * 0.08, 0)
                        .add((random.nextDouble() - 0.5) * 0.12, 0, (random.nextDouble() - 0.5) * 0.12);
                p.getWorld().spawnParticle(Particle.BLOCK, waveLoc, 4 - wave,
                        0.06 + wave * 0.03, 0.04 + wave * 0.02, 0.06 + wave * 0.03, 0.4,
                        Material.REDSTONE_BLOCK.createBlockData());
                p.getWorld().spawnParticle(Particle.BLOCK, waveLoc, 3 - wave,
                        0.05 + wave * 0.02, 0.03 + wave * 0.02, 0.05 + wave * 0.02, 0.6,
                        Material.RED_CONCRETE.createBlockData());
            }, wave * 3L);
        }

        // Blood pool appears on ground after a short delay
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            Location groundLoc = p.getLocation().clone()
                    .add(dir.clone().multiply(0.5 + random.nextDouble() * 0.8));
            // The pool is set 0.05 above the player's feet level and does not use findGround.
            groundLoc.setY(p.getLocation().getY() + 0.05);
            // Pool of blood on ground
            p.getWorld().spawnParticle(Particle.BLOCK, groundLoc, 6, 0.2, 0.01, 0.2, 0.1,
                    Material.REDSTONE_BLOCK.createBlockData());
            p.getWorld().spawnParticle(Particle.BLOCK, groundLoc, 4, 0.15, 0.01, 0.15, 0.05,
                    Material.RED_CONCRETE.createBlockData());
        }, 10L);

        // Splat sound
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_SPLASH, 0.15f, 1.5f);
        }, 5L);
    }

    /**
     * Checks the starting block and the four below it, five in all, and returns a point 1.02 above
     * the first solid block's Y with the same X and Z; null if none of the five is solid.
     */
    private Location findGround(Location from) {
        // Search downward up to 5 blocks
        Location check = from.clone();
        for (int i = 0; i < 5; i++) {
            Block block = check.getBlock();
            if (block.getType().isSolid()) {
                return new Location(check.getWorld(), check.getX(), check.getBlockY() + 1.02, check.getZ());
            }
            check.add(0, -1, 0);
        }
        return null;
    }

    private void phaseRecover(Player p, int stage) {
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_BREATH, 0.15f, 1.2f);
        // Only stage 4 and above shows a recovery message; lower stages clear the action bar with
        // an empty component.
        if (stage >= 4) {
            p.sendActionBar(plugin.getLanguageManager().get("cough_recover_severe"));
        } else {
            p.sendActionBar(Component.empty());
        }
    }

    /**
     * True from the start of a fit until its end task runs or a task finds the player offline.
     */
    public boolean isCoughing(UUID uuid) {
        return currentlyCoughing.contains(uuid);
    }

    /**
     * Clears all per-player state; tasks already scheduled for a fit in progress are not cancelled
     * and still run.
     */
    public void cleanup(UUID uuid) {
        coughCooldown.remove(uuid);
        currentlyCoughing.remove(uuid);
        runTicks.remove(uuid);
        wasUnderwater.remove(uuid);
    }
}

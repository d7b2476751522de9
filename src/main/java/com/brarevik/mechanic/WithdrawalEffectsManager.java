package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.PlayerData;
import com.brarevik.station.StationBreakCheckEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Manages extra immersive withdrawal effects that go beyond the action bar messages
 * and vanilla potion effects. Each effect has its own probability per check cycle,
 * and can be suppressed when a Nicotine Patch is active.
 */
public class WithdrawalEffectsManager implements Listener {

    private final Brarevik plugin;
    private final Random random = new Random();
    private final NamespacedKey glitchBlockKey;

    private final Map<UUID, BukkitTask> bowShakeTasks = new HashMap<>();
    private final Map<UUID, Set<Location>> fakeOres = new HashMap<>();
    private final Map<UUID, BukkitTask> fakeOreTasks = new HashMap<>();
    private final Map<UUID, Long> miningInterruptCooldown = new HashMap<>();
    private final Map<UUID, Long> swingMissCooldown = new HashMap<>();
    private final Map<UUID, Long> blockGlitchCooldown = new HashMap<>();

    private static final long MINING_INTERRUPT_CD = 15_000L;
    private static final long SWING_MISS_CD = 10_000L;
    private static final long BLOCK_GLITCH_CD = 250L;
    private static final int FAKE_ORE_RADIUS = 12;
    private static final int FAKE_ORE_VANISH_DIST = 4;

    private static final String[] SWING_MISS_KEYS = {
        "withdrawal_swing_miss_1", "withdrawal_swing_miss_2",
        "withdrawal_swing_miss_3", "withdrawal_swing_miss_4"
    };

    private static final String[] MINING_INTERRUPT_KEYS = {
        "withdrawal_mining_interrupt_1", "withdrawal_mining_interrupt_2",
        "withdrawal_mining_interrupt_3", "withdrawal_mining_interrupt_4"
    };

    public WithdrawalEffectsManager(Brarevik plugin) {
        this.plugin = plugin;
        this.glitchBlockKey = new NamespacedKey(plugin, "glitch_block");

        // Every 5 ticks (4 times a second), starting after 5 ticks. The timer runs for the
        // plugin's lifetime.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickBowShake, 5L, 5L);
        // Every 20 ticks, one second.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickOres, 20L, 20L);
    }

    // ── Refuser à manger (fringale) ──
    // Nicotine low → reduces how much food is actually restored.
    // Stage 2+: a random 10-20% penalty on the restored amount.

    @EventHandler
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        if (data.getAddictionStage() < 2) return;
        if (data.isPatchActive()) return;
        if (plugin.getWithdrawalTask().isInGracePeriod(data)) return;

        int oldFood = player.getFoodLevel();
        int newFood = event.getFoodLevel();
        // Only gains are reduced. Hunger drain (newFood < oldFood) and unchanged levels pass
        // through.
        if (newFood <= oldFood) return;

        int restored = newFood - oldFood;
        double reductionPct = 0.10 + (random.nextDouble() * 0.10);
        // The penalty is at least 1 and at most 20% of the gain, rounded up, so the result never
        // drops below oldFood. Example: restored 6 at 15% gives ceil(0.9) = 1, so 5 is restored.
        // Restored 1 always gives penalty 1, so nothing is restored.
        int penalty = (int) Math.ceil(restored * reductionPct);
        event.setFoodLevel(newFood - penalty);
    }

    // ── Refus de commerce ──
    // Nicotine low → 30% chance villager refuses trade.

    @EventHandler
    public void onVillagerInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Villager villager)) return;
        // The interact event fires once per hand. Handling only the main hand avoids rolling twice
        // per click.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
        if (data.getAddictionStage() < 2) return;
        if (data.isPatchActive()) return;
        if (plugin.getWithdrawalTask().isInGracePeriod(data)) return;

        if (random.nextDouble() <= 0.30) {
            event.setCancelled(true);
            villager.shakeHead();
            player.playSound(villager.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            player.sendActionBar(plugin.getLanguageManager().get("withdrawal_villager_refuse"));
        }
    }

    // ── Chute de vigueur (chute variée) ──
    // Nicotine low → 20% chance to get slowed after falling.

    @EventHandler
    public void onFallDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;

        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
        if (data.getAddictionStage() < 2) return;
        if (data.isPatchActive()) return;
        if (plugin.getWithdrawalTask().isInGracePeriod(data)) return;

        if (random.nextDouble() <= 0.20) {
            // 100 ticks is 5 s. Amplifier 2 is Slowness III. It is shown as ambient, with no
            // particles and no icon.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2, true, false, false));
            player.sendMessage(plugin.getLanguageManager().get("withdrawal_weak_knees"));
        }
    }

    // ── Chute de bloc (poser un bloc) ──
    // Nicotine low → 5% chance the block placement is cancelled.

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
        if (data.getAddictionStage() < 2) return;
        if (data.isPatchActive()) return;
        if (plugin.getWithdrawalTask().isInGracePeriod(data)) return;

        if (random.nextDouble() <= 0.05) {
            event.setCancelled(true);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 0.8f);
            player.sendActionBar(plugin.getLanguageManager().get("withdrawal_fumble_block"));
        }
    }

    // ── Block breaking glitch (visual phantom) — stage 4 only.
    // The block is not re-placed on the server: a non-persistent BlockDisplay
    // showing the broken block is spawned at its location and removed 2 ticks
    // later, so the block briefly seems to reappear.

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreakGlitch(BlockBreakEvent event) {
        // Skip synthetic station break checks.
        if (event instanceof StationBreakCheckEvent) return;
        // MONITOR with ignoreCancelled means this runs after every other handler, and only for
        // breaks that go through. The event is not changed here.
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        if (data.getAddictionStage() != 4) return;

        long now = System.currentTimeMillis();
        Long last = blockGlitchCooldown.get(uuid);
        // The cooldown is 250 ms per player, so fast breaking does not stack displays.
        if (last != null && (now - last) < BLOCK_GLITCH_CD) return;
        blockGlitchCooldown.put(uuid, now);

        // Spawn the phantom display and remove it 2 ticks later.
        var block = event.getBlock();
        BlockData blockData = block.getBlockData();
        Location loc = block.getLocation();
        BlockDisplay display = loc.getWorld().spawn(
            loc, BlockDisplay.class, e -> {
                e.setBlock(blockData);
                // Non-persistent, so a display that outlives its removal task, for example on
                // shutdown, is not saved with the chunk.
                e.setPersistent(false);
                // The display carries a "glitch_block" byte tag so it can be recognised by that
                // key.
                e.getPersistentDataContainer().set(
                    glitchBlockKey,
                    PersistentDataType.BYTE,
                    (byte) 1);
            });
        // 2 ticks is about 100 ms of phantom block.
        plugin.getServer().getScheduler().runTaskLater(plugin, display::remove, 2L);
    }

    // ── Swing miss — itching sends you lurching off balance.
    // The hit never lands: instead, you're physically shoved a touch sideways,
    // perpendicular to your look direction, with a small upward kick to break
    // your stance. The shove is only applied when the roll succeeds AND the
    // cooldown has expired.

    @EventHandler(priority = EventPriority.HIGH)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only direct melee counts. For arrows and other projectiles the damager is the projectile
        // entity, not the player.
        if (!(event.getDamager() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        int stage = data.getAddictionStage();
        if (stage < 2) return; // stages 0–1 keep all hits real
        if (data.isPatchActive()) return;
        if (plugin.getWithdrawalTask().isInGracePeriod(data)) return;

        // Per-stage miss probability.
        double missChance = switch (stage) {
            case 2 -> 0.05;
            case 3 -> 0.12;
            case 4 -> 0.20;
            default -> 0.0;
        };

        long now = System.currentTimeMillis();
        Long lastMiss = swingMissCooldown.get(uuid);
        // The cooldown is checked before the roll and stamped only on a successful miss. Failed
        // rolls never start it, so there is at most one miss per 10 s.
        if (lastMiss != null && (now - lastMiss) < SWING_MISS_CD) return;
        if (random.nextDouble() > missChance) return;
        swingMissCooldown.put(uuid, now);

        // Cancel the damage event so the entity takes no hit.
        event.setCancelled(true);

        // Apply a small lateral shove (perpendicular to look dir). Strength
        // scales gently with stage.
        double sideForce = (random.nextBoolean() ? 1 : -1) * (0.08 + (stage * 0.04));
        Vector look = player.getLocation().getDirection().normalize();
        // Crossing the look vector with world-up gives a horizontal vector perpendicular to the
        // view.
        Vector right = look.crossProduct(new Vector(0, 1, 0)).normalize();
        Vector shove = right.multiply(sideForce);
        // setY replaces the Y component rather than adding to it, so the upward kick is always
        // exactly 0.02.
        shove.setY(0.02); // tiny upward kick to break balance, not a launch
        player.setVelocity(player.getVelocity().add(shove));

        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.3f, 0.6f);
        String key = SWING_MISS_KEYS[random.nextInt(SWING_MISS_KEYS.length)];
        player.sendActionBar(plugin.getLanguageManager().get(key));
    }

    // ── Bow tremble — periodic aim deviation while holding a bow ──
    // Every 5 ticks while holding a ranged item (bow, crossbow, trident),
    // the player's view gets a small random angular offset. Intensity scales
    // with withdrawal stage. Suppressed when patch is active.

    private void tickBowShake() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // `isHandRaised()` is true while drawing the bow, throwing the
            // trident, or charging the crossbow, which is exactly when an
            // aim-deviation is meaningful.
            if (!player.isHandRaised()) continue;
            Material mat = player.getInventory().getItemInMainHand().getType();
            if (mat != Material.BOW && mat != Material.CROSSBOW && mat != Material.TRIDENT) continue;

            PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
            int stage = data.getAddictionStage();
            if (stage < 2) continue;
            if (data.isPatchActive()) continue;
            if (plugin.getWithdrawalTask().isInGracePeriod(data)) continue;

            applyAimShake(player, stage);
        }
    }

    // ── Fake ores — stage 3+, only for players below Y 50.
    // Every second, a nearby exposed stone block may be shown to the player as an
    // ore (client-side only) and its position remembered. The fake is revealed
    // when the player walks within FAKE_ORE_VANISH_DIST blocks: the real block is
    // sent back and a break sound plays. At most 3 fakes are active per player.

    private void tickOres() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players skipped by these checks also skip the reveal step in tickFakeOres. Their
            // existing fakes stay shown until they qualify again or cleanup runs.
            if (player.getLocation().getY() >= 50.0) continue;

            PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
            int stage = data.getAddictionStage();
            if (stage < 3) continue;
            if (data.isPatchActive()) continue;
            if (plugin.getWithdrawalTask().isInGracePeriod(data)) continue;

            tickFakeOres(player, stage);
        }
    }

    // ── Mining interrupt — stage 3+, a chance when starting to damage a block
    // that the player gets a small nudge shortly afterwards.

    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        int stage = data.getAddictionStage();
        if (stage < 3) return;
        if (data.isPatchActive()) return;
        if (plugin.getWithdrawalTask().isInGracePeriod(data)) return;

        double interruptChance = switch (stage) {
            case 3 -> 0.06;
            case 4 -> 0.15;
            default -> 0.0;
        };

        long now = System.currentTimeMillis();
        Long lastInterrupt = miningInterruptCooldown.get(uuid);
        if (lastInterrupt != null && (now - lastInterrupt) < MINING_INTERRUPT_CD) return;
        // Same pattern as the swing miss: the cooldown is stamped only when the roll succeeds.
        if (random.nextDouble() > interruptChance) return;
        miningInterruptCooldown.put(uuid, now);

        // Defer the interrupt by 10-29 ticks; it only fires if the player is
        // still working at a block.
        int delay = 10 + random.nextInt(20);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The player may have logged off during the delay.
            if (!player.isOnline()) return;
            var fresh = plugin.getPlayerDataManager().getData(player.getUniqueId());
            // Patch state is re-read fresh. The stage passed on to interruptMining is the one
            // captured when the task was scheduled.
            if (fresh.isPatchActive()) return;
            if (player.isSneaking()) return; // sneaking players are left alone
            // If the player isn't actually targeting a block any more, skip
            // silently — no point nudging an idle player.
            var targeted = player.getTargetBlockExact(5);
            // Null means no solid block lies within 5 blocks along the view.
            if (targeted == null) return;
            interruptMining(player, stage);
        }, delay);
    }

    private void interruptMining(Player player, int stage) {
        // Tiny random nudge — strength doesn't scale with stage. Just a slight
        // tremor that signals "something's off".
        Vector push = new Vector(
            (random.nextDouble() - 0.5) * 0.06, 0.05, (random.nextDouble() - 0.5) * 0.06);
        player.setVelocity(player.getVelocity().add(push));
        player.playSound(player.getLocation(), Sound.BLOCK_STONE_HIT, 0.5f, 0.5f);
        String key = MINING_INTERRUPT_KEYS[random.nextInt(MINING_INTERRUPT_KEYS.length)];
        player.sendActionBar(plugin.getLanguageManager().get(key));
    }

    private void tickFakeOres(Player player, int stage) {
        UUID uuid = player.getUniqueId();
        Location playerLoc = player.getLocation();

        // Step 1: process existing fakes near this player — vanish them when
        // the player closes within FAKE_ORE_VANISH_DIST blocks.
        Set<Location> fakes = fakeOres.getOrDefault(uuid, new HashSet<>());
        Iterator<Location> it = fakes.iterator();
        while (it.hasNext()) {
            Location fakeLoc = it.next();
            // A fake in another world is dropped without resending the real block, because
            // sendBlockChange there would target the wrong world.
            if (!Objects.equals(fakeLoc.getWorld(), playerLoc.getWorld())) {
                it.remove();
                continue;
            }
            // Unload guard so we don't touch a not-loaded chunk.
            if (!fakeLoc.getWorld().isChunkLoaded(fakeLoc.getBlockX() >> 4, fakeLoc.getBlockZ() >> 4)) {
                it.remove();
                continue;
            }
            if (fakeLoc.distance(playerLoc) < FAKE_ORE_VANISH_DIST) {
                // Real block reveal — restore client-side state and play the sound.
                Block real = fakeLoc.getBlock();
                player.sendBlockChange(fakeLoc, real.getBlockData());
                it.remove();
                // The break sound plays only if the real block is still stone or deepslate. If it
                // was mined meanwhile, the client silently gets the real state.
                if (real.getType() == Material.STONE || real.getType() == Material.DEEPSLATE) {
                    player.playSound(fakeLoc, Sound.BLOCK_STONE_BREAK, 0.3f, 0.5f);
                    if (random.nextDouble() < 0.4) {
                        player.sendActionBar(plugin.getLanguageManager().get("withdrawal_fake_ore_vanish"));
                    }
                }
            }
        }

        // Step 2: try to spawn a new fake. Per-player budget tracked via the
        // existing fakeOres set so there are never more than 3 active fakes per
        // player. Spawn probability scales with stage.
        double spawnChance = switch (stage) {
            case 3 -> 0.012;
            case 4 -> 0.032;
            default -> 0.0;
        };
        // The chance is rolled before the budget check. Stage 3 gives 1.2% per one-second tick,
        // about one spawn every 83 s on average. Stage 4 gives 3.2%, about one every 31 s.
        if (random.nextDouble() > spawnChance) return;
        if (fakes.size() >= 3) return;

        Location fakeLoc = findStoneNearby(player);
        if (fakeLoc == null) return;
        Material fakeOre = pickFakeOre(fakeLoc);
        player.sendBlockChange(fakeLoc, Bukkit.createBlockData(fakeOre));
        fakes.add(fakeLoc);
        // put is needed the first time, when fakes is still the unstored default set.
        fakeOres.put(uuid, fakes);

        plugin.getAchievementManager().grant(player, BrarevikAchievement.FAKE_DIAMONDS);
    }

    private Location findStoneNearby(Player player) {
        Location center = player.getLocation();
        // Sample 10 candidates and pick the first stone block found that has
        // at least one air neighbour.
        for (int attempt = 0; attempt < 10; attempt++) {
            // With radius 12: dx and dz fall in -12..11, and dy = nextInt(6) - 3 falls in -3..2.
            // The vertical spread is kept close to eye level.
            int dx = random.nextInt(FAKE_ORE_RADIUS * 2) - FAKE_ORE_RADIUS;
            int dy = random.nextInt(FAKE_ORE_RADIUS / 2) - (FAKE_ORE_RADIUS / 4);
            int dz = random.nextInt(FAKE_ORE_RADIUS * 2) - FAKE_ORE_RADIUS;
            Location check = center.clone().add(dx, dy, dz);
            if (!check.getWorld().isChunkLoaded(check.getBlockX() >> 4, check.getBlockZ() >> 4)) continue;
            var block = check.getBlock();
            if (block.getType() != Material.STONE && block.getType() != Material.DEEPSLATE) continue;
            // Skip blocks fully sealed (no air neighbour).
            if (!hasExposedFace(block)) continue;
            // Skip candidates within 5 blocks of the player.
            if (check.distance(center) <= 5) continue;
            return check;
        }
        return null;
    }

    private boolean hasExposedFace(Block block) {
        return block.getRelative(0,  1, 0).getType().isAir()
            || block.getRelative(0, -1, 0).getType().isAir()
            || block.getRelative(1, 0, 0).getType().isAir()
            || block.getRelative(-1, 0, 0).getType().isAir()
            || block.getRelative(0, 0,  1).getType().isAir()
            || block.getRelative(0, 0, -1).getType().isAir();
    }

    private Material pickFakeOre(Location loc) {
        // Weights are 15% diamond, 20% emerald, 20% gold, 20% lapis and 25% iron. The deepslate
        // variants are used below Y 0.
        boolean deep = loc.getY() < 0;
        double roll = random.nextDouble();
        // Weighted roll; deepslate variants below Y 0.
        if (deep) {
            if (roll < 0.15) return Material.DEEPSLATE_DIAMOND_ORE;
            if (roll < 0.35) return Material.DEEPSLATE_EMERALD_ORE;
            if (roll < 0.55) return Material.DEEPSLATE_GOLD_ORE;
            if (roll < 0.75) return Material.DEEPSLATE_LAPIS_ORE;
            return Material.DEEPSLATE_IRON_ORE;
        }
        if (roll < 0.15) return Material.DIAMOND_ORE;
        if (roll < 0.35) return Material.EMERALD_ORE;
        if (roll < 0.55) return Material.GOLD_ORE;
        if (roll < 0.75) return Material.LAPIS_ORE;
        return Material.IRON_ORE;
    }

    // ── Bow deviation — arrow shot with random deviation while Nicotine is low ──
    // When shooting a bow or crossbow, the projectile deviates from the crosshair.
    // Intensity scales with withdrawal stage via randomization of the arrow vector.

    @EventHandler
    public void onBowShoot(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        int stage = data.getAddictionStage();
        if (stage < 2) return;
        if (data.isPatchActive()) return;
        if (plugin.getWithdrawalTask().isInGracePeriod(data)) return;

        double deviateChance = switch (stage) {
            case 2 -> 0.08;
            case 3 -> 0.18;
            case 4 -> 0.30;
            default -> 0.0;
        };

        if (random.nextDouble() > deviateChance) return;

        Vector velocity = event.getProjectile().getVelocity();
        // The spread is stage × 0.08. At stage 4, dx and dz fall in ±0.16 and dy in ±0.08. The
        // vertical spread is halved so shots mostly drift sideways.
        double deviation = stage * 0.08;
        double dx = (random.nextDouble() - 0.5) * deviation;
        double dy = (random.nextDouble() - 0.5) * deviation * 0.5;
        double dz = (random.nextDouble() - 0.5) * deviation;
        velocity.setX(velocity.getX() + dx);
        velocity.setY(velocity.getY() + dy);
        velocity.setZ(velocity.getZ() + dz);
        // The changed vector is written back through setVelocity.
        event.getProjectile().setVelocity(velocity);

        player.sendActionBar(plugin.getLanguageManager().get("withdrawal_bow_tremble"));
    }

    private void applyAimShake(Player player, int stage) {
        // Maximum angular offset in degrees per shake, by stage.
        float intensity = switch (stage) {
            case 2 -> 0.3f;
            case 3 -> 0.7f;
            case 4 -> 1.5f;
            default -> 0.1f;
        };
        // Only apply the shake on ~60% of the ticks the timer fires, so the
        // player never gets a predictable rhythm of being jolted.
        if (random.nextDouble() > 0.6) return;
        // The offset lies within ±intensity/2. At stage 4 that is ±0.75 degrees on each axis.
        float dYaw = (random.nextFloat() - 0.5f) * intensity;
        float dPitch = (random.nextFloat() - 0.5f) * intensity;

        Location loc = player.getLocation();
        float newYaw = loc.getYaw() + dYaw;
        float newPitch = loc.getPitch() + dPitch;
        // Pitch is kept inside the valid -90..90 range. Yaw is left unwrapped.
        newPitch = Math.max(-90f, Math.min(90f, newPitch));
        player.setRotation(newYaw, newPitch);
    }

    public void cleanup(UUID uuid) {
        // Restore any fake ore blocks for this player so no client-side ores
        // remain that don't exist server-side.
        Set<Location> fakes = fakeOres.remove(uuid);
        if (fakes != null) {
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null && player.isOnline()) {
                for (Location loc : fakes) {
                    // The real block is resent only when it is in the player's current world and
                    // its chunk is loaded.
                    if (Objects.equals(loc.getWorld(), player.getWorld())
                        && loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                        player.sendBlockChange(loc, loc.getBlock().getBlockData());
                    }
                }
            }
        }
        BukkitTask task = bowShakeTasks.remove(uuid);
        if (task != null) task.cancel();
        BukkitTask oreTask = fakeOreTasks.remove(uuid);
        if (oreTask != null) oreTask.cancel();
        // Cooldowns are dropped so a returning player starts fresh.
        miningInterruptCooldown.remove(uuid);
        swingMissCooldown.remove(uuid);
        blockGlitchCooldown.remove(uuid);
    }
}

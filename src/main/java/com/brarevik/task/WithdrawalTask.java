/*
 * Drives nicotine withdrawal for online players on two repeating scheduler timers. The main timer
 * (run) fires every configured check interval. It decays addicted players' physical and
 * psychological scores, handles stage drops, tolerance decay and lung recovery, and gives
 * unpatched players past grace either a crisis or a timed wave of potion effects, sounds and
 * craving messages. A second timer every 2 seconds tracks look-direction idleness, strips
 * regeneration from idle addicted players and hurts them when enclosed underground. The timers
 * share per-UUID maps: afkPlayers from the fast timer slows the main timer's decay, and
 * nextWaveTime, also zeroed by triggerActivityCheck, schedules waves; start must run before either
 * timer exists.
 */
package com.brarevik.task;

import com.brarevik.Brarevik;
import com.brarevik.api.BrarevikAddictionChangeEvent;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class WithdrawalTask implements Runnable {

    private final Brarevik plugin;
    private final Random random = new Random();
    /**
     * Scheduler id of the main timer; -1 means not yet scheduled, which rescheduleWithdrawal uses
     * to skip cancelling.
     */
    private int taskId = -1;
    /**
     * Id of the 2-second idle and regeneration timer, -1 until start runs.
     */
    private int rapidTaskId = -1;
    /**
     * Wall-clock millis at which each player's next wave or crisis may fire. An absent entry, or 0
     * as set by triggerActivityCheck, both let the next eligible check fire at once.
     */
    private final Map<UUID, Long> nextWaveTime = new HashMap<>();

    /**
     * Last seen yaw and pitch per player. Idleness is judged from look direction only, so walking
     * without turning the camera still counts as idle.
     */
    private final Map<UUID, Float> lastYaws = new HashMap<>();
    private final Map<UUID, Float> lastPitches = new HashMap<>();
    /**
     * Millis when the look direction last changed by more than 0.1 degrees.
     */
    private final Map<UUID, Long> lastMoveTimes = new HashMap<>();
    /**
     * Idle flag written by tickAfkAndRegen and read by run to slow decay and suppress gestures.
     */
    private final Map<UUID, Boolean> afkPlayers = new HashMap<>();
    /**
     * Rate limits for claustrophobia damage: at most once per 60 s, with the enclosure test itself
     * at most once per BOX_CHECK_INTERVAL_MS.
     */
    private final Map<UUID, Long> lastDamageTimes = new HashMap<>();
    private final Map<UUID, Long> lastBoxChecks = new HashMap<>();
    private static final long BOX_CHECK_INTERVAL_MS = 10_000L;

    /**
     * Language keys for craving messages, one pool per stage 1-4; sendCravingMessage picks one
     * uniformly, and any other stage falls back to the light pool.
     */
    private static final String[] CRAVING_LIGHT_KEYS = {
        "craving_light_1", "craving_light_2", "craving_light_3"
    };
    private static final String[] CRAVING_MEDIUM_KEYS = {
        "craving_medium_1", "craving_medium_2", "craving_medium_3",
        "craving_medium_4", "craving_medium_5"
    };
    private static final String[] CRAVING_HEAVY_KEYS = {
        "craving_heavy_1", "craving_heavy_2", "craving_heavy_3", "craving_heavy_4",
        "craving_heavy_5", "craving_heavy_6", "craving_heavy_7", "craving_heavy_8"
    };
    private static final String[] CRAVING_SEVERE_KEYS = {
        "craving_severe_1", "craving_severe_2", "craving_severe_3", "craving_severe_4",
        "craving_severe_5", "craving_severe_6", "craving_severe_7", "craving_severe_8"
    };

    public WithdrawalTask(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Both timers run on the main server thread; the fast one first fires after 40 ticks and then
     * every 40 ticks (2 s).
     */
    public void start() {
        rescheduleWithdrawal();
        rapidTaskId = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickAfkAndRegen, 40L, 40L).getTaskId();
    }

    /**
     * Cancels any existing main timer first so calling this again after a config change leaves one
     * running. Seconds become ticks at 20 per second, e.g. 30 s gives 600 ticks as both first
     * delay and period.
     */
    public void rescheduleWithdrawal() {
        if (taskId != -1) plugin.getServer().getScheduler().cancelTask(taskId);
        long interval = plugin.getConfigManager().getWithdrawalCheckSeconds() * 20L;
        taskId = plugin.getServer().getScheduler().runTaskTimer(plugin, this, interval, interval).getTaskId();
    }

    /**
     * Cancels both timers but leaves the per-player maps untouched; cleanup clears those per
     * player.
     */
    public void stop() {
        if (taskId != -1) plugin.getServer().getScheduler().cancelTask(taskId);
        if (rapidTaskId != -1) plugin.getServer().getScheduler().cancelTask(rapidTaskId);
    }

    /**
     * A lastSmokeTime of 0 or less means no recorded smoke and counts as outside grace. Example: a
     * 30-minute grace is 1,800,000 ms, so a player who smoked 20 minutes ago is still in grace.
     */
    public boolean isInGracePeriod(PlayerData data) {
        if (data.getLastSmokeTime() <= 0) return false;
        long timeSinceSmoke = System.currentTimeMillis() - data.getLastSmokeTime();
        long graceMs = plugin.getConfigManager().getWithdrawalGraceMinutes() * 60L * 1000L;
        return timeSinceSmoke < graceMs;
    }

    /**
     * Lets an activity provoke a wave early. Only stage 2+ players outside grace and without a
     * patch qualify; the chance scales with stage, e.g. stage 3 mining gives 0.09 and stage 4
     * combat 0.20, while an unlisted activity keeps chance at 0. On success nextWaveTime becomes
     * 0, so the next main check runs a wave instead of waiting out the random delay, unless the
     * crisis test takes that check.
     */
    public void triggerActivityCheck(Player player, String activity) {
        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        int stage = data.getAddictionStage();

        if (stage < 2) return;
        if (isInGracePeriod(data) || data.isPatchActive()) return;

        double chance = 0;
        switch (activity) {
            case "mining"  -> chance = stage * 0.03;
            case "eating"  -> chance = stage * 0.04;
            case "running" -> chance = stage * 0.02;
            case "combat"  -> chance = stage * 0.05;
        }

        if (random.nextDouble() > chance) return;

        nextWaveTime.put(uuid, 0L);
    }

    /**
     * Runs every 2 s. Players below stage 2 or in grace are forced non-idle and skipped.
     */
    private void tickAfkAndRegen() {
        long now = System.currentTimeMillis();
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            PlayerData data = plugin.getPlayerDataManager().getData(uuid);
            int stage = data.getAddictionStage();

            if (stage < 2 || isInGracePeriod(data)) {
                afkPlayers.put(uuid, false);
                continue;
            }

            Location loc = player.getLocation();
            float yaw = loc.getYaw();
            float pitch = loc.getPitch();

            Float lastYaw = lastYaws.get(uuid);
            Float lastPitch = lastPitches.get(uuid);

            // A look change beyond 0.1 degrees, or no prior sample, resets the idle clock;
            // otherwise the player turns idle once the look has held for over 60 s, about 31
            // unchanged ticks.
            if (lastYaw == null || lastPitch == null || Math.abs(yaw - lastYaw) > 0.1f || Math.abs(pitch - lastPitch) > 0.1f) {
                lastYaws.put(uuid, yaw);
                lastPitches.put(uuid, pitch);
                lastMoveTimes.put(uuid, now);
                afkPlayers.put(uuid, false);
            } else {
                long lastMove = lastMoveTimes.getOrDefault(uuid, now);
                if (now - lastMove > 60_000L) {
                    afkPlayers.put(uuid, true);
                }
            }

            // Everything below applies only to idle, unpatched players, and regeneration is
            // stripped from them on every 2-second tick.
            if (!afkPlayers.getOrDefault(uuid, false)) continue;
            if (data.isPatchActive()) continue;

            if (player.hasPotionEffect(PotionEffectType.REGENERATION)) {
                player.removePotionEffect(PotionEffectType.REGENERATION);
            }

            // Both cooldowns must have expired. The check stamp is taken before isInBox, so a
            // not-enclosed result still waits 10 s; a hit also starts the 60 s damage cooldown.
            // Damage is 1.0 health, half a heart.
            Long lastDmg = lastDamageTimes.get(uuid);
            boolean damageReady = lastDmg == null || (now - lastDmg > 60_000L);

            Long lastCheck = lastBoxChecks.get(uuid);
            boolean checkReady = lastCheck == null || (now - lastCheck > BOX_CHECK_INTERVAL_MS);

            if (damageReady && checkReady) {
                lastBoxChecks.put(uuid, now);
                if (isInBox(player)) {
                    lastDamageTimes.put(uuid, now);
                    player.damage(1.0);
                    player.sendMessage(plugin.getLanguageManager().get("withdrawal_claustrophobia_damage"));
                }
            }
        }
    }

    /**
     * Treats the player as boxed in when the eye block gets no sky light and at least 6 of 10
     * neighbours are solid: up and four sides of the eye block, the block under the feet, and the
     * four sides of the feet block. Example: a 1-wide tunnel open on one side at both heights
     * scores 4 + 1 + 3 = 8 and counts.
     */
    private boolean isInBox(Player player) {
        Location loc = player.getLocation();

        Block headBlock = player.getEyeLocation().getBlock();
        // Any sky light reaching the eye block ends the test as not enclosed.
        if (headBlock.getLightFromSky() > 0) return false;

        BlockFace[] faces = {BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
        int solidCount = 0;

        Block feetBlock = loc.getBlock();

        for (BlockFace face : faces) {
            if (headBlock.getRelative(face).getType().isSolid()) {
                solidCount++;
            }
        }

        if (feetBlock.getRelative(BlockFace.DOWN).getType().isSolid()) {
            solidCount++;
        }
        for (BlockFace face : faces) {
            if (face != BlockFace.UP && feetBlock.getRelative(face).getType().isSolid()) {
                solidCount++;
            }
        }

        return solidCount >= 6;
    }

    /**
     * Main check, once per configured interval. Stage 0 players only progress lung recovery;
     * others get the pre-grace warning, are skipped while in grace, then have scores decayed,
     * drops and rare stage-up checks applied, tolerance decayed, and if unpatched a crisis or
     * timed wave. Addicted players are saved on every path except the grace skip.
     */
    @Override
    public void run() {
        int checkSeconds = plugin.getConfigManager().getWithdrawalCheckSeconds();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            PlayerData data = plugin.getPlayerDataManager().getData(uuid);
            int psychologicalStage = data.getPsychologicalStage();

            // Stage before decay; compared afterwards to detect a drop, and used as the intensity
            // for crisis and waves.
            int maxStage = data.getAddictionStage();

            // Never-addicted players are skipped without saving; formerly addicted ones at stage 0
            // accumulate lung recovery time.
            if (maxStage == 0) {
                if (data.wasAddicted()) {
                    tickLungRecovery(player, data, checkSeconds);
                    plugin.getPlayerDataManager().save(uuid);
                }
                continue;
            }

            // Any nonzero stage discards partial lung recovery, so recovery restarts from zero
            // after a relapse.
            data.resetLungRecoveryProgress();

            // ── Pre-withdrawal warning — 3 min before grace period ends ──────
            if (!data.isPatchActive() && !data.isPreWarningSent()) {
                // Window is the last 3 minutes of grace: with a 30-minute grace it opens 27
                // minutes after the last smoke. With no recorded smoke, timeSinceSmoke is the
                // whole epoch time, far past grace, so no warning is sent. The flag limits this to
                // one warning until something clears it.
                long timeSinceSmoke = System.currentTimeMillis() - data.getLastSmokeTime();
                long graceMs = plugin.getConfigManager().getWithdrawalGraceMinutes() * 60L * 1000L;
                long alertMs = graceMs - (3 * 60_000L);
                
                if (timeSinceSmoke >= alertMs && timeSinceSmoke < graceMs) {
                    data.setPreWarningSent(true);
                    player.sendMessage(plugin.getLanguageManager().get("withdrawal_pre_warning"));
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_BREATH, 0.5f, 0.8f);
                }
            }

            // Dropping the pending wave time means the first check after grace ends fires a wave
            // or crisis immediately.
            if (isInGracePeriod(data)) {
                nextWaveTime.remove(uuid);
                continue;
            }

            boolean isAfk = afkPlayers.getOrDefault(uuid, false);
            // Gestures need an active, unpatched player with psychological stage 2 or more, at 5%
            // per check.
            if (!isAfk && !data.isPatchActive() && psychologicalStage >= 2 && random.nextDouble() < 0.05) {
                triggerInvoluntaryGesture(player);
            }

            // Idle players progress at 30% speed: with a 60 s check, 18 s are credited, an hour
            // fraction of 0.005. The psychological score then decays 1.2 times as fast as the
            // physical one.
            long secondsToAdd = checkSeconds;
            if (isAfk) {
                secondsToAdd = (long)(checkSeconds * 0.3);
            }
            
            double hourFraction = secondsToAdd / 3600.0;
            double decay = PlayerData.scoreDecayPerHour() * hourFraction;
            
            double oldPhysical = data.getPhysicalScore();
            double oldPsychological = data.getPsychologicalScore();

            data.setPhysicalScore(data.getPhysicalScore() - decay);
            data.setPsychologicalScore(data.getPsychologicalScore() - (decay * 1.2));

            // The change event fires only if at least one stored score differs from its value
            // before decay.
            if (oldPhysical != data.getPhysicalScore() || oldPsychological != data.getPsychologicalScore()) {
                plugin.getServer().getPluginManager().callEvent(
                        new BrarevikAddictionChangeEvent(uuid, oldPhysical, oldPsychological, data.getPhysicalScore(), data.getPsychologicalScore())
                );
            }

            // Stage-down checks run before the drop test so a drop caused by this check's decay is
            // handled in the same pass.
            data.checkAndTriggerPhysicalStageDown(player);
            data.checkAndTriggerPsychologicalStageDown(player);

            // On a drop, waves reset and sober time restarts; reaching stage 0 saves and skips the
            // rest, otherwise the lower stage drives intensity for this check.
            if (data.getAddictionStage() < maxStage) {
                onStageDropped(player, data, uuid);
                if (data.getAddictionStage() == 0) {
                    plugin.getPlayerDataManager().save(uuid);
                    continue;
                }
                maxStage = data.getAddictionStage();
            }

            // At 2% per check, stage-up checks run even while decaying; maxStage is not refreshed
            // here, so a rise only shows from the next check.
            if (random.nextDouble() < 0.02) {
                data.checkAndTriggerPhysicalStageUp(player);
                data.checkAndTriggerPsychologicalStageUp(player);
            }

            // Both branches credit sober time and decay tolerance. The tolerance step uses the
            // full checkSeconds even for idle players, e.g. 1.0 per hour over 60 s removes about
            // 0.0167 from each positive tolerance. A patch skips crisis and waves entirely.
            if (data.isPatchActive()) {
                data.addOnlineSoberSeconds(secondsToAdd);
                double decayPerCheck = plugin.getConfigManager().getToleranceDecayPerHour() * (checkSeconds / 3600.0);
                for (CigaretteType type : CigaretteType.values()) {
                    double current = data.getTolerance(type);
                    if (current > 0) {
                        data.addTolerance(type, -decayPerCheck);
                    }
                }
                plugin.getPlayerDataManager().save(uuid);
            } else {
                data.addOnlineSoberSeconds(secondsToAdd);
                double decayPerCheck = plugin.getConfigManager().getToleranceDecayPerHour() * (checkSeconds / 3600.0);
                for (CigaretteType type : CigaretteType.values()) {
                    double current = data.getTolerance(type);
                    if (current > 0) {
                        data.addTolerance(type, -decayPerCheck);
                    }
                }

                // Crisis zone: the worse of the two scores lies in the bottom 20% of the current
                // stage's band. Example: a band of 40 to 60 gives a cutoff of 44, so a worst score
                // of 43 triggers a crisis instead of a normal wave. Stage 4 uses maxScore as its
                // top, and upper > lower excludes an empty band.
                double worstScore = Math.max(data.getPhysicalScore(), data.getPsychologicalScore());
                double lower = PlayerData.stageThreshold(maxStage);
                double upper = maxStage < 4
                        ? PlayerData.stageThreshold(maxStage + 1) : PlayerData.maxScore();

                if (maxStage >= 2 && upper > lower && worstScore <= lower + (upper - lower) * 0.2) {
                    handleCrisis(player, data, uuid, maxStage);
                    continue;
                }

                long waveNow = System.currentTimeMillis();
                Long nextWave = nextWaveTime.get(uuid);

                // A wave fires when none is booked or its time has passed; executeWave then books
                // the next one.
                if (nextWave == null || waveNow >= nextWave) {
                    executeWave(player, data, uuid, maxStage, waveNow);
                }

                plugin.getPlayerDataManager().save(uuid);
            }
        }
    }

    /**
     * Clearing nextWaveTime makes the next eligible check fire a wave at once at the new stage. At
     * stage 0 the six withdrawal effect types are removed, then achievements are re-evaluated.
     */
    private void onStageDropped(Player player, PlayerData data, UUID uuid) {
        nextWaveTime.remove(uuid);
        data.resetOnlineSoberSeconds();
        if (data.getAddictionStage() == 0) {
            removeAllWithdrawalEffects(player);
        }
        plugin.getAchievementManager().checkAddictionAchievements(player, data);
    }

    /**
     * Each call credits the check's seconds and grants at most one heart, carrying the remainder
     * over. Example: at 600 s per heart and 60 s checks, one heart arrives every 10 checks.
     * Progress stops once the recoverable cap for the player's total smoked count is reached.
     */
    private void tickLungRecovery(Player player, PlayerData data, int seconds) {
        if (!plugin.getConfigManager().isLungRecoveryEnabled()) return;
        if (!data.wasAddicted() || data.getAddictionStage() > 0) return;
        if (isInGracePeriod(data)) return;
        int maxHearts = plugin.getLungDamageManager().getRecoverableHearts(data.getTotalSmoked());
        if (data.getLungRecoveredHearts() >= maxHearts) return;

        data.addLungRecoverySeconds(seconds);

        long required = plugin.getConfigManager().getLungRecoverySecondsPerHeart();
        if (data.getLungRecoverySeconds() < required) return;

        data.setLungRecoverySeconds(data.getLungRecoverySeconds() - required);
        int recovered = data.getLungRecoveredHearts() + 1;
        data.setLungRecoveredHearts(recovered);
        plugin.getLungDamageManager().updateLungHealth(player, data);

        player.sendMessage(plugin.getLanguageManager().get("lung_recovery_heart",
                Placeholder.unparsed("hearts", String.valueOf(recovered)),
                Placeholder.unparsed("max", String.valueOf(maxHearts))));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.2f);
    }

    /**
     * Finds the first smoking item in slots 0-35, hotbar first. A hotbar hit is simply selected;
     * otherwise the item is swapped into the first empty hotbar slot, or failing that the first
     * hotbar slot whose item is not protected, and that slot is selected. If every hotbar slot
     * holds a protected item, nothing happens.
     */
    private void triggerInvoluntaryGesture(Player player) {
        PlayerInventory inv = player.getInventory();
        int smokeSlot = -1;
        ItemStack smokeItem = null;

        for (int i = 0; i < 36; i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && (plugin.getItemManager().isCigarette(item) ||
                    plugin.getItemManager().isCigar(item) ||
                    plugin.getItemManager().isPipe(item))) {
                smokeSlot = i;
                smokeItem = item;
                break;
            }
        }

        if (smokeItem == null) return;

        if (smokeSlot >= 0 && smokeSlot < 9) {
            inv.setHeldItemSlot(smokeSlot);
            player.sendMessage(plugin.getLanguageManager().get("withdrawal_hand_reaching"));
            player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.4f, 1.2f);
            return;
        }

        int targetSlot = -1;

        for (int i = 0; i < 9; i++) {
            ItemStack hotbarItem = inv.getItem(i);
            if (hotbarItem == null || hotbarItem.getType().isAir()) {
                targetSlot = i;
                break;
            }
        }

        if (targetSlot == -1) {
            for (int i = 0; i < 9; i++) {
                ItemStack hotbarItem = inv.getItem(i);
                if (hotbarItem != null && !isProtectedTool(hotbarItem.getType())) {
                    targetSlot = i;
                    break;
                }
            }
        }

        if (targetSlot != -1) {
            ItemStack swap = inv.getItem(targetSlot);
            // The displaced item goes into the slot the smoking item came from, so nothing is
            // lost.
            inv.setItem(targetSlot, smokeItem);
            inv.setItem(smokeSlot, swap);
            inv.setHeldItemSlot(targetSlot);
            player.sendMessage(plugin.getLanguageManager().get("withdrawal_hand_reaching"));
            player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.4f, 1.2f);
        }
    }

    /**
     * Substring match on the material name, so whole families match, e.g. every PICKAXE and AXE
     * material and any name containing BOW; ender pearls and totems are matched exactly.
     */
    private boolean isProtectedTool(Material mat) {
        String name = mat.name();
        return name.contains("SWORD")    || name.contains("BOW")       ||
               name.contains("CROSSBOW") || name.contains("TRIDENT")   ||
               name.contains("PICKAXE")  || name.contains("AXE")       ||
               name.contains("SHOVEL")   || name.contains("HOE")       ||
               name.contains("SHIELD")   || name.contains("STEW")      ||
               name.contains("SOUP")     || name.contains("POTION")    ||
               name.contains("GOLDEN_APPLE")                           ||
               mat == Material.ENDER_PEARL                             ||
               mat == Material.TOTEM_OF_UNDYING;
    }

    /**
     * 5% per call. Rain takes precedence: with a storm and at least 8 rain smokes the player gets
     * 3 s of slowness and, half the time, 2 s of blindness. Otherwise at least 2 players within an
     * 8-block box plus at least 8 group smokes give slowness only.
     */
    private void triggerConditionedCues(Player player, PlayerData data) {
        if (random.nextDouble() > 0.05) return;

        boolean rainActive = player.getWorld().hasStorm();
        boolean groupActive = player.getNearbyEntities(8, 8, 8).stream()
                                   .filter(e -> e instanceof Player).count() >= 2;

        if (rainActive && data.getRainSmokes() >= 8) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0, true, false, false));
            if (random.nextBoolean()) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0, true, false, false));
            }
            player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.4f, 0.9f);
            player.sendMessage(plugin.getLanguageManager().get("withdrawal_cue_rain"));
        } else if (groupActive && data.getGroupSmokes() >= 8) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0, true, false, false));
            player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.4f, 0.9f);
            player.sendMessage(plugin.getLanguageManager().get("withdrawal_cue_group"));
        }
    }

    /**
     * Shares nextWaveTime with normal waves, so a crisis waits for any booked time and then books
     * the next one 10 to 39 s away, far shorter than regular wave gaps. Data is saved on both
     * paths because run continues straight after this call.
     */
    private void handleCrisis(Player player, PlayerData data, UUID uuid, int stage) {
        long waveNow = System.currentTimeMillis();
        Long nextWave = nextWaveTime.get(uuid);
        if (nextWave != null && waveNow < nextWave) {
            plugin.getPlayerDataManager().save(uuid);
            return;
        }

        applyCrisisWithdrawal(player, stage);
        player.sendMessage(plugin.getLanguageManager().get("withdrawal_crisis"));

        int crisisDelay = 10 + random.nextInt(30);
        nextWaveTime.put(uuid, waveNow + crisisDelay * 1000L);
        plugin.getPlayerDataManager().save(uuid);
    }

    /**
     * Applies effects, then books the next wave a random whole number of seconds within the
     * stage's inclusive range, e.g. stage 3 draws 30 to 120 via nextInt(91); other stages use 120
     * to 300. Stage 3 and above add a 40% lighter sound and an 8% delayed phantom sound.
     */
    private void executeWave(Player player, PlayerData data, UUID uuid, int stage, long waveNow) {
        applyWithdrawal(player, stage);

        int minDelay = switch (stage) {
            case 1 -> 90;
            case 2 -> 60;
            case 3 -> 30;
            case 4 -> 15;
            default -> 120;
        };
        int maxDelay = switch (stage) {
            case 1 -> 240;
            case 2 -> 180;
            case 3 -> 120;
            case 4 -> 90;
            default -> 300;
        };

        int delaySec = minDelay + random.nextInt(maxDelay - minDelay + 1);
        nextWaveTime.put(uuid, waveNow + delaySec * 1000L);
        sendCravingMessage(player, stage);

        if (stage >= 3 && random.nextDouble() < 0.4) {
            player.playSound(player.getLocation(), Sound.ITEM_FLINTANDSTEEL_USE, 0.4f, 1.0f);
        }

        if (stage >= 3 && random.nextDouble() < 0.08) {
            spawnFakeSound(player);
        }
    }

    private void applyWithdrawal(Player player, int stage) {
        int duration = switch (stage) {
            case 1 -> 200; case 2 -> 300; case 3 -> 400; case 4 -> 600; default -> 200;
        };

        switch (stage) {
            case 1 -> {
                if (random.nextDouble() < 0.3) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 0, true, false, false));
                }
            }
            case 2 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 0, true, false, false));
                if (random.nextDouble() < 0.4) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, duration, 0, true, false, false));
                }
            }
            case 3 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 0, true, false, false));
                player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, duration, 0, true, false, false));
                player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, duration, 0, true, false, false));
                if (random.nextDouble() < 0.25) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 0, true, false, false));
                }
            }
            case 4 -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 1, true, false, false));
                player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, duration, 1, true, false, false));
                player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, duration, 1, true, false, false));
                player.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, duration, 0, true, false, false));
                if (random.nextDouble() < 0.4) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 140, 0, true, false, false));
                }
                if (random.nextDouble() < 0.15) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0, true, false, false));
                }
            }
        }
    }

    /**
     * Amplifier is stage minus one capped at 2: stage 2 gives level II, stages 3 and 4 level III,
     * for 20 s. Darkness pulses follow at 1, 3 and 5 s and a second heartbeat at 1 s; each delayed
     * step is skipped if the player went offline or a patch became active meanwhile.
     */
    private void applyCrisisWithdrawal(Player player, int stage) {
        int duration = 400;
        int amp = Math.min(2, stage - 1);

        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, amp, true, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, duration, amp, true, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, duration, amp, true, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 160, 0, true, false, false));

        for (int i = 0; i < 3; i++) {
            final int idx = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline() || plugin.getPlayerDataManager().getData(player.getUniqueId()).isPatchActive()) return;
                player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 30, 0, true, false, false));
            }, 20L + idx * 40L);
        }

        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.7f, 0.9f);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || plugin.getPlayerDataManager().getData(player.getUniqueId()).isPatchActive()) return;
            player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.5f, 1.0f);
        }, 20L);

        applyRedScreen(player);
    }

    /**
     * Tints the screen red by giving the player a private border centred on them whose warning
     * distance exceeds its radius, then restores the world's border after 60 ticks (3 s).
     */
    private void applyRedScreen(Player player) {
        WorldBorder border = Bukkit.createWorldBorder();
        border.setCenter(player.getLocation());
        border.setSize(10_000);
        border.setWarningDistance(10_000);
        player.setWorldBorder(border);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) player.setWorldBorder(null);
        }, 60L);
    }

    /**
     * Removes these types whatever their source, including effects from potions the player drank.
     */
    private void removeAllWithdrawalEffects(Player player) {
        PotionEffectType[] effects = {
            PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS,
            PotionEffectType.MINING_FATIGUE, PotionEffectType.NAUSEA,
            PotionEffectType.HUNGER, PotionEffectType.DARKNESS
        };
        for (PotionEffectType effect : effects) {
            if (player.hasPotionEffect(effect)) player.removePotionEffect(effect);
        }
    }

    private void sendCravingMessage(Player player, int stage) {
        String[] keys = switch (stage) {
            case 1 -> CRAVING_LIGHT_KEYS;
            case 2 -> CRAVING_MEDIUM_KEYS;
            case 3 -> CRAVING_HEAVY_KEYS;
            case 4 -> CRAVING_SEVERE_KEYS;
            default -> CRAVING_LIGHT_KEYS;
        };
        String key = keys[random.nextInt(keys.length)];
        player.sendMessage(plugin.getLanguageManager().get(key));
    }

    /**
     * Plays one random sound to this player only, after 0 to 99 ticks, from a point 3 to 8 blocks
     * away horizontally in a random direction and up to 1 block above or below, at volume 0.15 to
     * 0.35 and pitch 0.8 to 1.2.
     */
    private void spawnFakeSound(Player player) {
        int delay = random.nextInt(100);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            Sound fakeSound = switch (random.nextInt(4)) {
                case 0 -> Sound.ITEM_FLINTANDSTEEL_USE;
                case 1 -> Sound.BLOCK_FIRE_EXTINGUISH;
                case 2 -> Sound.ENTITY_ITEM_PICKUP;
                default -> Sound.BLOCK_GRASS_PLACE;
            };
            double angle = random.nextDouble() * Math.PI * 2;
            double dist  = 3 + random.nextDouble() * 5;
            Location soundLoc = player.getLocation().clone().add(
                Math.cos(angle) * dist,
                random.nextDouble() * 2 - 1,
                Math.sin(angle) * dist
            );
            player.playSound(soundLoc, fakeSound, 0.15f + random.nextFloat() * 0.2f, 0.8f + random.nextFloat() * 0.4f);
        }, delay);
    }

    /**
     * Drops the player's entry from every map. Pending delayed tasks are not cancelled, but each
     * one checks isOnline itself.
     */
    public void cleanup(UUID uuid) {
        nextWaveTime.remove(uuid);
        lastYaws.remove(uuid);
        lastPitches.remove(uuid);
        lastMoveTimes.remove(uuid);
        afkPlayers.remove(uuid);
        lastDamageTimes.remove(uuid);
        lastBoxChecks.remove(uuid);
    }
}

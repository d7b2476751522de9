/*
 * Drives a placed hookah from right-clicks on its Interaction entity: placing a hookah item
 * registers a HookahStation, and each click then adds water, loads tobacco plus an off-hand
 * flavor, starts a puff or shows status, in that order of checks. A puff runs on scheduler tasks:
 * a tagged invisible bat is leashed to the player, and after INHALE_TICKS the bat is removed and
 * finishInhale consumes a charge. It then applies potion effects and updates tolerance and
 * addiction. Per-player state (inhaling, activeAnchors, puffCounters) lives only in memory and is
 * cleared by cleanup; station changes are saved after each water, load or puff step.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.api.BrarevikTobaccoEvent;
import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.PlayerData;
import com.brarevik.data.SmokableType;
import com.brarevik.data.SmokeEffect;
import com.brarevik.mechanic.PassiveSmokingManager;
import com.brarevik.station.HookahStation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityUnleashEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Handles the full Hookah (Water Pipe) lifecycle:
 *
 *  1. Place Hookah block → station activated
 *  2. Right-click hookah Interaction → status / add water / load blend
 *  3. Hold water bucket + right-click → add water (bucket is emptied outside creative)
 *  4. Hold cut/blended cut tobacco + flavor in offhand + right-click → load
 *  5. Once ready, right-click → player is leashed to an invisible anchor
 *  6. After 2s: smoke particles → potion effects applied to the player → charge consumed
 *  7. Anchor is removed afterwards
 *
 * Hookah items are not ingested — they are placed blocks.
 */
public class HookahListener implements Listener {

    private final Brarevik plugin;
    /**
     * Last accepted click time per hookah location, used by tryLock to drop clicks that arrive too
     * close together.
     */
    private final Map<Location, Long> interactLock = new HashMap<>();
    /**
     * Players whose inhale animation is running; blocks a second puff until the delayed task or
     * cleanup removes them.
     */
    private final Set<UUID> inhaling = new HashSet<>();
    /**
     * The anchor bat spawned for each inhaling player, so cleanup can remove it if the delayed
     * task never runs.
     */
    private final Map<UUID, Bat> activeAnchors = new HashMap<>();

    /** Number of puffs that count as one full smoke */
    private static final int PUFFS_PER_SMOKE = 5;
    /**
     * Puffs since the last full-smoke update, per player; reset to absent once PUFFS_PER_SMOKE is
     * reached.
     */
    private final Map<UUID, Integer> puffCounters = new HashMap<>();

    private static final long LOCK_MS = 300;

    /** Radius for passive smoke exposure */
    private static final double PASSIVE_RADIUS = 5.0;

    /** Ticks the player is leashed during the hookah animation */
    private static final int INHALE_TICKS = 40; // 2 seconds

    public HookahListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Debounce per location: with LOCK_MS 300, a click at t=1000 is stored, one at t=1200 is
     * rejected without updating the stored time, and one at t=1300 is accepted.
     */
    private boolean tryLock(Location loc) {
        long now = System.currentTimeMillis();
        Long last = interactLock.get(loc);
        if (last != null && now - last < LOCK_MS) return false;
        interactLock.put(loc, now);
        return true;
    }

    // ── Place ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlace(BlockPlaceEvent event) {
        // Respects cancellation by earlier handlers, so a denied placement creates no station.
        if (event.isCancelled()) return;
        ItemStack item = event.getItemInHand();
        if (!plugin.getItemManager().isHookah(item)) return;

        Block block = event.getBlock();
        // The station is keyed by the placed block's location, which the Interaction lookups below
        // resolve back to.
        HookahStation station = new HookahStation(block.getLocation());
        plugin.getStationManager().addHookahStation(station);

        event.getPlayer().sendMessage(plugin.getLanguageManager().get("hookah_placed"));
    }

    // ── Use Hookah Interaction Entity ──────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onHookahInteractEntity(PlayerInteractEntityEvent event) {
        // Bukkit fires this event once per hand; handling only the main hand keeps one click from
        // acting twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Entity entity = event.getRightClicked();
        if (!(entity instanceof Interaction)) return;

        // Only Interaction entities registered to a hookah resolve to a location; any other
        // Interaction is left alone.
        Location hookahLoc = plugin.getStationManager().getInteractionLocation(entity.getUniqueId());
        if (hookahLoc == null) return;

        HookahStation station = plugin.getStationManager().getHookahStation(hookahLoc);
        if (station == null) return;

        // Cancelled before the lock check, so even a debounced click does not fall through to
        // other handling.
        event.setCancelled(true);
        if (!tryLock(hookahLoc)) return;

        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();

        // ── Add water via bucket ──
        if (mainHand.getType() == Material.WATER_BUCKET && !station.hasWater()) {
            // Only taken when the station is dry; a water bucket on a watered hookah falls through
            // to the later branches.
            station.addWater();
            if (player.getGameMode() != GameMode.CREATIVE) {
                player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
            }
            player.playSound(player.getLocation(), Sound.ITEM_BUCKET_EMPTY, 0.7f, 1.0f);
            player.sendMessage(plugin.getLanguageManager().get("hookah_water_added"));
            plugin.getDatabaseManager().saveHookahStation(station);
            return;
        }

        // ── Load cut tobacco / blended cut tobacco + flavor in off-hand ──
        if (plugin.getItemManager().isCutTobacco(mainHand)
                || plugin.getItemManager().isBlendedCutTobacco(mainHand)) {
            if (!station.hasWater()) {
                player.sendMessage(plugin.getLanguageManager().get("hookah_need_water"));
                return;
            }
            ItemStack offHand = player.getInventory().getItemInOffHand();
            // A flavor item is required in the off hand even when loading a blend, and both hands
            // lose one item outside creative.
            if (!plugin.getItemManager().isFlavorItem(offHand)) {
                player.sendMessage(plugin.getLanguageManager().get("hookah_need_flavor_offhand"));
                return;
            }
            CigaretteType flavorType = plugin.getItemManager().getFlavorType(offHand);
            if (flavorType == null) return;

            BlendData blend = plugin.getItemManager().getBlendData(mainHand);
            // Blend data on the main-hand item takes precedence; the off-hand flavor type is used
            // only for plain cut tobacco.
            if (blend != null) {
                station.fillBlend(blend);
            } else {
                station.fill(flavorType);
            }

            if (player.getGameMode() != GameMode.CREATIVE) {
                mainHand.setAmount(mainHand.getAmount() - 1);
                offHand.setAmount(offHand.getAmount() - 1);
            }
            player.playSound(player.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.7f, 1.2f);
            player.sendMessage(plugin.getLanguageManager().get("hookah_loaded",
                    Placeholder.unparsed("charges", String.valueOf(station.getChargesLeft()))));
            plugin.getDatabaseManager().saveHookahStation(station);
            return;
        }

        // ── Smoke (right-click when ready) ──
        if (station.isReady()) {
            // Both the station's own per-player check and the inhaling set must pass before an
            // inhale starts.
            if (!station.canPuff(player.getUniqueId())) return;
            if (inhaling.contains(player.getUniqueId())) return; // Already in the animation

            startInhale(player, station);
            return;
        }

        // ── Status hint ──
        showStatus(player, station);
    }

    /**
     * Validates the player, tags them as inhaling, leashes an anchor bat, then schedules a bubble
     * effect at 5 ticks and the real puff at INHALE_TICKS.
     */
    private void startInhale(Player player, HookahStation station) {
        UUID uuid = player.getUniqueId();

        // Cannot smoke hookah AND cigarette simultaneously
        if (plugin.getSmokingListener().isSmoking(uuid)) {
            player.sendMessage(plugin.getLanguageManager().get("hookah_finish_cigarette"));
            return;
        }

        Location hookahLoc = station.getLocation();
        // Worlds are compared first because Location.distance throws for locations in different
        // worlds; the distance is measured to the block centre with a 4-block limit.
        if (!Objects.equals(player.getWorld(), hookahLoc.getWorld())
                || player.getLocation().distance(hookahLoc.clone().add(0.5, 0.5, 0.5)) > 4.0) {
            player.sendMessage(plugin.getLanguageManager().get("hookah_too_far"));
            return;
        }

        // Lock immediate re-inhale
        inhaling.add(uuid);

        // Spawn invisible anchor
        Location anchorLoc = hookahLoc.clone().add(0.5, 0.8, 0.5);
        // The bat carries a persistent-data tag so onLeashDrop and onUnleash can recognise it;
        // non-persistent means it is not saved with the chunk.
        Bat anchor = hookahLoc.getWorld().spawn(anchorLoc, Bat.class, b -> {
            b.setInvisible(true);
            b.setInvulnerable(true);
            b.setAI(false);
            b.setSilent(true);
            b.setAwake(true);
            b.setPersistent(false);
            b.getPersistentDataContainer().set(
                    new NamespacedKey(plugin, "hookah_anchor"), PersistentDataType.BYTE, (byte) 1);
        });
        activeAnchors.put(uuid, anchor);
        // The lead attaches the bat to the player, holding them near the hookah for the animation.
        anchor.setLeashHolder(player);

        // Quick bubble sound on leash attach
        player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.1f, 2.0f);

        // Mid-inhale water bubbling
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.playSound(hookahLoc, Sound.ENTITY_FISHING_BOBBER_SPLASH, 0.3f, 1.8f);
            hookahLoc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                    anchorLoc, 3, 0.1, 0.1, 0.1, 0.01);
        }, 5L);

        // Schedule the smoke effect
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Teardown runs first and unconditionally so the bat and the inhaling flag never
            // outlive the animation; leash errors are ignored so removal still happens.
            try { anchor.setLeashHolder(null); } catch (Exception e) {}
            anchor.remove();
            activeAnchors.remove(uuid);
            inhaling.remove(uuid);

            // Cleanup above runs even for players who went offline. Only online players get the
            // puff, so an offline player consumes no charge; nor does anyone once another puff
            // took the last charge or the hookah was removed during the inhale.
            if (!player.isOnline() || !station.isReady()
                    || plugin.getStationManager().getHookahStation(hookahLoc) != station) return;

            finishInhale(player, station);
        }, INHALE_TICKS);
    }

    @EventHandler
    public void onLeashDrop(EntityDropItemEvent event) {
        // Suppresses item drops from tagged anchors so breaking the lead does not hand out a lead
        // item.
        if (event.getEntity().getPersistentDataContainer().has(
                new NamespacedKey(plugin, "hookah_anchor"), PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    @EventHandler 
    public void onUnleash(EntityUnleashEvent event) {
        if (event.getEntity().getPersistentDataContainer().has(
                new NamespacedKey(plugin, "hookah_anchor"), PersistentDataType.BYTE)) {
            // When an anchor is unleashed by any cause, no lead drops and the bat itself is
            // removed immediately.
            event.setDropLeash(false);
            event.getEntity().remove();
        }
    }

    /**
     * Performs one completed puff: consumes a charge, plays visuals, applies effects, updates
     * addiction, saves the station and fires the API event.
     */
    private void finishInhale(Player player, HookahStation station) {
        UUID uuid = player.getUniqueId();
        // Flavor and blend are read before the charge is consumed and are used for every later
        // step of this puff.
        CigaretteType smokedType = resolveFlavorType(station);
        BlendData smokedBlend = station.getBlendData();

        // Record puff + consume charge
        station.recordPuff(uuid);
        station.puff();

        // Smoke recording & achievement checks
        plugin.getAnalyticsManager().recordSmoke("hookah", smokedType);
        // Counts players near the smoker (the smoker is not included by getNearbyEntities); three
        // or more grant HOOKAH_PARTY.
        long nearbyPlayers = player.getNearbyEntities(5, 5, 5).stream()
                .filter(e -> e instanceof Player).count();
        if (nearbyPlayers >= 3) {
            plugin.getAchievementManager().grant(player, BrarevikAchievement.HOOKAH_PARTY);
        }

        // Billowing 3D smoke
        Vector dir = player.getEyeLocation().getDirection().normalize();
        // Eight bursts at ticks 0, 3, ... 21 along the initial look direction, from 0.3 to 1.7
        // blocks out and rising 0.05 per step; counts fall 5, 5, 4, 4, 3, 3, 2, 2 through integer
        // division while spread grows.
        for (int i = 0; i < 8; i++) {
            final int ti = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                // The origin follows the player's current eyes, but dir stays fixed to where they
                // looked when the puff finished.
                Location pLoc = player.getEyeLocation().clone()
                        .add(dir.clone().multiply(0.3 + ti * 0.2));
                pLoc.add(0, ti * 0.05, 0);
                player.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                        pLoc, 5 - ti / 2, 0.06 + ti * 0.02, 0.04 + ti * 0.015,
                        0.06 + ti * 0.02, 0.005);
            }, ti * 3L);
        }

        // Hookah chimney smoke
        Location loc = station.getLocation();
        loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                loc.getX() + 0.5, loc.getY() + 1.5, loc.getZ() + 0.5,
                10, 0.15, 0.3, 0.15, 0.01);
        player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.2f, 1.0f);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.15f, 0.8f);
        }, 8L);

        // Apply effects with multiplier + tolerance + predisposition
        double hookahMult = SmokableType.HOOKAH.getEffectMultiplier();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        // Predisposition is generated lazily on first use, before applyTypeEffects reads it.
        if (!data.isPredispositionGenerated()) {
            plugin.getPlayerDataManager().generatePredisposition(data);
        }
        // A blend applies both of its types at half strength each; a single flavor gets the full
        // hookah multiplier.
        if (smokedBlend != null) {
            applyTypeEffects(player, data, smokedBlend.getPrimary(), hookahMult * 0.5);
            applyTypeEffects(player, data, smokedBlend.getSecondary(), hookahMult * 0.5);
        } else {
            applyTypeEffects(player, data, smokedType, hookahMult);
        }

        // Tolerance and addiction
        updateAddiction(player, smokedType);

        // Action bar feedback
        player.sendActionBar(plugin.getLanguageManager().get("hookah_charges_bar",
                Placeholder.unparsed("charges", String.valueOf(station.getChargesLeft()))));

        // Notify nearby players about passive smoke
        plugin.getPassiveSmokingManager().notifyNearby(
                player, PassiveSmokingManager.SmokeSource.HOOKAH, PASSIVE_RADIUS);

        // Save to DB
        plugin.getDatabaseManager().saveHookahStation(station);

        // Fire BrarevikTobaccoEvent
        plugin.getServer().getPluginManager().callEvent(
                new BrarevikTobaccoEvent(
                        BrarevikTobaccoEvent.Action.HOOKAH_PUFF,
                        player, station.getLocation(), null));
    }

    // ── Addiction update ───────────────────────────────────────────────────

    /**
     * Builds tolerance and addiction from hookah use.
     * Tolerance grows per puff; addiction updates once every PUFFS_PER_SMOKE puffs.
     */
    private void updateAddiction(Player player, CigaretteType type) {
        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getPlayerDataManager().getData(uuid);

        double hookahMult = SmokableType.HOOKAH.getEffectMultiplier();

        // Withdrawal state before this puff, then reset grace-period / pre-warning tracking
        boolean wasInWithdrawal = !plugin.getWithdrawalTask().isInGracePeriod(data)
                && data.getAddictionStage() > 0;
        // Each puff adds one fifth of a smoke's tolerance, so five puffs equal one configured
        // smoke scaled by the hookah multiplier.
        data.addTolerance(type, plugin.getConfigManager().getTolerancePerSmoke()
                * SmokableType.HOOKAH.getEffectMultiplier() / PUFFS_PER_SMOKE);
        data.setLastSmokeTime(System.currentTimeMillis());
        data.setPreWarningSent(false);
        data.resetOnlineSoberSeconds();
        data.resetLungRecoveryProgress();
        data.addMastery(0.0005);

        // Addiction only updates on a full-smoke equivalent (every 5 puffs)
        int puffs = puffCounters.merge(uuid, 1, Integer::sum);
        if (puffs >= PUFFS_PER_SMOKE) {
            puffCounters.remove(uuid);
            data.incrementTotalSmoked();
            data.incrementSmoked(type);
            data.damageLungRecovery();

            // The full-smoke update always uses STANDARD quality, since hookah loads carry no
            // quality.
            plugin.getAddictionCalculator().onSmoked(data, type,
                    CigaretteQuality.STANDARD, wasInWithdrawal, hookahMult);
            plugin.getLungDamageManager().updateLungHealth(player, data);
            plugin.getAchievementManager().checkSmokingAchievements(player, data);
            plugin.getAchievementManager().checkAddictionAchievements(player, data);
        }

        // Saved on every puff, because tolerance, timers and mastery change even when the
        // full-smoke block is skipped.
        plugin.getPlayerDataManager().save(uuid);
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    /** Returns the primary flavor type, defaulting to HERBAL. */
    private CigaretteType resolveFlavorType(HookahStation station) {
        if (station.getBlendData() != null) {
            return station.getBlendData().getPrimary();
        }
        if (station.getFlavorType() != null) {
            return station.getFlavorType();
        }
        // Fallback when the station holds neither a blend nor a flavor type.
        return CigaretteType.HERBAL;
    }

    /**
     * Applies potion effects for a flavor type,
     * modified by predisposition, type multiplier, and tolerance.
     */
    private void applyTypeEffects(Player player, PlayerData data,
                                  CigaretteType type, double mult) {
        int pred = data.getPredisposition(type);
        double tol = data.getTolerance(type);
        // Tolerance cuts effect strength by up to 70%: tol 0.5 gives 0.65; above about 1.43 the
        // factor turns negative and the 60-tick floor takes over.
        double tolMult = 1.0 - (tol * 0.7);

        // A predisposition of -2 or lower replaces every configured effect with 5 seconds of
        // nausea and a message.
        if (pred <= -2) {
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.NAUSEA, 100, 0, true, false, false));
            player.sendMessage(plugin.getLanguageManager().get("hookah_bad_choice"));
            return;
        }

        // Predisposition -1 keeps only 30% strength. Example: mult 0.5, tol 0.5, pred 0 and a 30 s
        // base give 30*20*0.5*0.65 = 195 ticks.
        double finalMult = mult * tolMult * (pred >= 0 ? 1.0 : 0.3);
        boolean isFav = pred >= 2;

        for (SmokeEffect effect : plugin.getConfigManager().getSmokeEffects(type)) {
            int amp = effect.getAmplifier();
            int duration;

            // Side effects keep their base duration and never get the favorite bonus; main effects
            // are scaled, floored at 60 ticks, and boosted when predisposition is 2 or more.
            if (effect.isSideEffect()) {
                duration = effect.getBaseDuration() * 20;
            } else {
                duration = Math.max(60, (int) (effect.getBaseDuration() * 20 * finalMult));
                if (isFav) {
                    amp += effect.getFavoriteBonusAmplifier();
                }
            }

            // Effects are ambient with no particles; only main effects show an icon.
            player.addPotionEffect(new PotionEffect(
                    effect.getEffectType(), duration, amp, true, false, !effect.isSideEffect()));
        }
    }

    private void showStatus(Player player, HookahStation station) {
        player.sendMessage(plugin.getLanguageManager().get("hookah_status_header"));
        player.sendMessage(plugin.getLanguageManager().get("hookah_status_water",
                Placeholder.unparsed("status", station.hasWater() ? "✔" : "✘")));

        String flavor = plugin.getLanguageManager().getRaw("hookah_status_flavor_none");
        if (station.isBlend()) {
            BlendData blend = station.getBlendData();
            // Rounded primary percentage with the rest assigned to the secondary: a ratio of 0.666
            // shows 67% / 33%.
            int pct = (int) Math.round(blend.getPrimaryRatio() * 100);
            flavor = pct + "% " + plugin.getItemManager().formatTypeName(blend.getPrimary())
                    + " / " + (100 - pct) + "% "
                    + plugin.getItemManager().formatTypeName(blend.getSecondary());
        } else if (station.getFlavorType() != null) {
            flavor = plugin.getItemManager().formatTypeName(station.getFlavorType());
        }
        player.sendMessage(plugin.getLanguageManager().get("hookah_status_flavor",
                Placeholder.unparsed("flavor", flavor)));
        player.sendMessage(plugin.getLanguageManager().get("hookah_status_charges",
                Placeholder.unparsed("charges", String.valueOf(station.getChargesLeft()))));

        // At most one hint: water first, then reload once charges reach zero; a ready hookah gets
        // none.
        if (!station.hasWater()) {
            player.sendMessage(plugin.getLanguageManager().get("hookah_hint_add_water"));
        } else if (station.getChargesLeft() <= 0) {
            player.sendMessage(plugin.getLanguageManager().get("hookah_hint_load"));
        }
    }

    /**
     * Per-player teardown, safe to call when nothing is active; it also discards the partial puff
     * count toward the next full smoke.
     */
    public void cleanup(UUID uuid) {
        inhaling.remove(uuid);
        puffCounters.remove(uuid);
        Bat anchor = activeAnchors.remove(uuid);
        if (anchor != null) {
            try { anchor.setLeashHolder(null); } catch (Exception e) {}
            anchor.remove();
        }
    }

    public void cleanupAll() {
        // Iterates over a copy because cleanup removes entries from activeAnchors; only players
        // with a live anchor are visited.
        for (UUID uuid : new HashSet<>(activeAnchors.keySet())) {
            cleanup(uuid);
        }
    }
}

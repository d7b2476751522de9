/*
 * Turns right-clicks with cigarette and cigar items into timed smoking, and applies the effects
 * and player-data changes that follow. A cigarette opens a per-player SmokingSession in
 * activeSessions. Each puff runs a short tick animation that lowers the puff count and rebuilds
 * the held item, and the last puff applies effects and updates statistics. A cigar instead runs
 * one lighting countdown, guarded by an identity token in cigarActions and the lightingCigar set,
 * and is then consumed at once with stronger effects. Sessions stay valid only while the held slot
 * still equals a stored clone of the expected item and the inactivity timeout has not passed.
 * Dropping, swapping, changing slots, inventory clicks or drags, quitting and dying all end them,
 * and the shared cooldowns map spaces out lighting and puffs alike.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.BrarevikColors;
import com.brarevik.config.LanguageManager;
import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.SmokableType;
import com.brarevik.data.SmokeEffect;
import com.brarevik.data.TobaccoType;
import com.brarevik.mechanic.PassiveSmokingManager;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class SmokingListener implements Listener {

    private final Brarevik plugin;
    /**
     * Last lighting or puff time per player, in epoch milliseconds, compared against
     * puffCooldown() by every lighting and puff path.
     */
    private final java.util.Map<UUID, Long> cooldowns = new java.util.HashMap<>();
    /**
     * At most one repeating trail task per player; startSmokeTrail cancels any previous task
     * before storing the new one, and the task removes itself when its budget runs out.
     */
    private final java.util.Map<UUID, BukkitTask> smokeTrailTasks = new java.util.HashMap<>();
    /**
     * Players inside a cigar lighting countdown; while present, onSmoke and onLightFromPlayer
     * ignore further clicks and isInAnimation reports true.
     */
    private final java.util.Set<UUID> lightingCigar = new java.util.HashSet<>();
    /**
     * Holds one identity token per lighting attempt. The lighting task compares it by reference
     * each tick, so replacing or removing the entry stops the older task on its next run.
     */
    private final java.util.Map<UUID, Object> cigarActions = new java.util.HashMap<>();
    /**
     * One cigarette session per player. Runnables compare the stored session by reference, so
     * removing or replacing the entry makes a running puff animation stop on its next tick.
     */
    private final java.util.Map<UUID, SmokingSession> activeSessions = new java.util.HashMap<>();

    /**
     * Used when the configured cooldown is zero or negative.
     */
    private static final long PUFF_COOLDOWN_FALLBACK = 2500L;
    /**
     * Reads the configured cooldown on every call, so config reloads apply at once; for example, a
     * configured 0 or -100 yields 2500 ms.
     */
    private long puffCooldown() {
        long cd = plugin.getConfigManager().getPuffCooldownMs();
        return cd > 0 ? cd : PUFF_COOLDOWN_FALLBACK;
    }

    private LanguageManager lang() { return plugin.getLanguageManager(); }

    /**
     * Mutable state of one cigarette being smoked. puffsLeft, inAnimation, lastActivity and
     * expectedItem change while smoking, and expectedItem is compared with equals against the slot
     * contents, so every rewrite of the held item must refresh it or the session becomes invalid.
     */
    private static class SmokingSession {
        final CigaretteType type;
        final CigaretteQuality quality;
        int puffsLeft;
        final int puffsMax;
        final int heldSlot;
        final String specialType;
        final com.brarevik.data.FlavorHarmony harmony;
        boolean inAnimation;
        long lastActivity;
        BlendData blend;
        org.bukkit.inventory.ItemStack expectedItem;
        TobaccoType sourceTobacco;

        /**
         * A null harmony becomes NEUTRAL so later effect maths can call getEffectMultiplier
         * without a null check, and lastActivity starts now so the inactivity timeout counts from
         * lighting.
         */
        SmokingSession(CigaretteType type, CigaretteQuality quality,
                       int puffsLeft, int puffsMax, int heldSlot, String specialType,
                       com.brarevik.data.FlavorHarmony harmony) {
            this.type = type;
            this.quality = quality;
            this.puffsLeft = puffsLeft;
            this.puffsMax = puffsMax;
            this.heldSlot = heldSlot;
            this.specialType = specialType;
            this.harmony = harmony != null ? harmony : com.brarevik.data.FlavorHarmony.NEUTRAL;
            this.inAnimation = false;
            this.lastActivity = System.currentTimeMillis();
        }
    }

    public SmokingListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks the session lazily: a session whose player is offline, whose slot item no longer
     * matches, or whose timeout has passed is removed here and reported as false.
     */
    public boolean isSmoking(UUID uuid) {
        SmokingSession session = activeSessions.get(uuid);
        if (session == null) return false;

        Player player = plugin.getServer().getPlayer(uuid);
        if (player != null && isSessionValid(player, session)) {
            return true;
        }

        dropSession(uuid);
        return false;
    }

    /**
     * Does not validate the session; it only reports a running puff animation or a cigar lighting
     * countdown.
     */
    public boolean isInAnimation(UUID uuid) {
        SmokingSession s = activeSessions.get(uuid);
        return (s != null && s.inAnimation) || lightingCigar.contains(uuid);
    }

    /**
     * Counts as wet when the player is in water, when the eye block's material name contains
     * WATER, or when the world has a storm and the highest block at the player's column is at most
     * one above the player's block Y. For example, standing at Y 64 with the highest block at 65
     * counts as exposed, while a roof at 70 shields the player.
     */
    private boolean isWet(Player player) {
        org.bukkit.Location loc = player.getLocation();
        if (player.isInWater() || player.getEyeLocation().getBlock().getType().name().contains("WATER")) return true;
        if (loc.getWorld().hasStorm() && loc.getWorld().getHighestBlockYAt(loc) <= loc.getBlockY() + 1) return true;
        return false;
    }

    /**
     * Materials that count as a flame, whether held in the off hand or clicked as a block.
     */
    private boolean isHotMaterial(org.bukkit.Material mat) {
        return switch (mat) {
            case LAVA_BUCKET, LAVA, MAGMA_BLOCK, FIRE, SOUL_FIRE,
                 TORCH, WALL_TORCH, SOUL_TORCH, SOUL_WALL_TORCH,
                 LANTERN, SOUL_LANTERN, BLAZE_ROD -> true;
            default -> false;
        };
    }

    /**
     * Lightable campfires, furnaces, smokers and candles count only while lit. Any other block,
     * including other Lightable ones, falls through to the material list. A null block, as with a
     * click in the air, is never hot.
     */
    private boolean isHotBlock(org.bukkit.block.Block block) {
        if (block == null) return false;
        if (block.getBlockData() instanceof org.bukkit.block.data.Lightable lightable) {
            org.bukkit.Material type = block.getType();
            String name = type.name();

            if (type == org.bukkit.Material.CAMPFIRE || type == org.bukkit.Material.SOUL_CAMPFIRE ||
                type == org.bukkit.Material.FURNACE || type == org.bukkit.Material.BLAST_FURNACE ||
                type == org.bukkit.Material.SMOKER || name.endsWith("_CANDLE") ||
                name.endsWith("_CANDLE_CAKE") || type == org.bukkit.Material.CANDLE ||
                type == org.bukkit.Material.CANDLE_CAKE) {
                return lightable.isLit();
            }
        }
        return isHotMaterial(block.getType());
    }

    /**
     * Checked in this order: off-hand flint and steel or fire charge, then any other hot off-hand
     * item such as a torch, then the clicked block. Outside creative mode the first two are used
     * up: flint and steel loses one durability and breaks with a sound once damage reaches its
     * maximum, and a fire charge stack shrinks by one. Held hot items and blocks are never
     * consumed.
     */
    private boolean hasFireSource(Player player, org.bukkit.block.Block clickedBlock) {
        org.bukkit.inventory.ItemStack offhand = player.getInventory().getItemInOffHand();
        org.bukkit.Material offMat = offhand.getType();
        if (offMat == org.bukkit.Material.FLINT_AND_STEEL || offMat == org.bukkit.Material.FIRE_CHARGE) {
            if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                if (offMat == org.bukkit.Material.FLINT_AND_STEEL) {
                    org.bukkit.inventory.meta.Damageable meta = (org.bukkit.inventory.meta.Damageable) offhand.getItemMeta();
                    meta.setDamage(meta.getDamage() + 1);
                    offhand.setItemMeta(meta);
                    if (meta.getDamage() >= offMat.getMaxDurability()) {
                        player.getInventory().setItemInOffHand(null);
                        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                    }
                } else {
                    offhand.setAmount(offhand.getAmount() - 1);
                }
            }
            return true;
        }

        if (isHotMaterial(offMat)) return true;

        if (isHotBlock(clickedBlock)) return true;

        return false;
    }

    /**
     * Any drop, even of an unrelated item, ends the session and any cigar lighting; the drop
     * itself is not cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDropWhileSmoking(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        cancelCigarAction(player.getUniqueId());
        SmokingSession session = activeSessions.get(player.getUniqueId());
        if (session != null) {
            dropSession(player.getUniqueId());
        }
    }

    /**
     * Swapping hands moves the smokable out of the tracked slot, so the session and any lighting
     * attempt end here.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSwapWhileSmoking(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        cancelCigarAction(player.getUniqueId());
        SmokingSession session = activeSessions.get(player.getUniqueId());
        if (session != null) {
            dropSession(player.getUniqueId());
        }
    }

    /**
     * Changing the held slot breaks the heldSlot assumption used by sessions and the lighting
     * task, so both are ended.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSlotChangeWhileSmoking(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        cancelCigarAction(player.getUniqueId());
        SmokingSession session = activeSessions.get(player.getUniqueId());
        if (session != null) {
            dropSession(player.getUniqueId());
        }
    }

    /**
     * Removing the token makes a running lighting task fail its reference check and stop on its
     * next tick.
     */
    private void cancelCigarAction(UUID uuid) {
        cigarActions.remove(uuid);
        lightingCigar.remove(uuid);
    }

    /**
     * MONITOR with ignoreCancelled means only clicks that actually go through end the session,
     * whichever slot they touch.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryMoveWhileSmoking(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            dropSession(player.getUniqueId());
            cancelCigarAction(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDragWhileSmoking(org.bukkit.event.inventory.InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            dropSession(player.getUniqueId());
            cancelCigarAction(player.getUniqueId());
        }
    }

    /**
     * Also cancels the smoke trail task, which a slot change or drop leaves running.
     */
    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        handleDisconnect(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerDeathWhileSmoking(org.bukkit.event.entity.PlayerDeathEvent event) {
        handleDisconnect(event.getEntity().getUniqueId());
    }

    /**
     * Main entry point. A live session turns the click into a puff, and otherwise a smokable in
     * the main hand is lit, either as a cigarette session or as a cigar countdown.
     */
    @EventHandler
    public void onSmoke(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        org.bukkit.inventory.ItemStack mainItem = player.getInventory().getItemInMainHand();

        // Cancels the off-hand half of the click whenever a smokable is in the main hand, so the
        // off-hand lighter or item is not also used by normal interaction.
        if ((plugin.getItemManager().isCigarette(mainItem) || plugin.getItemManager().isCigar(mainItem)) && event.getHand() == org.bukkit.inventory.EquipmentSlot.OFF_HAND) {
            event.setCancelled(true);
            return;
        }

        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_AIR
                && event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;

        UUID uuid = player.getUniqueId();

        org.bukkit.inventory.ItemStack item = mainItem;

        // Clicks during a cigar countdown are swallowed so they neither start anything nor reach
        // normal interaction.
        if (lightingCigar.contains(uuid)) {
            event.setCancelled(true);
            return;
        }

        SmokingSession session = activeSessions.get(uuid);

        // A stale session is dropped and the click then falls through to the lighting path, as if
        // nothing were being smoked.
        if (session != null) {
            if (!isSessionValid(player, session)) {
                dropSession(uuid);
                session = null;
            }
        }

        if (session != null) {
            event.setCancelled(true);
            // Clicks during a puff animation are consumed without effect; inAnimation clears when
            // the animation finishes.
            if (session.inAnimation) return;

            // Water or rain during a session flags the item as extinguished and ends the session,
            // so the next click has to relight it with a fire source.
            if (isWet(player)) {
                plugin.getItemManager().setExtinguished(item, true);
                player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 0.5f, 1.2f);
                player.sendActionBar(lang().get("smoke_extinguished_water"));
                dropSession(uuid);
                return;
            }

            // With a 2500 ms cooldown and the last puff 1000 ms ago, the click is refused and the
            // feedback shows 1500 ms left.
            long now = System.currentTimeMillis();
            Long last = cooldowns.get(uuid);
            if (last != null && (now - last) < puffCooldown()) {
                sendPuffCooldownFeedback(player, item, (puffCooldown() - (now - last)));
                return;
            }
            // The timestamp is taken at the start of the puff, so the cooldown overlaps the
            // animation instead of following it.
            cooldowns.put(uuid, now);
            performPuff(player, session);
            return;
        }

        boolean isCigar = plugin.getItemManager().isCigar(item);
        boolean isCigarette = plugin.getItemManager().isCigarette(item);

        if (!isCigar && !isCigarette) return;

        event.setCancelled(true);

        // Sessions track a single item by equality, so a stack must be split before lighting.
        if (item.getAmount() > 1) {
            player.sendMessage(lang().get("smoke_separate_first"));
            return;
        }

        int puffsLeft = plugin.getItemManager().getPuffsLeft(item);
        int puffsMax = plugin.getItemManager().getPuffsMax(item);

        // A cigarette with no puffs left is removed instead of being lit.
        if (isCigarette && puffsLeft <= 0) {
            player.getInventory().setItemInMainHand(null);
            return;
        }

        if (isWet(player)) {
            // A partly smoked item that is still lit goes out; a fresh or already extinguished one
            // just cannot be lit here.
            if (puffsLeft < puffsMax && !plugin.getItemManager().isExtinguished(item)) {
                plugin.getItemManager().setExtinguished(item, true);
                player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 0.5f, 1.2f);
                player.sendActionBar(lang().get("smoke_went_out_wet"));
            } else {
                player.sendActionBar(lang().get("smoke_cant_light_here"));
            }
            return;
        }

        // A player with no entry counts from time 0, so the remaining time is hugely negative and
        // passes. With 2500 ms cooldown and 600 ms elapsed, 1900 ms remain and lighting is
        // refused.
        long remainingCooldown = puffCooldown() - (System.currentTimeMillis() - cooldowns.getOrDefault(uuid, 0L));
        if (remainingCooldown > 0) {
            sendPuffCooldownFeedback(player, item, remainingCooldown);
            return;
        }

        // Only a fresh item (puffsLeft equal to puffsMax) or an extinguished one needs fire; a
        // partly smoked unextinguished cigarette relights by clicking alone. hasFireSource may
        // consume the lighter, so it runs after the other checks.
        boolean needsFire = puffsLeft == puffsMax || plugin.getItemManager().isExtinguished(item);
        if (needsFire) {
            if (!hasFireSource(player, event.getClickedBlock())) {
                player.sendActionBar(lang().get("smoke_need_fire"));
                return;
            }
        }

        if (isCigar) {
            if (lightingCigar.contains(uuid)) return;
            long now = System.currentTimeMillis();
            Long lastCigar = cooldowns.get(uuid);
            if (lastCigar != null && (now - lastCigar) < puffCooldown()) {
                sendPuffCooldownFeedback(player, item, puffCooldown() - (now - lastCigar));
                return;
            }
            
            // A cigar without a readable type or quality is ignored without a message.
            CigaretteType type = plugin.getItemManager().getCigaretteType(item);
            CigaretteQuality quality = plugin.getItemManager().getCigaretteQuality(item);
            if (type == null || quality == null) return;
            startCigarLighting(player, item, uuid, type, quality);
        } else {
            startCigaretteSession(player, item, puffsLeft, puffsMax);
        }
    }

    /**
     * Builds the session from item data, then starts the first puff at once. setExtinguished runs
     * before the clone, so expectedItem reflects the item as it stays in the slot and the first
     * validity check passes.
     */
    private void startCigaretteSession(Player player, org.bukkit.inventory.ItemStack item, int puffsLeft, int puffsMax) {
        UUID uuid = player.getUniqueId();
        CigaretteType type = plugin.getItemManager().getCigaretteType(item);
        CigaretteQuality quality = plugin.getItemManager().getCigaretteQuality(item);
        if (type == null || quality == null) return;

        // The slot is fixed at lighting time; isSessionValid and performPuff compare against it on
        // every check.
        int slot = player.getInventory().getHeldItemSlot();
        String specialType = plugin.getItemManager().getSpecialType(item);
        com.brarevik.data.FlavorHarmony harmony = plugin.getItemManager().getFlavorHarmony(item);
        SmokingSession session = new SmokingSession(type, quality, puffsLeft, puffsMax, slot, specialType, harmony);
        session.blend = plugin.getItemManager().getBlendData(item);
        session.sourceTobacco = plugin.getItemManager().getProductTobacco(item);
        plugin.getItemManager().setExtinguished(item, false);

        session.expectedItem = item.clone();
        activeSessions.put(uuid, session);

        // Smokescreen cigarettes neither trigger nor use predisposition, so generation waits for
        // the first real smoke.
        if (!"smokescreen".equals(specialType)) {
            com.brarevik.data.PlayerData data = plugin.getPlayerDataManager().getData(uuid);
            if (!data.isPredispositionGenerated()) {
                plugin.getPlayerDataManager().generatePredisposition(data);
                player.sendMessage(lang().get("smoke_predisposition_generated"));
            }
        }

        spawnLightingFlame(player);

        // Stamping the cooldown here keeps the immediate first puff from allowing a second one
        // straight away.
        cooldowns.put(uuid, System.currentTimeMillis());
        performPuff(player, session);
    }

    /**
     * Runs a tick countdown of at least five ticks. It aborts if the player leaves, dies, changes
     * slot, alters the item or gets wet, and on completion consumes one cigar and applies all
     * cigar effects at once.
     */
    private void startCigarLighting(Player player, org.bukkit.inventory.ItemStack item, UUID uuid,
                                     CigaretteType type, CigaretteQuality quality) {
        lightingCigar.add(uuid);

        // Token identifying this lighting attempt; a newer or cancelled attempt replaces or removes it
        final Object action = new Object();
        cigarActions.put(uuid, action);
        // The slot and the item clone are captured after un-extinguishing, so every tick compares
        // against exactly what is in hand.
        final int heldSlot = player.getInventory().getHeldItemSlot();
        plugin.getItemManager().setExtinguished(item, false);
        final org.bukkit.inventory.ItemStack expected = item.clone();
        player.playSound(player.getLocation(), org.bukkit.Sound.ITEM_FLINTANDSTEEL_USE, 0.5f, 0.8f);
        final String lightingText = lang().getRaw("smoke_cigar_lighting");

        // Item data is read now because the cigar may be gone from the hand by the time effects
        // are applied.
        final BlendData blend = plugin.getItemManager().getBlendData(item);
        final com.brarevik.data.FlavorHarmony harmony = plugin.getItemManager().getFlavorHarmony(item);
        final TobaccoType origin = plugin.getItemManager().getProductTobacco(item);

        spawnEmber(player);
        cooldowns.put(uuid, System.currentTimeMillis());
        // Milliseconds become ticks at 50 ms each, e.g. 2500 ms gives a 50-tick item cooldown on
        // blaze rods.
        player.setCooldown(Material.BLAZE_ROD, (int)(puffCooldown() / 50));

        // Values below 5 from config, including zero or negative, are raised to 5 ticks.
        final int maxTicks = Math.max(5, plugin.getConfigManager().getCigarLightingTicks());

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Stops when a newer attempt replaced the token, when cancelCigarAction removed
                // it, or when the player, slot or item changed. State is cleared only if the token
                // is still this attempt's, so a newer attempt keeps its own state.
                if (cigarActions.get(uuid) != action || !player.isOnline() || player.isDead() ||
                        player.getInventory().getHeldItemSlot() != heldSlot ||
                        !expected.equals(player.getInventory().getItem(heldSlot))) {

                    if (cigarActions.get(uuid) == action) {
                        cancelCigarAction(uuid);
                    }
                    cancel();
                    return;
                }

                // Water or rain ends the lighting and flags the cigar as extinguished without
                // consuming it.
                if (isWet(player)) {
                    plugin.getItemManager().setExtinguished(player.getInventory().getItem(heldSlot), true);
                    cancelCigarAction(uuid);
                    player.sendActionBar(lang().get("smoke_cigar_water_cut_short"));
                    cancel();
                    return;
                }

                // Each tick advances the bar; every 15 ticks a breath sound and a single flame
                // particle play in front of the face.
                ticks++;
                if (ticks < maxTicks) {
                    if (ticks % 15 == 0) {
                        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_BREATH, 0.2f, 1.5f);
                        Location emberLoc = player.getEyeLocation().add(player.getLocation().getDirection().multiply(0.4)).add(0, -0.15, 0);
                        player.getWorld().spawnParticle(Particle.FLAME, emberLoc, 1, 0.01, 0.01, 0.01, 0.001);
                    }

                    // Five-cell bar filled in proportion: with maxTicks 100 at tick 40, 40*5/100 =
                    // 2 cells are filled and 3 are empty.
                    int bars = ticks * 5 / maxTicks;
                    String progress = "  [" + "\u25A0".repeat(bars) + "\u25A1".repeat(5 - bars) + "] " + lightingText + "  ";
                    player.sendActionBar(net.kyori.adventure.text.Component.text(progress).color(BrarevikColors.EMBER));

                    return;
                }

                // The token is cleared before consuming, so the player counts as no longer
                // lighting when the effects and the event run.
                cancelCigarAction(uuid);

                consumeCigar(player);

                applyCigarEffects(player, type, quality, blend, harmony, origin);

                plugin.getAnalyticsManager().recordSmoke("cigar", type);

                // The event carries the pre-lighting clone, since the real item may already be
                // gone after consumeCigar.
                plugin.getServer().getPluginManager().callEvent(new com.brarevik.api.BrarevikTobaccoEvent(
                        com.brarevik.api.BrarevikTobaccoEvent.Action.CIGAR_SMOKED, player, player.getLocation(), expected));

                spawnFinalExhale(player);

                spawnEmber(player);
                player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 0.4f, 0.8f);

                startSmokeTrail(player);

                cancel();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }
    /**
     * Creative players keep the cigar. The main-hand item is checked again because this runs after
     * the countdown; a stack shrinks by one and the last item clears the hand.
     */
    private void consumeCigar(Player player) {
        if (player.getGameMode() == org.bukkit.GameMode.CREATIVE) return;

        org.bukkit.inventory.ItemStack inHand = player.getInventory().getItemInMainHand();
        if (!plugin.getItemManager().isCigar(inHand)) return;

        int left = inHand.getAmount() - 1;
        if (left <= 0) {
            player.getInventory().setItemInMainHand(null);
        } else {
            inHand.setAmount(left);
            player.getInventory().setItemInMainHand(inHand);
        }
    }

    /**
     * Starts one puff. It shows the ember, sound and puff bar now, then waits the configured
     * animation ticks before lowering the count, rebuilding the item or finishing the cigarette.
     * Only one puff runs at a time because inAnimation blocks clicks until the task ends.
     */
    private void performPuff(Player player, SmokingSession session) {
        UUID uuid = player.getUniqueId();
        if (!isSessionValid(player, session) ||
                player.getInventory().getHeldItemSlot() != session.heldSlot) {
            dropSession(uuid);
            return;
        }

        session.inAnimation = true;
        session.lastActivity = System.currentTimeMillis();
        spawnEmber(player);
        player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 0.15f, 2.0f);
        player.setCooldown(Material.STICK, (int) (puffCooldown() / 50));
        player.sendActionBar(net.kyori.adventure.text.Component.text(buildPuffBar(session.puffsLeft, session.puffsMax))
                .color(BrarevikColors.EMBER).decoration(TextDecoration.ITALIC, false));

        // At least one tick, so a zero or negative config still waits one scheduler run.
        final int animationTicks = Math.max(1, plugin.getConfigManager().getCigaretteAnimationTicks());
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Stops when the session was replaced or dropped, or when the player, slot or item
                // changed. It drops the session only if it is still the current one.
                if (activeSessions.get(uuid) != session || !player.isOnline() || player.isDead() ||
                        player.getInventory().getHeldItemSlot() != session.heldSlot ||
                        !isSessionValid(player, session)) {
                    if (activeSessions.get(uuid) == session) dropSession(uuid);
                    this.cancel();
                    return;
                }

                // Getting wet mid-puff extinguishes the item and ends the session before the count
                // is lowered, so that puff is not counted.
                if (isWet(player)) {
                    plugin.getItemManager().setExtinguished(player.getInventory().getItem(session.heldSlot), true);
                    dropSession(uuid);
                    player.sendActionBar(lang().get("smoke_extinguished_water"));
                    this.cancel();
                    return;
                }

                ticks++;
                if (ticks < animationTicks) return;

                // The snapshot is taken before the slot is rewritten, so the puff event carries
                // the item as it was during the puff.
                org.bukkit.inventory.ItemStack snapshot = player.getInventory().getItem(session.heldSlot).clone();

                // With puffsMax 8 and puffsLeft 1, this puff brings the count to 0 and completes
                // the cigarette.
                session.puffsLeft--;
                session.inAnimation = false;
                session.lastActivity = System.currentTimeMillis();
                boolean last = session.puffsLeft <= 0;

                if (last) {
                    // On the last puff the slot is cleared and the session removed directly, since
                    // there is no item left to validate against.
                    player.getInventory().setItem(session.heldSlot, null);
                    activeSessions.remove(uuid);
                } else {
                    updateHandItem(player, session);
                }

                // The remaining count is clamped to zero for listeners.
                plugin.getServer().getPluginManager().callEvent(
                        new com.brarevik.api.BrarevikPuffEvent(player, snapshot, Math.max(0, session.puffsLeft)));

                plugin.getFireHazardManager().checkFireRisk(player);

                spawnExhale(player);
                player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 0.2f, 1.2f);

                if (last) {
                    completeCigaretteSmoke(player, session);
                }

                // Ash appears 40 ticks, about two seconds, after the exhale.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) {
                        spawnAshParticle(player);
                    }
                }, 40L);
                this.cancel();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Runs after the slot is cleared. Smokescreen cigarettes skip effects, statistics and
     * analytics but still leave a trail and drop a butt item at the player's feet.
     */
    private void completeCigaretteSmoke(Player player, SmokingSession session) {
        UUID uuid = player.getUniqueId();
        spawnFinalExhale(player);

        if (!"smokescreen".equals(session.specialType)) {
            applySmokingEffects(player, session);
            com.brarevik.data.PlayerData checkData = plugin.getPlayerDataManager().getData(uuid);
            // The warmth effect uses the plain type's predisposition even for blends.
            if (checkData.getPredisposition(session.type) >= 0) {
                plugin.getVisualEffectsManager().applyPostSmokeWarmth(player);
            }
            plugin.getAnalyticsManager().recordSmoke("cigarette", session.type);
        }

        startSmokeTrail(player);

        player.getWorld().dropItemNaturally(player.getLocation(), plugin.getItemManager().createCigaretteButt());
    }

    /**
     * Converts the remaining time into an item cooldown of at least one tick and a message with
     * one decimal; 1530 ms becomes 30 ticks and "1.5". Locale.ROOT keeps the decimal point fixed
     * whatever the server locale.
     */
    private void sendPuffCooldownFeedback(Player player, org.bukkit.inventory.ItemStack item, long msLeft) {
        player.setCooldown(item.getType(), (int) Math.max(1, msLeft / 50));
        player.sendActionBar(lang().get("smoke_puff_cooldown", Placeholder.unparsed("time", String.format(java.util.Locale.ROOT, "%.1f", msLeft / 1000.0))));
        player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.2f, 1.6f);
    }

    /**
     * A session expires when the configured timeout is positive and lastActivity is older than it;
     * for example, 60 seconds gives 60000 ms. It is also invalid when the tracked slot is empty or
     * its item differs from expectedItem under ItemStack equality.
     */
    private boolean isSessionValid(Player player, SmokingSession session) {
        long timeoutMs = plugin.getConfigManager().getSessionTimeoutSeconds() * 1000L;
        if (timeoutMs > 0 && System.currentTimeMillis() - session.lastActivity > timeoutMs) {
            return false;
        }
        org.bukkit.inventory.ItemStack inSlot = player.getInventory().getItem(session.heldSlot);
        if (inSlot == null || !inSlot.equals(session.expectedItem)) {
            return false;
        }
        return true;
    }

    /**
     * Only removes the map entry; running puff tasks notice through their reference check on the
     * next tick.
     */
    private void dropSession(UUID uuid) {
        activeSessions.remove(uuid);
    }

    /**
     * Ash is spawned 0.35 blocks ahead of the eyes and 0.2 below them, near where the cigarette is
     * held.
     */
    private void spawnAshParticle(Player player) {
        Location hand = player.getEyeLocation().clone();
        Vector dir = hand.getDirection().normalize();
        hand.add(dir.multiply(0.35)).add(0, -0.2, 0);

        player.getWorld().spawnParticle(
                Particle.ASH, hand, 5,
                0.02, 0.05, 0.02, 0.01
        );
    }

    /**
     * Rebuilds the held cigarette for the new puff count with the builder matching the session
     * (smokescreen, blend or plain) and carries over the source tobacco. expectedItem is
     * refreshed, or the next validity check would fail. If the slot no longer holds a cigarette,
     * nothing changes and the old expectedItem makes the session invalid later.
     */
    private void updateHandItem(Player player, SmokingSession session) {
        org.bukkit.inventory.ItemStack currentItem = player.getInventory().getItem(session.heldSlot);

        if (currentItem == null) return;

        if (plugin.getItemManager().isCigarette(currentItem)) {
            org.bukkit.inventory.ItemStack updated;
            if ("smokescreen".equals(session.specialType)) {
                updated = plugin.getItemManager().createSmokescreenCigarette(1,
                        session.puffsLeft, session.puffsMax);
            } else if (session.blend != null) {
                updated = plugin.getItemManager().createBlendedCigarette(session.blend, session.quality, 1,
                        session.puffsLeft, session.puffsMax, session.harmony);
            } else {
                updated = plugin.getItemManager().createCigarette(session.type, session.quality, 1,
                        session.puffsLeft, session.puffsMax, session.harmony);
            }
            plugin.getItemManager().setProductTobacco(updated, session.sourceTobacco);
            player.getInventory().setItem(session.heldSlot, updated);
            session.expectedItem = updated.clone();
        }
    }

    /**
     * Clears all per-player state except the cooldown timestamp.
     */
    public void handleDisconnect(UUID uuid) {
        activeSessions.remove(uuid);
        BukkitTask trail = smokeTrailTasks.remove(uuid);
        if (trail != null) {
            trail.cancel();
        }
        cancelCigarAction(uuid);
    }

    /**
     * Lights the player's unlit smokable from another player's lit one instead of a fire source,
     * consuming no lighter. Every check that returns before the cancel leaves the entity
     * interaction to proceed normally.
     */
    @EventHandler
    public void onLightFromPlayer(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Player target)) return;
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Players already smoking or lighting cannot take a light.
        if (activeSessions.containsKey(uuid) || lightingCigar.contains(uuid)) return;

        org.bukkit.inventory.ItemStack item = player.getInventory().getItemInMainHand();

        boolean isCig = plugin.getItemManager().isCigarette(item);
        boolean isCigar = plugin.getItemManager().isCigar(item);
        if (!isCig && !isCigar) return;

        int puffsLeft = plugin.getItemManager().getPuffsLeft(item);
        int puffsMax = plugin.getItemManager().getPuffsMax(item);

        if (isCig && puffsLeft <= 0) {
            player.getInventory().setItemInMainHand(null);
            return;
        }

        boolean needsFire = puffsLeft == puffsMax || plugin.getItemManager().isExtinguished(item);
        // An item that is already lit does not need lighting.
        if (!needsFire) return;

        org.bukkit.inventory.ItemStack targetItem = target.getInventory().getItemInMainHand();
        if (!plugin.getItemManager().isCigarette(targetItem) && !plugin.getItemManager().isCigar(targetItem)) return;
        
        int targetPuffs = plugin.getItemManager().getPuffsLeft(targetItem);
        int targetMax = plugin.getItemManager().getPuffsMax(targetItem);
        // The target's smokable must already be lit to pass the flame on
        if (targetPuffs >= targetMax || plugin.getItemManager().isExtinguished(targetItem)) return;

        // Cancelled only after both items qualify, so ordinary clicks on players stay unaffected.
        event.setCancelled(true);

        if (item.getAmount() > 1) {
            player.sendMessage(lang().get("smoke_separate_first"));
            return;
        }

        if (isWet(player)) {
            player.sendActionBar(lang().get("smoke_too_wet"));
            return;
        }

        // Same cooldown rule as onSmoke; the target's cooldown is not involved.
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(uuid);
        if (last != null && (now - last) < puffCooldown()) {
            sendPuffCooldownFeedback(player, item, (puffCooldown() - (now - last)));
            return;
        }

        player.sendActionBar(lang().get("smoke_lit_from_player", Placeholder.unparsed("name", target.getName())));
        target.sendActionBar(lang().get("smoke_player_lit_from_you", Placeholder.unparsed("name", player.getName())));

        if (isCigar) {
            CigaretteType type = plugin.getItemManager().getCigaretteType(item);
            CigaretteQuality quality = plugin.getItemManager().getCigaretteQuality(item);
            if (type != null && quality != null) {
                startCigarLighting(player, item, uuid, type, quality);
            }
        } else {
            startCigaretteSession(player, item, puffsLeft, puffsMax);
        }
    }

    /**
     * Applies cigarette effects once the last puff is done. lastSmokeTime is read here before
     * updatePlayerDataFull overwrites it, so the gap since the previous smoke is measured
     * correctly. Blends use blended predisposition and tolerance, while plain cigarettes use
     * per-type values.
     */
    private void applySmokingEffects(Player player, SmokingSession session) {
        UUID uuid = player.getUniqueId();
        com.brarevik.data.PlayerData data = plugin.getPlayerDataManager().getData(uuid);

        int predisposition = session.blend != null
                ? session.blend.getBlendedPredisposition(data)
                : data.getPredisposition(session.type);
        double tolerance = session.blend != null
                ? session.blend.getBlendedTolerance(data)
                : data.getTolerance(session.type);

        // Tolerance of 0.5 gives 1 - 0.35 = 0.65, so higher tolerance shortens effects.
        double toleranceMultiplier = 1.0 - (tolerance * 0.7);
        double qualityMultiplier = session.quality.getMultiplier();

        long timeSinceSmoke = System.currentTimeMillis() - data.getLastSmokeTime();
        // Break bonus: over two hours gives 1.6, over thirty minutes gives 1.3. A 10 to 30 minute
        // gap gives 1.15 only for ancient tobacco, either as source tobacco or as a blend
        // component making up at least 30%.
        double sessionBonus = 1.0;
        
        if (timeSinceSmoke > 2 * 3600000L) { 
            sessionBonus = 1.6;
        } else if (timeSinceSmoke > 30 * 60000L) { 
            sessionBonus = 1.3;
        } else if (timeSinceSmoke >= 10 * 60000L) { 
            boolean isAnc = session.sourceTobacco == com.brarevik.data.TobaccoType.ANCIENT;
            if (!isAnc && session.blend != null) {
                if (session.blend.getPrimaryTobacco() == com.brarevik.data.TobaccoType.ANCIENT && session.blend.getPrimaryRatio() >= 0.3) {
                    isAnc = true;
                } else if (session.blend.getSecondaryTobacco() == com.brarevik.data.TobaccoType.ANCIENT && session.blend.getSecondaryRatio() >= 0.3) {
                    isAnc = true;
                }
            }
            if (isAnc) sessionBonus = 1.15;
        }

        // Predisposition -2 or lower skips normal effects for the catastrophic reaction; player
        // data is still updated.
        if (predisposition <= -2) {
            applyCatastrophicReaction(player, session.quality);
            updatePlayerDataFull(player, data, session.type, session.quality, uuid);
            return;
        }

        if (predisposition == -1) {
            applyBadReaction(player, session.type, session.quality, toleranceMultiplier, sessionBonus);
            updatePlayerDataFull(player, data, session.type, session.quality, uuid);
            return;
        }

        // With predisposition 1 (1.2), tolerance factor 0.65, quality 1.0, break bonus 1.3 and
        // harmony 1.0, the final multiplier is 1.2*0.65*1.3 = 1.014.
        boolean isFavorite = predisposition >= 2;
        double predMultiplier = getPredispositionMultiplier(predisposition);
        double finalMult = predMultiplier * toleranceMultiplier * qualityMultiplier * sessionBonus * session.harmony.getEffectMultiplier();

        if (session.blend != null) {
            applyBlendEffects(player, session.blend, finalMult, isFavorite);
        } else {
            applyConfigEffects(player, session.type, finalMult, isFavorite);
        }

        // Only the 1.6 bonus exceeds 1.3, so the long-break messages need a gap of more than two
        // hours.
        if (sessionBonus > 1.3) {
            if (isFavorite) player.sendMessage(lang().get("smoke_msg_fav_long_break"));
            else {
                net.kyori.adventure.text.format.TextColor mc =
                        predisposition >= 1 ? BrarevikColors.SUCCESS : BrarevikColors.SMOKE;
                player.sendMessage(lang().get("smoke_msg_long_break", TagResolver.resolver("msg_color", Tag.styling(mc))));
            }
        } else {
            if (isFavorite) player.sendMessage(lang().get("smoke_msg_fav"));
            else if (predisposition >= 1) player.sendMessage(lang().get("smoke_msg_good"));
            else player.sendMessage(lang().get("smoke_msg_neutral"));
        }

        if (session.quality == CigaretteQuality.VINTAGE || session.quality == CigaretteQuality.GOLDEN) {
            applyDisorientation(player);
        }

        updatePlayerDataFull(player, data, session.type, session.quality, uuid);
    }

    /**
     * Each blend component receives half the multiplier: a final multiplier of 1.2 applies each
     * component's effects at 0.6.
     */
    private void applyBlendEffects(Player player, BlendData blend, double durationMult, boolean isFavorite) {
        applyConfigEffects(player, blend.getPrimary(), durationMult * 0.5, isFavorite);
        applyConfigEffects(player, blend.getSecondary(), durationMult * 0.5, isFavorite);
    }

    /**
     * Applies the configured catastrophic debuffs scaled by quality with a 20-tick floor; base 10
     * s with quality 1.5 gives 300 ticks. Blindness lasts 60 ticks. Hurt sounds play at 0 and 15
     * ticks, coughs at 5 and 45, the sick message at 40, and six green dust puffs every 10 ticks
     * from 0 to 50.
     */
    private void applyCatastrophicReaction(Player player, CigaretteQuality quality) {
        double qMult = quality.getMultiplier();
        List<SmokeEffect> debuffs = plugin.getConfigManager().getCatastrophicSmokeDebuffs();

        for (SmokeEffect effect : debuffs) {
            int ticks = Math.max(20, (int)(effect.getBaseDuration() * 20 * qMult));
            player.addPotionEffect(new PotionEffect(
                    effect.getEffectType(), ticks, effect.getAmplifier(), true, false, false));
        }

        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0, true, false, false));

        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_HURT, 0.6f, 0.4f);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_HURT, 0.5f, 0.3f);
        }, 15L);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            plugin.getCoughManager().forceCough(player, 4);
        }, 5L);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            plugin.getCoughManager().forceCough(player, 4);
        }, 45L);

        player.sendMessage(lang().get("smoke_catastrophic_reject"));
        plugin.getAchievementManager().grant(player, com.brarevik.data.BrarevikAchievement.BAD_CHOICE);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.sendMessage(lang().get("smoke_catastrophic_sick"));
        }, 40L);

        for (int i = 0; i < 6; i++) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                player.getWorld().spawnParticle(Particle.DUST,
                        player.getEyeLocation().add(0, 0.2, 0), 3,
                        0.3, 0.2, 0.3, 0,
                        new Particle.DustOptions(Color.fromRGB(50, 120, 50), 0.8f));
            }, i * 10L);
        }
    }

    /**
     * Weak version of the normal effects at 0.3 times tolerance, quality and break bonus, though
     * applyConfigEffects still floors scaled durations at 60 ticks. The bad-smoke debuffs follow
     * at their full base duration, and a cough follows with 40% chance after 10 ticks.
     */
    private void applyBadReaction(Player player, CigaretteType type,
                                  CigaretteQuality quality, double toleranceMult, double sessionBonus) {
        double weakMult = 0.3 * toleranceMult * quality.getMultiplier() * sessionBonus;
        applyConfigEffects(player, type, weakMult, false);

        List<SmokeEffect> effects = plugin.getConfigManager().getBadSmokeDebuffs();
        for (SmokeEffect effect : effects) {
            int ticks = effect.getBaseDuration() * 20;
            player.addPotionEffect(new PotionEffect(
                    effect.getEffectType(), ticks, effect.getAmplifier(), true, false, false));
        }

        if (Math.random() < 0.4) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                forceCough(player);
            }, 10L);
        }

        player.sendMessage(lang().get("smoke_bad_reaction"));
    }

    /**
     * Nudges the player 0.05 along the view direction and sets the vertical push to -0.08, then
     * plays a hurt sound, a breath three ticks later and a puff of smoke at the mouth.
     */
    private void forceCough(Player player) {
        Vector push = player.getLocation().getDirection().normalize().multiply(0.05);
        push.setY(-0.08);
        player.setVelocity(player.getVelocity().add(push));
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_HURT, 0.4f, 0.5f);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_BREATH, 0.3f, 0.4f);
        }, 3L);

        Location eyeLoc = player.getEyeLocation().clone();
        Vector dir = eyeLoc.getDirection().normalize();
        player.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE,
                eyeLoc.add(dir.multiply(0.3)), 4, 0.06, 0.04, 0.06, 0.012);
    }

    /**
     * Updates statistics and addiction after a cigarette. Withdrawal state and online sober
     * seconds are captured first because the calls below change them. Over two hours sober counts
     * as a relapse for handleRelapse.
     */
    private void updatePlayerDataFull(Player player, com.brarevik.data.PlayerData data,
                                      CigaretteType type, CigaretteQuality quality, UUID uuid) {
        boolean wasInWithdrawal = !plugin.getWithdrawalTask().isInGracePeriod(data)
                && data.getAddictionStage() > 0;
        long soberSeconds = data.getOnlineSoberSeconds();
        boolean isRelapse = soberSeconds > 2 * 3600L;

        data.addTolerance(type, plugin.getConfigManager().getTolerancePerSmoke());
        data.incrementTotalSmoked();
        data.incrementSmoked(type);
        data.setLastSmokeTime(System.currentTimeMillis());
        data.damageLungRecovery();
        data.setPreWarningSent(false);

        if (player != null) {
            // Storm and company counters: two or more players among the entities within 8 blocks
            // on each axis count as a group smoke.
            if (player.getWorld().hasStorm()) {
                data.setRainSmokes(data.getRainSmokes() + 1);
            }
            long teammatesCount = player.getNearbyEntities(8, 8, 8).stream()
                    .filter(e -> e instanceof Player).count();
            if (teammatesCount >= 2) {
                data.setGroupSmokes(data.getGroupSmokes() + 1);
            }
        }

        // A player back at stage 0 who was addicted before is put straight to stage 2, with
        // delayed messages three seconds later.
        if (data.getAddictionStage() == 0 && data.wasAddicted() && data.getTotalSmoked() >= 1) {
            data.setAddictionStage(2);
            plugin.getAchievementManager().grant(player, com.brarevik.data.BrarevikAchievement.RELAPSE);
            Player playerRec = plugin.getServer().getPlayer(uuid);
            if (playerRec != null) {
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (!playerRec.isOnline()) return;
                    playerRec.sendMessage(net.kyori.adventure.text.Component.empty());
                    playerRec.sendMessage(lang().get("smoke_relapse_rushing"));
                    playerRec.sendMessage(lang().get("smoke_relapse_hooked"));
                    playerRec.sendMessage(net.kyori.adventure.text.Component.empty());
                    playerRec.playSound(playerRec.getLocation(), org.bukkit.Sound.ENTITY_WARDEN_HEARTBEAT, 0.8f, 0.8f);
                }, 60L);
            }
        }

        plugin.getAddictionCalculator().onSmoked(data, type, quality, wasInWithdrawal);
        data.addMastery(0.002);

        if (player != null) {
            plugin.getLungDamageManager().updateLungHealth(player, data);
            // Relief runs after onSmoked so it reads the addiction stage as updated by this smoke.
            applyGradualRelief(player, data);
        }

        if (isRelapse && player != null) {
            handleRelapse(player, data, soberSeconds);
        }

        // Sober time is reset only after handleRelapse has used the captured value.
        data.resetOnlineSoberSeconds();
        plugin.getPlayerDataManager().save(uuid);

        if (player != null) {
            plugin.getAchievementManager().checkSmokingAchievements(player, data);
            plugin.getAchievementManager().checkPredispositionAchievements(player, data, type);
            plugin.getAchievementManager().checkAddictionAchievements(player, data);
        }
    }

    /**
     * Stages 0 and 1 lose all withdrawal debuffs at once. Higher stages lose nausea and darkness
     * now, slowness and hunger after a stage delay, and weakness and mining fatigue later. Stage 3
     * uses 300 and 1200 ticks (15 s and 60 s), and stages above 4 fall to the default 0 for both.
     */
    private void applyGradualRelief(Player player, com.brarevik.data.PlayerData data) {
        int stage = data.getAddictionStage();
        if (stage <= 1) {
            removeWithdrawalDebuffs(player);
            return;
        }

        player.removePotionEffect(PotionEffectType.NAUSEA);
        player.removePotionEffect(PotionEffectType.DARKNESS);

        int phase2Delay = switch (stage) {
            case 2 -> 0;
            case 3 -> 300;
            case 4 -> 600;
            default -> 0;
        };

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.removePotionEffect(PotionEffectType.SLOWNESS);
            player.removePotionEffect(PotionEffectType.HUNGER);
        }, phase2Delay);

        int phase3Delay = switch (stage) {
            case 2 -> 600;
            case 3 -> 1200;
            case 4 -> 2400;
            default -> 0;
        };

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.removePotionEffect(PotionEffectType.WEAKNESS);
            player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
        }, phase3Delay);
    }

    /**
     * Extra stages after a long sober spell: 24 hours or more adds 2, 8 hours or more adds 1,
     * capped at 4, and only for a player already above stage 0. Stage 2 after 10 sober hours
     * becomes 3. Gaps between 2 and 8 hours pass the relapse check but add nothing.
     */
    private void handleRelapse(Player player, com.brarevik.data.PlayerData data, long soberSeconds) {
        double soberHours = soberSeconds / 3600.0;

        int stageJump = 0;
        if (soberHours >= 24) {
            stageJump = 2;
        } else if (soberHours >= 8) {
            stageJump = 1;
        }

        if (stageJump > 0 && data.getAddictionStage() > 0) {
            int newStage = Math.min(4, data.getAddictionStage() + stageJump);
            if (newStage > data.getAddictionStage()) {
                data.setAddictionStage(newStage);
                player.sendMessage(net.kyori.adventure.text.Component.empty());
                player.sendMessage(lang().get("smoke_relapse_relief"));

                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (!player.isOnline()) return;
                    player.sendMessage(lang().get("smoke_relapse_deeper"));
                }, 60L);
            }
        }
    }

    /**
     * Side effects keep their base duration, get no favourite bonus and show no icon. Main effects
     * scale by the multiplier with a 60-tick floor and gain the favourite bonus amplifier; base 30
     * s at 0.5 gives 300 ticks, while 0.05 gives 30, raised to 60.
     */
    private void applyConfigEffects(Player player, CigaretteType type, double durationMult, boolean isFavorite) {
        List<SmokeEffect> effects = plugin.getConfigManager().getSmokeEffects(type);
        for (SmokeEffect effect : effects) {
            int amplifier = effect.getAmplifier();
            int durationTicks;

            if (effect.isSideEffect()) {
                durationTicks = effect.getBaseDuration() * 20;
            } else {
                durationTicks = Math.max(60, (int)(effect.getBaseDuration() * 20 * durationMult));
                if (isFavorite) {
                    amplifier += effect.getFavoriteBonusAmplifier();
                }
            }

            player.addPotionEffect(new PotionEffect(
                    effect.getEffectType(), durationTicks, amplifier, true, false, !effect.isSideEffect()));
        }
    }

    /**
     * Removes these six effects whatever applied them, including potions.
     */
    private void removeWithdrawalDebuffs(Player player) {
        PotionEffectType[] effects = {
                PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS,
                PotionEffectType.MINING_FATIGUE, PotionEffectType.NAUSEA,
                PotionEffectType.HUNGER, PotionEffectType.DARKNESS
        };
        for (PotionEffectType e : effects) {
            if (player.hasPotionEffect(e)) player.removePotionEffect(e);
        }
    }

    /**
     * Maps -1 to 0.3, 0 to 1.0, 1 to 1.2 and 2 to 1.5; any other value maps to 0.0.
     */
    private double getPredispositionMultiplier(int pred) {
        return switch (pred) {
            case -1 -> 0.3; case 0 -> 1.0; case 1 -> 1.2; case 2 -> 1.5; default -> 0.0;
        };
    }

    /**
     * The ember sits 0.35 blocks ahead of the eyes and 0.15 below them, shown as orange dust with
     * one smoke particle.
     */
    private void spawnEmber(Player player) {
        Location hand = player.getEyeLocation().clone();
        Vector dir = hand.getDirection().normalize();
        hand.add(dir.multiply(0.35)).add(0, -0.15, 0);
        player.getWorld().spawnParticle(Particle.DUST, hand, 2,
                0.01, 0.01, 0.01, 0,
                new Particle.DustOptions(Color.fromRGB(255, 60, 0), 0.5f));
        player.getWorld().spawnParticle(Particle.SMOKE, hand, 1, 0.01, 0.01, 0.01, 0.005);
    }

    private void spawnLightingFlame(Player player) {
        Location hand = player.getEyeLocation().clone();
        Vector dir = hand.getDirection().normalize();
        hand.add(dir.multiply(0.35)).add(0, -0.15, 0);
        player.getWorld().spawnParticle(Particle.FLAME, hand, 3, 0.02, 0.02, 0.02, 0.01);
        player.playSound(player.getLocation(), org.bukkit.Sound.ITEM_FLINTANDSTEEL_USE, 0.5f, 1.2f);
    }

    /**
     * Three bursts at 0, 3 and 6 ticks drift 0.3, 0.6 and 0.9 blocks out and rise. The direction
     * is fixed at call time, but each burst starts from the eye position at that moment.
     */
    private void spawnExhale(Player player) {
        Location eyeLoc = player.getEyeLocation().clone();
        Vector dir = eyeLoc.getDirection().normalize();

        Location p1 = eyeLoc.clone().add(dir.clone().multiply(0.3));
        player.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, p1, 5, 0.03, 0.02, 0.03, 0.008);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            Location p2 = player.getEyeLocation().clone()
                    .add(dir.clone().multiply(0.6))
                    .add(0, 0.1, 0);
            player.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, p2, 4, 0.05, 0.04, 0.05, 0.006);
        }, 3L);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            Location p3 = player.getEyeLocation().clone()
                    .add(dir.clone().multiply(0.9))
                    .add(0, 0.2, 0);
            player.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, p3, 3, 0.08, 0.06, 0.08, 0.004);
        }, 6L);
    }

    /**
     * Six bursts every 3 ticks move 0.25 + 0.2*i blocks out and 0.07*i up, with 7 - i particles
     * and a widening spread. The last burst, i = 5, sits 1.25 blocks out and 0.35 up with 2
     * particles.
     */
    private void spawnFinalExhale(Player player) {
        Vector dir = player.getEyeLocation().getDirection().normalize();

        for (int i = 0; i < 6; i++) {
            final int tick = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                Location loc = player.getEyeLocation().clone()
                        .add(dir.clone().multiply(0.25 + tick * 0.2));
                loc.add(0, tick * 0.07, 0);

                player.getWorld().spawnParticle(
                        Particle.CAMPFIRE_COSY_SMOKE, loc,
                        7 - tick,
                        0.05 + tick * 0.02,
                        0.03 + tick * 0.015,
                        0.05 + tick * 0.02,
                        0.004);
            }, i * 3L);
        }
    }

    /**
     * The one-element array lets the lambda decrement its budget. 600 ticks at 10 ticks per run
     * give 60 runs, about 30 seconds. Underwater runs use up the budget without spawning smoke,
     * and the task removes and cancels itself once the player leaves or the budget reaches zero.
     */
    private void startSmokeTrail(Player player) {
        UUID uuid = player.getUniqueId();

        BukkitTask existing = smokeTrailTasks.remove(uuid);
        if (existing != null) existing.cancel();

        final int[] ticksLeft = {10 * 60};
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline() || ticksLeft[0] <= 0) {
                BukkitTask t = smokeTrailTasks.remove(uuid);
                if (t != null) t.cancel();
                return;
            }

            if (player.isInWater() || player.getEyeLocation().getBlock().getType().name().contains("WATER")) {
                ticksLeft[0] -= 10;
                return;
            }

            Location head = player.getEyeLocation().add(0, 0.3, 0);
            double ox = (Math.random() - 0.5) * 0.15;
            double oz = (Math.random() - 0.5) * 0.15;
            player.getWorld().spawnParticle(
                    Particle.CAMPFIRE_COSY_SMOKE,
                    head.add(ox, 0, oz),
                    1, 0.02, 0.05, 0.02, 0.003);
            ticksLeft[0] -= 10;
        }, 0L, 10L);

        smokeTrailTasks.put(uuid, task);
    }

    /**
     * One glyph per puff: the first remaining positions use the filled glyph and the rest the
     * empty one, padded with two spaces each side; 3 of 5 gives three filled and two empty.
     */
    private String buildPuffBar(int remaining, int max) {
        StringBuilder sb = new StringBuilder("  ");
        for (int i = 0; i < max; i++) {
            sb.append(i < remaining ? "\u258C" : "\u2591");
        }
        sb.append("  ");
        return sb.toString();
    }

    /**
     * After 10 ticks, pushes the player by up to 0.6 either way on x and z and 0.1 upward.
     */
    private void applyDisorientation(Player player) {
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            Vector push = new Vector((Math.random() - 0.5) * 1.2, 0.1, (Math.random() - 0.5) * 1.2);
            player.setVelocity(player.getVelocity().add(push));
            player.sendMessage(lang().get("smoke_disorientation"));
        }, 10L);
    }

    /**
     * Cigar effects in one step. Predisposition -2 or below gives fixed nausea, blindness and
     * poison. Otherwise the multiplier combines cigar, tolerance, quality, a 0.3 factor for
     * predisposition -1, and harmony. Ancient tobacco in any blend slot, with no ratio check, adds
     * 1.15 when the last smoke was 10 to 30 minutes ago. Data updates count double for tolerance,
     * rain and group smokes, and no relapse handling is done.
     */
    private void applyCigarEffects(Player player, CigaretteType type, CigaretteQuality quality,
                                   BlendData blend, com.brarevik.data.FlavorHarmony harmony, TobaccoType origin) {
        if (harmony == null) harmony = com.brarevik.data.FlavorHarmony.NEUTRAL;
        UUID uuid = player.getUniqueId();
        com.brarevik.data.PlayerData data = plugin.getPlayerDataManager().getData(uuid);
        // lastSmokeTime is read below before being overwritten, so the ancient bonus window
        // measures the previous smoke.
        data.setPreWarningSent(false); 
        
        if (!data.isPredispositionGenerated()) {
            plugin.getPlayerDataManager().generatePredisposition(data);
        }

        int pred = blend != null ? blend.getBlendedPredisposition(data) : data.getPredisposition(type);
        double tol = blend != null ? blend.getBlendedTolerance(data) : data.getTolerance(type);
        double tolMult = 1.0 - (tol * 0.7);
        double qualMult = quality.getMultiplier();
        double cigarMult = SmokableType.CIGAR.getEffectMultiplier();

        if (pred <= -2) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 400, 1, true, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0, true, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 0, true, false, false));
            player.sendMessage(lang().get("smoke_cigar_catastrophic"));
        } else {
            double finalMult = cigarMult * tolMult * qualMult * (pred >= 0 ? 1.0 : 0.3) * harmony.getEffectMultiplier();

            long sinceSmoke = System.currentTimeMillis() - data.getLastSmokeTime();
            boolean ancient = origin == TobaccoType.ANCIENT;
            if (!ancient && blend != null) {
                ancient = blend.getPrimaryTobacco() == TobaccoType.ANCIENT || blend.getSecondaryTobacco() == TobaccoType.ANCIENT;
            }
            if (ancient && sinceSmoke >= 10 * 60000L && sinceSmoke <= 30 * 60000L) {
                finalMult *= 1.15;
            }

            boolean isFav = pred >= 2;
            if (blend != null) applyBlendEffects(player, blend, finalMult, isFav);
            else applyConfigEffects(player, type, finalMult, isFav);

            // Every non-catastrophic cigar also adds 600 ticks, 30 seconds, of slowness;
            // predisposition -1 gets the neutral message.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 600, 0, true, false, false));
            String key = isFav ? "smoke_cigar_fav" : pred >= 1 ? "smoke_cigar_good" : "smoke_cigar_neutral";
            player.sendMessage(lang().get(key));
        }

        if (quality == CigaretteQuality.VINTAGE || quality == CigaretteQuality.GOLDEN) {
            applyDisorientation(player);
        }

        // Captured before onSmoked runs, matching the cigarette path.
        boolean wasInWithdrawal = !plugin.getWithdrawalTask().isInGracePeriod(data)
                && data.getAddictionStage() > 0;
        data.addTolerance(type, plugin.getConfigManager().getTolerancePerSmoke() * 2.0);
        data.incrementTotalSmoked();
        data.incrementSmoked(type);
        data.setLastSmokeTime(System.currentTimeMillis());
        data.resetOnlineSoberSeconds();
        data.damageLungRecovery();
        data.addMastery(0.005); 

        // Cigars notify nearby players for passive smoking; the cigarette path here has no such
        // call.
        plugin.getPassiveSmokingManager().notifyNearby(player, PassiveSmokingManager.SmokeSource.CIGAR);

        if (player.getWorld().hasStorm()) {
            data.setRainSmokes(data.getRainSmokes() + 2); 
        }
        
        long teammatesCount = player.getNearbyEntities(8, 8, 8).stream()
                .filter(e -> e instanceof Player).count();
        if (teammatesCount >= 2) {
            data.setGroupSmokes(data.getGroupSmokes() + 2);
        }

        plugin.getAddictionCalculator().onSmoked(data, type, quality, wasInWithdrawal);
        plugin.getLungDamageManager().updateLungHealth(player, data);
        if (pred >= 0) plugin.getVisualEffectsManager().applyPostSmokeWarmth(player);
        plugin.getPlayerDataManager().save(uuid);
        plugin.getAchievementManager().checkSmokingAchievements(player, data);
        plugin.getAchievementManager().checkAddictionAchievements(player, data);
    }
}

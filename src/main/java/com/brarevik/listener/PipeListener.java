package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.api.BrarevikTobaccoEvent;
import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.PipeData;
import com.brarevik.data.PlayerData;
import com.brarevik.data.SmokableType;
import com.brarevik.data.SmokeEffect;
import com.brarevik.data.TobaccoType;
import com.brarevik.mechanic.PassiveSmokingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Обрабатывает взаимодействие с трубкой.
 *
 * <p>ПКМ без заряда → набить (нужен курительный табак в offhand).
 * <br>ПКМ с зарядом → выпустить клуб дыма.</p>
 */
public class PipeListener implements Listener {

    private final Brarevik plugin;

    /** Кулдаун между затяжками (в мс): 3 секунды. */
    private static final long    PUFF_COOLDOWN = 3_000L;
    /**
     * Last accepted puff time per player. Entries are removed only through cleanup.
     */
    private final Map<UUID, Long> cooldowns    = new HashMap<>();

    public PipeListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPipeUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!plugin.getItemManager().isPipe(mainHand)) return;

        event.setCancelled(true); // Не даём трубке воткнуться в блок

        // Нельзя курить одновременно с другими предметами
        if (plugin.getSmokingListener().isSmoking(player.getUniqueId())) return;

        PipeData pipeData = plugin.getItemManager().getPipeData(mainHand);
        // Items without readable pipe data are ignored without a message.
        if (pipeData == null) return;
        if (pipeData.isBroken()) {
            player.sendMessage(plugin.getLanguageManager().get("pipe_broken"));
            return;
        }

        // An empty pipe is packed and a loaded one is smoked, so one click never does both.
        if (!pipeData.isLoaded()) {
            // Трубка пустая — пробуем набить
            handlePack(player, pipeData);
        } else {
            // Трубка заряжена — курим
            handleSmoke(player, pipeData);
        }
    }

    /**
     * Набивает трубку из табака в offhand.
     * Поддерживает как CUT_TOBACCO, так и BLENDED_CUT_TOBACCO.
     */
    private void handlePack(Player player, PipeData pipeData) {
        ItemStack offHand = player.getInventory().getItemInOffHand();

        boolean isCut     = plugin.getItemManager().isCutTobacco(offHand);
        boolean isBlend   = plugin.getItemManager().isBlendedCutTobacco(offHand);

        if (!isCut && !isBlend) {
            player.sendMessage(plugin.getLanguageManager().get("pipe_need_tobacco"));
            return;
        }

        int cutQuality = plugin.getItemManager().getCutQuality(offHand);
        int charges    = plugin.getItemManager().getPipeCharges(cutQuality);

        // Определяем источник набивки: смесь или обычный табак
        BlendData blend = plugin.getItemManager().getBlendData(offHand);
        // Blend data takes precedence. An item flagged as blend but without blend data falls back
        // to the plain path, and a missing tobacco type falls back to VIRGINIA.
        if (blend != null) {
            pipeData.loadBlend(blend, charges);
        } else {
            TobaccoType  tobType = plugin.getItemManager().getTobaccoType(offHand);
            CigaretteType flavor = plugin.getItemManager()
                    .tobaccoToCigaretteType(tobType != null ? tobType : TobaccoType.VIRGINIA);
            pipeData.load(flavor, charges);
        }

        // Durability is spent once per packing, not per puff.
        pipeData.useDurability();
        // Достижение: трубка сломалась
        if (pipeData.isBroken()) {
            plugin.getAchievementManager().grant(player, BrarevikAchievement.PIPE_BROKEN);
        }

        // Убираем один предмет из offhand
        offHand.setAmount(offHand.getAmount() - 1);
        // An amount of 0 or less clears the off-hand slot.
        if (offHand.getAmount() <= 0) {
            player.getInventory().setItemInOffHand(null);
        }

        // Обновляем предмет в руке
        ItemStack updated = plugin.getItemManager().createPipeItem(pipeData);
        // Pipe state lives in the item, so the main-hand item must be rebuilt after every change
        // or the change is lost.
        player.getInventory().setItemInMainHand(updated);

        // Звук набивки
        player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 0.7f, 0.8f);

        player.sendMessage(plugin.getLanguageManager().get("pipe_packed",
                Placeholder.unparsed("charges", String.valueOf(charges))));
    }

    /**
     * Выкуривает одну затяжку.
     *
     * @param player     игрок
     * @param pipeData   данные трубки
     */
    private void handleSmoke(Player player, PipeData pipeData) {
        UUID uuid = player.getUniqueId();
        long now  = System.currentTimeMillis();

        // Кулдаун между затяжками
        Long last = cooldowns.get(uuid);
        // Puffs within 3 seconds of the last accepted one are dropped silently; the timestamp
        // moves only when a puff is accepted. Puffs at 0 s and 2.9 s give one puff.
        if (last != null && now - last < PUFF_COOLDOWN) return;
        cooldowns.put(uuid, now);

        // Частицы дыма
        spawnPipeSmoke(player);

        // Звук затяжки
        player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.12f, 1.8f);

        // Проверка риска пожара — делегируем в FireHazardManager.
        plugin.getFireHazardManager().checkFireRisk(player);

        // Дым изо рта чуть позже (имитация выдоха)
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The exhale runs 16 ticks (0.8 s) later, and the player may have left by then.
            if (!player.isOnline()) return;
            spawnPipeExhale(player);
            player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.15f, 1.0f);
        }, 16L);

        // Эффекты (через существующую систему с множителем)
        applyPipeEffects(player, pipeData);

        // Расходуем заряд. Spent after the effects, so the last puff still reads the loaded
        // tobacco, which puff() clears when the pipe empties.
        pipeData.puff();

        // Actionbar: осталось зарядов или пусто
        Component bar = pipeData.isEmpty()
                ? plugin.getLanguageManager().get("pipe_empty_actionbar")
                : plugin.getLanguageManager().get("pipe_charges_actionbar",
                        Placeholder.unparsed("charges", String.valueOf(pipeData.getChargesLeft())),
                        Placeholder.unparsed("max",     String.valueOf(pipeData.getMaxCharges())));
        player.sendActionBar(bar);

        // Обновляем предмет с новыми данными
        ItemStack updated = plugin.getItemManager().createPipeItem(pipeData);
        // Rebuilt after applyPipeEffects, so the tobacco event above still receives the pre-puff
        // item.
        player.getInventory().setItemInMainHand(updated);

        // Мастерство: курение трубки +0.001
        plugin.getPlayerDataManager().getData(uuid).addMastery(0.001);
    }

    /**
     * Применяет эффекты курения трубки
     * с множителем PIPE и учётом blend.
     */
    private void applyPipeEffects(Player player, PipeData pipeData) {
        UUID        uuid = player.getUniqueId();
        PlayerData  data = plugin.getPlayerDataManager().getData(uuid);
        // Every puff resets the pre-warning flag and lung recovery progress.
        data.setPreWarningSent(false);
        data.resetLungRecoveryProgress();

        // Гарантируем предрасположенность
        if (!data.isPredispositionGenerated()) {
            // Predisposition is generated lazily, before applyTypeEffectsSimple reads it.
            plugin.getPlayerDataManager().generatePredisposition(data);
        }

        double pipeMult = SmokableType.PIPE.getEffectMultiplier();

        BlendData blend = pipeData.getBlendData();
        if (blend != null) {
            // Смешанный табак — применяем эффекты обоих типов
            applyTypeEffectsSimple(player, data, blend.getPrimary(),   pipeMult * 0.5);
            // Each blend component gets half the pipe multiplier. Tolerance is split by ratio
            // instead; ratios 0.7/0.3 with 0.05 per smoke give 0.035 and 0.015.
            applyTypeEffectsSimple(player, data, blend.getSecondary(), pipeMult * 0.5);

            double tolPerSmoke = plugin.getConfigManager().getTolerancePerSmoke();
            data.addTolerance(blend.getPrimary(),   tolPerSmoke * blend.getPrimaryRatio());
            data.addTolerance(blend.getSecondary(), tolPerSmoke * blend.getSecondaryRatio());
        } else {
            // Обычный табак
            if (pipeData.getLoadedType() != null) {
                // Without a blend or loaded type, no effects or tolerance apply, but the puff can
                // still count below.
                applyTypeEffectsSimple(player, data, pipeData.getLoadedType(), pipeMult);
                data.addTolerance(pipeData.getLoadedType(),
                        plugin.getConfigManager().getTolerancePerSmoke());
            }
        }

        // Считаем курение при завершении трубки (когда заряд исчерпан)
        if (pipeData.getChargesLeft() <= 1) {
            // Counted only on the puff that empties the pipe, so one packing counts as one smoke.
            data.incrementTotalSmoked();
            data.setLastSmokeTime(System.currentTimeMillis());
            data.resetOnlineSoberSeconds();
            data.damageLungRecovery();

            // The type falls back to the blend's primary, then to VANILLA.
            CigaretteType smokedType = pipeData.getLoadedType() != null
                    ? pipeData.getLoadedType()
                    : (blend != null ? blend.getPrimary() : CigaretteType.VANILLA);

            plugin.getAddictionCalculator().onSmoked(
                    data,
                    smokedType,
                    CigaretteQuality.STANDARD,
                    false,
                    SmokableType.PIPE.getEffectMultiplier()
            );

            plugin.getLungDamageManager().updateLungHealth(player, data);
        }

        // Saved on every puff, not only when the pipe empties.
        plugin.getPlayerDataManager().save(uuid);

        // Пассивное курение для игроков рядом
        plugin.getPassiveSmokingManager().notifyNearby(
                player, PassiveSmokingManager.SmokeSource.PIPE);

        // Кастомное событие для внешних плагинов
        plugin.getServer().getPluginManager().callEvent(
            new BrarevikTobaccoEvent(
                    BrarevikTobaccoEvent.Action.PIPE_PUFF,
                    player, player.getLocation(),
                    player.getInventory().getItemInMainHand()
            )
        );
    }

    /**
     * Упрощённое применение эффектов одного типа табака для трубки
     * с учётом толерантности и предрасположенности.
     */
    private void applyTypeEffectsSimple(Player player, PlayerData data,
                                         CigaretteType type, double mult) {
        int pred = data.getPredisposition(type);
        double tol = data.getTolerance(type);
        // Tolerance 0.5 gives 0.65. High tolerance can make this negative, and the 40-tick floor
        // below then applies.
        double tolMult = 1.0 - tol * 0.7;

        // Отвращение: при очень низкой предрасположенности — только тошнота
        if (pred <= -2) {
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.NAUSEA, 60, 0, true, false, false));
            return;
        }

        // Negative predisposition scales by 0.3; multiplier 1.0, tolerance 0.5 and predisposition
        // -1 give 0.195.
        double finalMult = mult * tolMult * (pred >= 0 ? 1.0 : 0.3);
        boolean isFav = pred >= 2;

        for (SmokeEffect effect : plugin.getConfigManager().getSmokeEffects(type)) {
            int amp = effect.getAmplifier();
            int duration;

            // Side effects ignore every multiplier and the favourite bonus.
            if (effect.isSideEffect()) {
                duration = effect.getBaseDuration() * 20;
            } else {
                // At least 40 ticks; a 10 s base at 0.195 gives 39, raised to 40.
                duration = Math.max(40, (int) (effect.getBaseDuration() * 20 * finalMult));
                if (isFav) amp += effect.getFavoriteBonusAmplifier();
            }

            // Ambient with no particles; the icon shows only for non-side effects.
            player.addPotionEffect(new PotionEffect(
                    effect.getEffectType(), duration, amp,
                    true, false, !effect.isSideEffect()));
        }
    }

    /**
     * Дым у рта при затяжке из трубки.
     */
    private void spawnPipeSmoke(Player player) {
        Location hand = player.getEyeLocation().clone();
        Vector dir = hand.getDirection().normalize();
        // 0.3 blocks ahead of the eyes.
        hand.add(dir.multiply(0.3));
        hand.add(0, -0.2, 0); // Чуть ниже глаз — уровень рта
        player.getWorld().spawnParticle(
                Particle.SMOKE,
                hand,
                3, 0.02, 0.02, 0.02, 0.01);
    }

    /**
     * Отложенный выдох дыма.
     */
    private void spawnPipeExhale(Player player) {
        Location eyeLoc = player.getEyeLocation().clone();
        Vector dir = eyeLoc.getDirection().normalize();
        Location p1 = eyeLoc.clone().add(dir.multiply(0.3));

        // CAMPFIRE_COSY_SMOKE — более плотный дым
        player.getWorld().spawnParticle(
                Particle.CAMPFIRE_COSY_SMOKE,
                p1, 4, 0.04, 0.03, 0.04, 0.006);
    }

    /**
     * Очистить состояние при выходе.
     */
    public void cleanup(UUID uuid) {
        // Called on quit so the cooldown map does not keep entries for players who have left.
        cooldowns.remove(uuid);
    }
}

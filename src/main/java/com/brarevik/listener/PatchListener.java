/*
 * Handles a right-click with a nicotine patch in the main hand and either refuses it or applies
 * it. A refusal comes when the player has no addiction stage, a patch is still active, or the
 * cooldown since the last application has not run out; each case sends its own message. Applying
 * stores the current time as the patch time, stops the running withdrawal effects, takes one patch
 * unless the player is in creative, removes six debuff potion effects and starts the item
 * cooldown. It then saves the player data.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.data.PlayerData;

import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Обрабатывает ПКМ с никотиновым пластырем в руке.
 *
 * <ul>
 *   <li>Блокировка: {@code patch-cooldown-minutes} x 60 x 1000 мс с момента нанесения.</li>
 *   <li>Удаляет только реальные debuff-эффекты — Slowness, Weakness, Mining Fatigue,
 *       Nausea, Hunger, Darkness.</li>
 *   <li>Пластырь НЕ лечит зависимость, только скрывает симптомы.</li>
 * </ul>
 */
public class PatchListener implements Listener {

    private final Brarevik plugin;

    public PatchListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPatchUse(PlayerInteractEvent event) {
        // Only right-clicks count, whether on air or on a block; left-clicks and physical actions
        // are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The interact event can fire once for each hand, so the off-hand call is dropped and one
        // click is handled only once.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player             = event.getPlayer();
        org.bukkit.inventory.ItemStack item = player.getInventory().getItemInMainHand();

        if (!plugin.getItemManager().isNicotinePatch(item)) return;

        // Cancelled even when the patch is then refused, so the item or the clicked block never
        // gets its normal use.
        event.setCancelled(true);

        UUID       uuid     = player.getUniqueId();
        PlayerData data     = plugin.getPlayerDataManager().getData(uuid);
        // The 60L and 1000L make this long arithmetic; for example, 30 minutes gives 1,800,000 ms.
        long       cooldownMs = plugin.getConfigManager().getPatchCooldownMinutes() * 60L * 1000L;

        // Уровень 0 — пластырь ещё не нужен
        if (data.getAddictionStage() <= 0) {
            player.sendMessage(plugin.getLanguageManager().get("patch_no_need"));
            return;
        }

        // Пластырь уже активен
        if (data.isPatchActive()) {
            // Whole seconds are split into zero-padded minutes and seconds; for example, 125,900
            // ms gives 125 s, shown as 02:05.
            long remainingSec = data.getPatchRemainingMs() / 1000L;
            long min          = remainingSec / 60L;
            long sec          = remainingSec % 60L;
            player.sendMessage(plugin.getLanguageManager().get("patch_already_active",
                    Placeholder.unparsed("min", String.format("%02d", min)),
                    Placeholder.unparsed("sec", String.format("%02d", sec))));
            return;
        }

        // Кулдаун
        long timeSincePatch = System.currentTimeMillis() - data.getPatchAppliedTime();
        // A stored time of 0 means no patch was ever applied, which skips the cooldown. The
        // cooldown is counted from the moment of application, so it overlaps the active period.
        if (data.getPatchAppliedTime() > 0 && timeSincePatch < cooldownMs) {
            long cdLeftSec = (cooldownMs - timeSincePatch) / 1000L;
            long min       = cdLeftSec / 60L;
            long sec       = cdLeftSec % 60L;
            player.sendMessage(plugin.getLanguageManager().get("patch_cooldown",
                    Placeholder.unparsed("min", String.format("%02d", min)),
                    Placeholder.unparsed("sec", String.format("%02d", sec))));
            // Seconds become ticks at 20 per second, so 90 s left gives 1800 ticks on the item's
            // cooldown.
            player.setCooldown(item.getType(), (int) (cdLeftSec * 20));
            return;
        }

        // ── Нанесение пластыря ────────────────────────────────────────────────

        // Фиксируем время нанесения пластыря.
        data.setPatchAppliedTime(System.currentTimeMillis());

        // Отменяем текущие эффекты ломки — они больше не нужны.
        plugin.getWithdrawalEffectsManager().cleanup(uuid);

        // Creative players keep the patch.
        if (player.getGameMode() != GameMode.CREATIVE) {
            item.setAmount(item.getAmount() - 1);
        }

        // Убираем только реальные отрицательные эффекты.
        PotionEffectType[] debuffs = {
            PotionEffectType.SLOWNESS,
            PotionEffectType.WEAKNESS,
            PotionEffectType.MINING_FATIGUE,
            PotionEffectType.NAUSEA,
            PotionEffectType.HUNGER,
            PotionEffectType.DARKNESS
        };
        // Only effects the player actually has are removed.
        for (PotionEffectType effect : debuffs) {
            if (player.hasPotionEffect(effect)) {
                player.removePotionEffect(effect);
            }
        }

        player.playSound(player.getLocation(),
                org.bukkit.Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.7f, 1.2f);
        player.sendMessage(plugin.getLanguageManager().get("patch_applied"));
        player.sendMessage(plugin.getLanguageManager().get("patch_not_cure"));

        plugin.getAnalyticsManager().recordPatchUsed();

        // Кулдаун на использование следующего пластыря.
        player.setCooldown(item.getType(), (int) (cooldownMs / 50L));

        // Saved so the new patch time persists.
        plugin.getPlayerDataManager().save(uuid);
    }
}

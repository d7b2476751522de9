/*
 * Blocks sleeping for players whose psychological stage is 3 or higher, reading that stage from
 * the per-player data the plugin keeps. onBedEnter decides whether to cancel the bed entry.
 * denyBed then sends a random message from the pool for the stage, plays a sound and grants the
 * INSOMNIA achievement, and at stage 4 or above it schedules a follow-up hint.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.PlayerData;

import java.util.Random;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;

public class InsomniaListener implements Listener {

    private final Brarevik plugin;
    private final Random random = new Random();

    private static final String[] INSOMNIA_4_KEYS = {
        "insomnia_severe_1", "insomnia_severe_2",
        "insomnia_severe_3", "insomnia_severe_4"
    };

    private static final String[] INSOMNIA_3_KEYS = {
        "insomnia_moderate_1", "insomnia_moderate_2", "insomnia_moderate_3"
    };

    public InsomniaListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBedEnter(PlayerBedEnterEvent event) {
        // If another listener has already refused the bed, this returns early so the player gets
        // no second message and no second achievement grant.
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
        int stage = data.getPsychologicalStage();

        if (stage < 3) return;

        // A grace period or an active patch exempts the player, even at stage 4 or above.
        if (plugin.getWithdrawalTask().isInGracePeriod(data)) return;

        if (data.isPatchActive()) return;

        if (stage >= 4) {

            event.setCancelled(true);
            denyBed(player, stage);
            return;
        }

        // Only stage 3 reaches this point, because lower stages and stage 4 or above returned
        // earlier, so about half of stage 3 attempts are refused.
        if (random.nextDouble() < 0.50) {
            event.setCancelled(true);
            denyBed(player, stage);
        }
    }

    private void denyBed(Player player, int stage) {
        String[] pool = stage >= 4 ? INSOMNIA_4_KEYS : INSOMNIA_3_KEYS;
        String key = pool[random.nextInt(pool.length)];
        player.sendMessage(plugin.getLanguageManager().get(key));
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.3f, 0.5f);
        plugin.getAchievementManager().grant(player, BrarevikAchievement.INSOMNIA);

        if (stage >= 4) {
            // 40 ticks is two seconds at the normal 20 ticks per second. The player may leave
            // within that time, so the task checks isOnline before sending.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                player.sendMessage(plugin.getLanguageManager().get("insomnia_hint"));
            }, 40L);
        }
    }
}

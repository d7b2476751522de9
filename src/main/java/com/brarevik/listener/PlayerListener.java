package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.data.PlayerData;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerLoginConnection;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;

import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Загружает и выгружает данные игроков,
 * обрабатывает стрессовые события (смерть, сильный урон, убийство) при ломке.
 */
public class PlayerListener implements Listener {

    private final Brarevik plugin;

    public PlayerListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    // preload вызывается до того, как Bukkit создаёт экземпляр Player.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Preloads while the login is async and before the Player exists, so getData on join finds
        // the data. A login refused at this stage gets no quit, so nothing is preloaded for it.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        plugin.getPlayerDataManager().preload(event.getUniqueId());
    }

    @EventHandler
    public void onLoginDenied(PlayerConnectionValidateLoginEvent event) {
        // Only denied logins matter here. Preloaded data is discarded because no quit event will
        // unload it.
        if (event.isAllowed()) return;

        UUID uuid = null;
        // The UUID comes from whichever connection type is present; any other type discards
        // nothing.
        if (event.getConnection() instanceof
                PlayerLoginConnection login) {
            uuid = login.getAuthenticatedProfile().getId();
        } else if (event.getConnection() instanceof
                PlayerConfigurationConnection configuration) {
            uuid = configuration.getProfile().getId();
        }

        if (uuid != null) {
            plugin.getPlayerDataManager().discardPreloaded(uuid);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        PlayerData data = plugin.getPlayerDataManager()
                .getData(event.getPlayer().getUniqueId());

        // Обновляем состояние лёгких игрока.
        plugin.getLungDamageManager().updateLungHealth(event.getPlayer(), data);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        plugin.getSmokingListener().handleDisconnect(uuid);
        plugin.getWithdrawalEffectsManager().cleanup(uuid);
        plugin.getCoughManager().cleanup(uuid);
        plugin.getBreathingListener().cleanup(uuid);
        plugin.getPackingListener().cleanup(uuid);
        plugin.getHookahListener().cleanup(uuid);
        plugin.getPipeListener().cleanup(uuid);
        plugin.getWithdrawalTask().cleanup(uuid);
        // Player data is unloaded last, after every per-player cleanup above.
        plugin.getPlayerDataManager().unload(uuid);
    }

    /**
     * Стресс при смерти: на стадии 2+ последняя затяжка сдвигается на 15 минут назад.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());

        // Below stage 2 a death changes nothing and nothing is saved.
        if (data.getAddictionStage() >= 2) {
            // Стресс: сдвигаем последнюю затяжку на 15 минут назад.
            data.setLastSmokeTime(data.getLastSmokeTime() - 15 * 60 * 1_000L);
            player.sendMessage(plugin.getLanguageManager()
                    .get("withdrawal_stress_death"));
            player.playSound(player.getLocation(),
                    org.bukkit.Sound.ENTITY_WARDEN_HEARTBEAT, 0.8f, 0.8f);

            // Сигнализируем что стадии могли ускориться.
            data.checkAndTriggerPhysicalStageUp(player);
            // Stage checks run after the shift so the earlier last-smoke time is seen at once.
            data.checkAndTriggerPsychologicalStageUp(player);
            // Saved only when the stress shift happened.
            plugin.getPlayerDataManager().save(player.getUniqueId());
        }
    }

    /**
     * Стресс от урона: на стадии 2+ удар, опускающий здоровье с выше 6 до 6 или ниже,
     * сдвигает последнюю затяжку на 5 минут назад.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Only players are handled.
        if (!(event.getEntity() instanceof Player player)) return;

        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());

        if (data.getAddictionStage() < 2) return;

        // Прогнозируемое здоровье после текущего удара.
        double predictedHp = player.getHealth() - event.getFinalDamage();
        // Fires only when this hit takes health from above 6 to 6 or below; 10 HP minus 5 damage
        // triggers, while a player already at 6 or less does not. Cancelled hits are skipped.
        if (predictedHp > 6.0 || player.getHealth() <= 6.0) return;

        // Абстиненция.
        data.setLastSmokeTime(data.getLastSmokeTime() - 5 * 60 * 1_000L);
        player.sendMessage(plugin.getLanguageManager()
                .get("withdrawal_stress_damage"));
        player.playSound(player.getLocation(),
                org.bukkit.Sound.ENTITY_WARDEN_HEARTBEAT, 0.6f, 1.0f);

        data.checkAndTriggerPhysicalStageUp(player);
        data.checkAndTriggerPsychologicalStageUp(player);
        plugin.getPlayerDataManager().save(player.getUniqueId());
    }

    /**
     * Стресс от убийства: на стадии 2+ убийство животного, жителя или игрока
     * сдвигает последнюю затяжку на 5 минут назад.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        // Only deaths with a player killer are handled.
        if (event.getEntity().getKiller() == null) return;
        Player player = event.getEntity().getKiller();

        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
        if (data.getAddictionStage() >= 2) {
            LivingEntity entity = event.getEntity();
            // Only animals, villagers and players count; hostile mobs cause no stress.
            boolean isPeaceful = entity instanceof Animals || entity instanceof Villager || entity instanceof Player;
            if (isPeaceful) {
                // Убийство мирного существа вызывает стресс и ускоряет ломку на 5 минут.
                data.setLastSmokeTime(data.getLastSmokeTime() - 5 * 60 * 1_000L);
                player.sendMessage(plugin.getLanguageManager()
                        .get("withdrawal_stress_kill"));
                player.playSound(player.getLocation(),
                        org.bukkit.Sound.ENTITY_WARDEN_HEARTBEAT, 0.6f, 1.1f);

                // Сигнализируем стадиям об утечке времени.
                data.checkAndTriggerPhysicalStageUp(player);
                data.checkAndTriggerPsychologicalStageUp(player);
                plugin.getPlayerDataManager().save(player.getUniqueId());
            }
        }
    }
}

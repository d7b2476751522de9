/*
 * On respawn, reapplies the player's lung damage from their stored PlayerData through the lung
 * damage manager. MONITOR priority lets every other respawn handler run first.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * A respawned player's MAX_HEALTH is back to its base value, so the lung damage is applied again.
 */
public class DeathListener implements Listener {

    private final Brarevik plugin;

    public DeathListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        plugin.getLungDamageManager().updateLungHealth(player,
                plugin.getPlayerDataManager().getData(player.getUniqueId()));
    }
}

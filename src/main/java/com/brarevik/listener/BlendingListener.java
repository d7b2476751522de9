/*
 * Turns the plug-in's blending table item into a registered station when it is placed. A main-hand
 * right-click on the table's Interaction entity opens a BlendingTableGui. The clicked entity's id
 * is mapped back to a block location through the station manager. A per-location time lock stops a
 * quick repeated click from opening the GUI again within 200 ms.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.gui.BlendingTableGui;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Places blending tables and opens their GUI when a player right-clicks one.
 */
public class BlendingListener implements Listener {

    private final Brarevik plugin;
    /** Keyed by table location: a click locks the table for everyone for LOCK_MS. */
    private final Map<Location, Long> interactLock = new HashMap<>();
    private static final long LOCK_MS = 200;

    public BlendingListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true and records the current time only when no click on this location was accepted
     * within LOCK_MS. For example, clicks at t=1000 and t=1150 give true and then false, and a
     * click at t=1200 is accepted again. The lock is per table, not per player.
     */
    private boolean tryLock(Location loc) {
        long now = System.currentTimeMillis();
        Long last = interactLock.get(loc);
        if (last != null && now - last < LOCK_MS) return false;
        interactLock.put(loc, now);
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Any other placed block passes untouched; only the plug-in's blending table item creates
        // a station.
        if (!plugin.getItemManager().isBlendingTable(event.getItemInHand())) return;
        plugin.getStationManager().createBlendingTable(event.getBlock().getLocation());
        if (plugin.getConfigManager().isShowPlantMessages()) {
            event.getPlayer().sendMessage(plugin.getLanguageManager().get("station_blending_placed"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // PlayerInteractEntityEvent fires once per hand, so the off-hand call is dropped and one
        // click is handled once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Interaction interaction)) return;
        Location loc = plugin.getStationManager().getInteractionLocation(interaction.getUniqueId());
        // Interaction entities the station manager does not know, or that belong to another kind
        // of station, are left to other listeners.
        if (loc == null || !plugin.getStationManager().isBlendingTable(loc)) return;

        Player player = event.getPlayer();
        // A drying timer in hand is left to UtilityItemListener.
        if (plugin.getItemManager().isDryingTimer(player.getInventory().getItemInMainHand())) return;

        // The event is cancelled before the lock check, so a click the lock swallows still does
        // not fall through to other handling.
        event.setCancelled(true);
        if (!tryLock(loc)) return;
        new BlendingTableGui(player, plugin).open();
    }
}

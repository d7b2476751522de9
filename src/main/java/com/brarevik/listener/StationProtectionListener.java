/*
 * Cancels any BlockBreakEvent at a location the station manager knows as any of its eleven station
 * kinds. StationBreakCheckEvent, a subclass of BlockBreakEvent, is let through untouched.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.station.StationBreakCheckEvent;
import com.brarevik.station.StationManager;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * A station's block is removed only by dismantling it through its Interaction entity. Any other
 * break of that block, such as a creative player breaking the barrier, is cancelled.
 */
public class StationProtectionListener implements Listener {

    private final Brarevik plugin;

    public StationProtectionListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * At HIGHEST this cancellation comes after lower-priority handlers have run.
     * BreathingListener, at MONITOR with ignoreCancelled, then skips the break and counts no
     * mining.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // The dismantling probe itself must pass.
        if (event instanceof StationBreakCheckEvent) return;
        Location loc = event.getBlock().getLocation();
        StationManager sm = plugin.getStationManager();
        // Every lookup uses the exact block location. Kinds kept as objects are found by a
        // non-null result, and the rest by their boolean checks. A station kind missing from this
        // list has a block that breaks normally.
        if (sm.getDryingStation(loc)    != null
                || sm.getRollingStation(loc)   != null
                || sm.isCuttingTable(loc)
                || sm.isInfuser(loc)
                || sm.isBlendingTable(loc)
                || sm.getAutoDryingRack(loc)   != null
                || sm.getCuttingMachine(loc)   != null
                || sm.getRollingPress(loc)     != null
                || sm.getPackingPress(loc)     != null
                || sm.getPackingStation(loc)   != null
                || sm.getHookahStation(loc)    != null) {
            event.setCancelled(true);
        }
    }
}

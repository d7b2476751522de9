package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.PlayerData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class PassiveSmokingManager implements Listener {

    /** What kind of burn is making the air. Keys are language keys. */
    public enum SmokeSource {
        /**
         * Cigarette, cigar and pipe share the same messages; only hookah has its own.
         */
        CIGARETTE("passive_smoke_addicted", "passive_smoke_clean"),
        CIGAR("passive_smoke_addicted", "passive_smoke_clean"),
        PIPE("passive_smoke_addicted", "passive_smoke_clean"),
        HOOKAH("hookah_passive_addicted", "hookah_passive_normal");

        private final String addictedKey;
        private final String cleanKey;

        SmokeSource(String addictedKey, String cleanKey) {
            this.addictedKey = addictedKey;
            this.cleanKey = cleanKey;
        }

        public String getAddictedKey() {
            return addictedKey;
        }

        public String getCleanKey() {
            return cleanKey;
        }
    }

    public static final double DEFAULT_RADIUS = 8.0;
    private static final long COOLDOWN = 60_000;

    private final Brarevik plugin;
    /**
     * Last notice time per bystander UUID, shared by every smoker and source.
     */
    private final Map<UUID, Long> notifyCooldown;

    public PassiveSmokingManager(Brarevik plugin) {
        this.plugin = plugin;
        this.notifyCooldown = new HashMap<>();
    }

    @EventHandler
    public void onSmoke(PlayerInteractEvent event) {
        // RIGHT_CLICK_AIR/BLOCK fire once per hand, so gate on the main-hand event only.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;
        if (event.getHand() != EquipmentSlot.HAND)
            return;

        Player smoker = event.getPlayer();
        // Only a player the SmokingListener currently marks as smoking spreads smoke from a click.
        if (!plugin.getSmokingListener().isSmoking(smoker.getUniqueId()))
            return;

        // Only a real burn (cigarette in main hand) sends smoke toward bystanders.
        if (!plugin.getItemManager().isCigarette(smoker.getInventory().getItemInMainHand()))
            return;

        notifyNearby(smoker, SmokeSource.CIGARETTE);
    }

    /**
     * Notifies players within {@link #DEFAULT_RADIUS}. Addicted non-patch players
     * get the unsettling version; clean players get a mild note about the smoke.
     */
    public void notifyNearby(Player smoker, SmokeSource source) {
        // Uses an 8-block radius.
        notifyNearby(smoker, source, DEFAULT_RADIUS);
    }

    /**
     * @param radius half-size of the box around the smoker in which players are notified
     */
    public void notifyNearby(Player smoker, SmokeSource source, double radius) {
        long now = System.currentTimeMillis();

        // A box, not a sphere: corners lie farther than radius from the smoker.
        for (Entity entity : smoker.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof Player nearby) || nearby.equals(smoker))
                continue;

            UUID nearbyUuid = nearby.getUniqueId();
            Long last = notifyCooldown.get(nearbyUuid);
            // One notice per bystander per 60 s, so several nearby smokers do not stack messages.
            if (last != null && now - last < COOLDOWN)
                continue;
            // Stamped before the stage checks, so a bystander who gets no message is still put on
            // cooldown.
            notifyCooldown.put(nearbyUuid, now);

            PlayerData data = plugin.getPlayerDataManager().getData(nearbyUuid);

            // Patch-wearers and players in the withdrawal grace period don't feel the
            // craving; they fall through to the checks below.
            if (data.getAddictionStage() >= 2 && !data.isPatchActive()
                    && !plugin.getWithdrawalTask().isInGracePeriod(data)) {
                nearby.sendMessage(plugin.getLanguageManager().get(source.getAddictedKey()));
                continue;
            }

            // Cigarette/cigar/pipe smoke only reaches clean players; hookah smoke also
            // reaches players with a mild or shielded dependency.
            if (data.getAddictionStage() != 0 && source != SmokeSource.HOOKAH)
                continue;

            nearby.sendMessage(plugin.getLanguageManager().get(source.getCleanKey()));
        }
    }
}

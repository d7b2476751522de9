/*
 * Runs the packing machine as a staged workflow driven by right-clicks on an Interaction entity
 * that the StationManager maps back to a station location. Each click is dispatched by the
 * station's state. A finished station is emptied into a cigarette pack, a station ready to crank
 * advances one crank, an empty one takes cigarettes, and a loaded one without a dye takes a dye.
 * Every change to a station is saved through the database manager at once, and crank clicks are
 * rate-limited per player with an in-memory map of timestamps.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.station.PackingPress;
import com.brarevik.station.PackingStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.DyeColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PackingListener implements Listener {

    private final Brarevik plugin;
    /**
     * Holds the last accepted crank time per player in epoch milliseconds. Entries live only in
     * memory and are removed by cleanup.
     */
    private final Map<UUID, Long> crankCooldown = new HashMap<>();
    private static final long CRANK_COOLDOWN_MS = 800L;

    public PackingListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlace(BlockPlaceEvent event) {
        // Only a placement that no listener cancelled registers a station, so a refused placement
        // leaves no station behind.
        if (event.isCancelled()) return;
        ItemStack item = event.getItemInHand();
        if (!plugin.getItemManager().isPackingMachine(item)) return;
        plugin.getStationManager().addPackingStation(new PackingStation(event.getBlock().getLocation()));
        event.getPlayer().sendMessage(plugin.getLanguageManager().get("packing_placed"));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPackingInteractEntity(PlayerInteractEntityEvent event) {
        // Entity interaction fires for each hand, and only the main-hand event is handled.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Entity entity = event.getRightClicked();
        if (!(entity instanceof Interaction)) return;

        Location loc = plugin.getStationManager().getInteractionLocation(entity.getUniqueId());
        // Entities not linked to a location, or linked to one that is not a packing station, are
        // left uncancelled.
        if (loc == null) return;
        PackingStation station = plugin.getStationManager().getPackingStation(loc);
        if (station == null) return;

        // Cancelled once the entity is confirmed as a packing station, even when no branch below
        // acts.
        event.setCancelled(true);
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();

        // The order matters: done is checked before ready-to-crank, and loading happens only when
        // neither holds. A click therefore never loads into a station that is cranking or waiting
        // to be emptied.
        if (station.isDone()) {
            collectPack(player, station);
            return;
        }

        if (station.isReadyToCrank()) {
            handleCrank(player, station);
            return;
        }

        if (!station.hasItems()) {
            if (!plugin.getItemManager().isCigarette(hand)) {
                player.sendMessage(plugin.getLanguageManager().get("packing_hint_cigarettes"));
                return;
            }
            if (!plugin.getItemManager().isFreshCigarette(hand)) {
                player.sendMessage(plugin.getLanguageManager().get("packing_only_fresh"));
                return;
            }
            loadCigarettes(player, station, hand);
            return;
        }

        // If the station has items and already has a dye but is neither ready to crank nor done,
        // the click does nothing.
        if (station.hasItems() && station.getDyeColor() == null) {
            DyeColor dye = getDyeColor(hand);
            if (dye == null) {
                player.sendMessage(plugin.getLanguageManager().get("packing_hint_dye"));
                return;
            }
            loadDye(player, station, hand, dye);
            return;
        }
    }

    private void loadCigarettes(Player player, PackingStation station, ItemStack hand) {
        // At most one pack's worth is taken. A stack larger than CIGARETTES_PER_PACK keeps the
        // rest in hand, and a smaller stack is loaded whole.
        int amount = Math.min(hand.getAmount(), PackingPress.CIGARETTES_PER_PACK);
        List<ItemStack> cigs = new ArrayList<>();
        for (int i = 0; i < amount; i++) {
            ItemStack single = hand.clone();
            single.setAmount(1);
            cigs.add(single);
        }
        station.loadCigarettes(cigs);
        // Clears any earlier dye, so the colour is always chosen after loading.
        station.setDyeColor(null);

        // Creative players keep their stack, the same as in loadDye below.
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - amount);
        }

        player.playSound(player.getLocation(), Sound.BLOCK_BARREL_OPEN, 0.7f, 1.2f);
        player.sendMessage(plugin.getLanguageManager().get("packing_cigs_loaded",
                Placeholder.unparsed("amount", String.valueOf(amount))));
        plugin.getDatabaseManager().savePackingStation(station);
    }

    private void loadDye(Player player, PackingStation station, ItemStack hand, DyeColor dye) {
        station.setDyeColor(dye);

        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
        }

        String colorName = plugin.getItemManager().formatDyeColor(dye);
        player.playSound(player.getLocation(), Sound.BLOCK_BARREL_CLOSE, 0.7f, 1.0f);
        player.sendMessage(plugin.getLanguageManager().get("packing_dye_loaded",
                Placeholder.unparsed("color", colorName)));
        plugin.getDatabaseManager().savePackingStation(station);
    }

    private void handleCrank(Player player, PackingStation station) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastCrank = crankCooldown.get(uuid);

        // Clicks within 800 ms of the last accepted crank are ignored silently. The timestamp is
        // not updated on those clicks, so repeated clicking does not extend the wait.
        if (lastCrank != null && now - lastCrank < CRANK_COOLDOWN_MS) return;

        crankCooldown.put(uuid, now);
        station.decrementCrank();
        int remaining = station.getCranksRemaining();

        // The pitch rises by 0.1 for each completed crank out of five: 4 remaining gives 0.9, and
        // 0 remaining gives 1.3.
        float pitch = 0.8f + ((5 - remaining) * 0.1f);
        player.playSound(player.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 0.6f, pitch);
        Location loc = station.getLocation();
        loc.getWorld().spawnParticle(Particle.CRIT,
                loc.getX() + 0.5, loc.getY() + 1.0, loc.getZ() + 0.5,
                8, 0.2, 0.1, 0.2, 0.05);

        // Saved after every crank, so progress is stored even partway through.
        plugin.getDatabaseManager().savePackingStation(station);

        if (remaining > 0) {
            // For example, with 3 cranks remaining, done is 2 and the bar reads [■■□□□].
            int done = 5 - remaining;
            StringBuilder bar = new StringBuilder("  [");
            for (int i = 0; i < 5; i++) bar.append(i < done ? "■" : "□");
            bar.append("]  ");
            player.sendActionBar(plugin.getLanguageManager().get("packing_crank_progress",
                    Placeholder.unparsed("bar", bar.toString())));
        } else {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.5f, 1.5f);
            player.sendActionBar(plugin.getLanguageManager().get("packing_crank_done"));
            player.sendMessage(plugin.getLanguageManager().get("packing_ready_collect"));
        }
    }

    private void collectPack(Player player, PackingStation station) {
        // Copied before station.clear(), so the count in the message reflects the cigarettes that
        // went into the pack.
        List<ItemStack> cigarettes = new ArrayList<>(station.getLoadedCigarettes());
        DyeColor color = station.getDyeColor();
        ItemStack pack = plugin.getItemManager().createCigarettePack(cigarettes, color);

        // addItem returns whatever it could not fit, keyed by argument index, and those stacks are
        // dropped at the player.
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(pack);
        overflow.values().forEach(leftover ->
                player.getWorld().dropItemNaturally(player.getLocation(), leftover));

        station.clear();
        plugin.getDatabaseManager().savePackingStation(station);
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 0.8f);
        player.sendMessage(plugin.getLanguageManager().get("packing_collected",
                Placeholder.unparsed("count", String.valueOf(cigarettes.size()))));
    }

    private DyeColor getDyeColor(ItemStack item) {
        if (item == null) return null;
        String name = item.getType().name();
        if (!name.endsWith("_DYE")) return null;
        // For example, LIGHT_BLUE_DYE becomes LIGHT_BLUE and maps to DyeColor.LIGHT_BLUE. A name
        // with no matching constant throws, and the method returns null.
        String colorPart = name.replace("_DYE", "");
        try {
            return DyeColor.valueOf(colorPart);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Location normalize(Location loc) {
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Removes the player's cooldown entry, so the map does not keep one for every player who has
     * ever cranked.
     */
    public void cleanup(UUID uuid) {
        crankCooldown.remove(uuid);
    }
}

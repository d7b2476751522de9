/*
 * Turns block placements and right-clicks on interaction entities into actions on four kinds of
 * processing station: an auto drying rack, a cutting machine, a rolling press and a packing press.
 * Placing an item the item manager recognises as one of these registers a new station object at
 * the placed block's location with the station manager. A right-click on an Interaction entity is
 * mapped through the station manager to a location, then to whichever station lives there, and the
 * item in the main hand picks the action: add fuel, load an ingredient, show a status readout or
 * print a usage hint. Each loading path edits the station's fields directly, gives back or drops
 * any displaced items, re-checks readiness for the two presses and then saves the station through
 * the database manager. A per-location timestamp map throttles clicks so each station accepts at
 * most one click per 300 ms.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.BrarevikColors;
import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.PlayerData;
import com.brarevik.data.TobaccoType;
import com.brarevik.station.AutoDryingRack;
import com.brarevik.station.CuttingMachine;
import com.brarevik.station.PackingPress;
import com.brarevik.station.RollingPress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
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

/**
 * Stateless apart from the click throttle map; all station state lives in the station objects held
 * by the station manager, and this listener only reads and writes their fields.
 */
public class MachineListener implements Listener {

    /**
     * Gives access to the item, station, language, config, player data and database managers that
     * every handler goes through.
     */
    private final Brarevik plugin;
    /**
     * Holds the time in milliseconds of the last accepted click for each station location; a
     * location's entry is created on its first accepted click and then only overwritten by later
     * accepted ones.
     */
    private final Map<Location, Long> interactLock = new HashMap<>();
    /**
     * Minimum gap in milliseconds between two accepted clicks on the same station.
     */
    private static final long LOCK_MS = 300;

    public MachineListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false when the last accepted click at this location was under LOCK_MS ago, otherwise
     * stores the current time and returns true. A rejected click does not refresh the stored time,
     * so spam cannot extend the lock. Example: accepted at t=1000, a click at 1200 is refused (200
     * < 300), and one at 1300 is accepted because 300 is not below 300.
     */
    private boolean tryLock(Location loc) {
        long now = System.currentTimeMillis();
        Long last = interactLock.get(loc);
        if (last != null && (now - last) < LOCK_MS) {
            return false;
        }
        interactLock.put(loc, now);
        return true;
    }

    // =========================================================================
    // MACHINE PLACEMENT (all 4 machine types)
    // =========================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMachinePlace(BlockPlaceEvent event) {
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();
        Block block = event.getBlock();

        // The four item checks are tried in order and at most one branch runs; a block placed from
        // any other item matches none and the event passes through untouched.
        if (plugin.getItemManager().isAutoDryingRack(item)) {
            plugin.getStationManager().addAutoDryingRack(
                    new AutoDryingRack(block.getLocation()));
            player.sendMessage(plugin.getLanguageManager().get("machine_auto_dry_placed"));
        } else if (plugin.getItemManager().isCuttingMachine(item)) {
            plugin.getStationManager().addCuttingMachine(
                    new CuttingMachine(block.getLocation()));
            player.sendMessage(plugin.getLanguageManager().get("machine_cutting_placed"));
        } else if (plugin.getItemManager().isRollingPress(item)) {
            // The press is given the placing player's mastery and flavor predisposition before it
            // is registered, so it has an operator from the start even though no flavor or tobacco
            // is loaded yet.
            RollingPress press = new RollingPress(block.getLocation());
            updateRollingOperator(player, press);
            plugin.getStationManager().addRollingPress(press);
            player.sendMessage(plugin.getLanguageManager().get("machine_rolling_placed"));
        } else if (plugin.getItemManager().isPackingPress(item)) {
            plugin.getStationManager().addPackingPress(
                    new PackingPress(block.getLocation()));
            player.sendMessage(plugin.getLanguageManager().get("machine_packing_placed"));
        }
    }

    // =========================================================================
    // MACHINE INTERACTION (right-click interaction entity) — all 4 machines
    // =========================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMachineInteractEntity(PlayerInteractEntityEvent event) {
        // The server fires this event once for each hand, so only the main-hand copy is handled
        // and a single click is not processed twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Entity entity = event.getRightClicked();
        if (!(entity instanceof Interaction)) return;

        // Interaction entities that the station manager does not know map to null and are left to
        // other listeners.
        Location loc = plugin.getStationManager().getInteractionLocation(entity.getUniqueId());
        if (loc == null) return;

        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();

        // Drying timers are not handled here
        if (plugin.getItemManager().isDryingTimer(hand)) return;

        // Auto Drying Rack
        AutoDryingRack rack = plugin.getStationManager().getAutoDryingRack(loc);
        // Stations are looked up in the order rack, cutter, rolling press, packing press and the
        // first match wins; the event is cancelled before the throttle check, so even a throttled
        // click still suppresses the entity's default handling.
        if (rack != null) {
            event.setCancelled(true);
            if (!tryLock(loc)) return;
            handleAutoDryingRack(player, rack);
            return;
        }

        // Cutting Machine
        CuttingMachine cutter = plugin.getStationManager().getCuttingMachine(loc);
        if (cutter != null) {
            event.setCancelled(true);
            if (!tryLock(loc)) return;
            handleCuttingMachine(player, cutter);
            return;
        }

        // Rolling Press
        RollingPress press = plugin.getStationManager().getRollingPress(loc);
        if (press != null) {
            event.setCancelled(true);
            if (!tryLock(loc)) return;
            handleRollingPress(player, press);
            return;
        }

        // Packing Press
        PackingPress packer = plugin.getStationManager().getPackingPress(loc);
        if (packer != null) {
            event.setCancelled(true);
            if (!tryLock(loc)) return;
            handlePackingPress(player, packer);
        }
    }

    // =========================================================================
    // AUTO DRYING RACK — up to 4 leaves + fuel (per-leaf tobacco type)
    // =========================================================================

    private void handleAutoDryingRack(Player player, AutoDryingRack rack) {
        // Checks the main hand in a fixed order: fuel pellets, then a tobacco leaf, then an empty
        // hand for the status readout, and anything else only gets a usage hint. Every branch that
        // changes the rack saves it right away.
        ItemStack hand = player.getInventory().getItemInMainHand();

        if (plugin.getItemManager().isFuelPellets(hand)) {
            // Fuel is capped at 64 pellets, counted as the amount on the stored fuel item.
            // Example: 50 stored leaves space 14; holding 20 pellets adds 14 and leaves 6 in the
            // hand.
            int space = 64 - (rack.getFuelItem() == null ? 0 : rack.getFuelItem().getAmount());
            if (space <= 0) {
                player.sendMessage(plugin.getLanguageManager().get("machine_fuel_full"));
                return;
            }
            int adding = Math.min(hand.getAmount(), space);
            ItemStack fuelCopy = hand.clone();
            fuelCopy.setAmount(adding);
            // Burn time grows by pellet count times the rack's per-pellet seconds, and a copy of
            // the hand stack trimmed to the added amount is handed over as the stored fuel item.
            rack.addFuel(adding * AutoDryingRack.FUEL_SECONDS_PER_PELLET, fuelCopy);
            hand.setAmount(hand.getAmount() - adding);
            player.playSound(player.getLocation(), Sound.BLOCK_FURNACE_FIRE_CRACKLE, 0.7f, 1.0f);
            // The message reports the rack's total fuel seconds after the addition, not only the
            // seconds just added.
            player.sendMessage(plugin.getLanguageManager().get("machine_fuel_added", Placeholder.unparsed("seconds", String.valueOf(rack.getFuelSeconds()))));
            plugin.getDatabaseManager().saveAutoDryingRack(rack);
            return;
        }

        if (plugin.getItemManager().isTobaccoLeaf(hand)) {
            // When the rack reports no free space the click consumes nothing.
            if (!rack.hasSpace()) {
                player.sendMessage(plugin.getLanguageManager().get("machine_auto_dry_full"));
                return;
            }
            TobaccoType type = plugin.getItemManager().getTobaccoType(hand);
            boolean elite = plugin.getItemManager().isEliteLeaf(hand);
            // A leaf whose type cannot be read is loaded as VIRGINIA; the elite flag is read from
            // the same item before that fallback.
            if (type == null) type = TobaccoType.VIRGINIA;
            // The seconds already stored on the leaf are carried into each new entry, so a partly
            // dried leaf keeps its progress.
            int alreadyDried = plugin.getItemManager().getDryingSeconds(hand);

            if (player.isSneaking()) {
                // Sneaking loads as many leaves as fit in the four slots. Example: with 1 leaf on
                // the rack and 5 in hand, freeSlots is 3, three single-leaf entries are added and
                // 2 stay in the hand.
                int freeSlots = 4 - rack.getLeafEntries().size();
                int toAdd = Math.min(hand.getAmount(), freeSlots);
                for (int i = 0; i < toAdd; i++) {
                    ItemStack single = hand.clone();
                    single.setAmount(1);
                    rack.addLeaf(type, elite, single, alreadyDried);
                }
                hand.setAmount(hand.getAmount() - toAdd);
                player.sendMessage(plugin.getLanguageManager().get("machine_auto_dry_add_multiple", Placeholder.unparsed("count", String.valueOf(toAdd)), Placeholder.unparsed("total", String.valueOf(rack.getLeafEntries().size()))));
            } else {
                // A plain click loads exactly one leaf as its own single-item entry.
                ItemStack single = hand.clone();
                single.setAmount(1);
                rack.addLeaf(type, elite, single, alreadyDried);
                hand.setAmount(hand.getAmount() - 1);
                player.sendMessage(plugin.getLanguageManager().get("machine_auto_dry_add_single", Placeholder.unparsed("total", String.valueOf(rack.getLeafEntries().size()))));
            }

            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);
            plugin.getDatabaseManager().saveAutoDryingRack(rack);
            return;
        }

        // With an empty hand the rack prints a header, its fuel seconds (ember colour when
        // fuelled, ash when not), its leaf count and one line per leaf.
        if (hand.getType() == Material.AIR) {
            player.sendMessage(plugin.getLanguageManager().get("machine_auto_dry_status_header"));
            TagResolver fuelColorTag = rack.hasFuel() ? TagResolver.resolver("fuel_color", Tag.styling(BrarevikColors.EMBER)) : TagResolver.resolver("fuel_color", Tag.styling(BrarevikColors.ASH));
            player.sendMessage(plugin.getLanguageManager().get("machine_auto_dry_status_fuel", Placeholder.unparsed("seconds", String.valueOf(rack.getFuelSeconds())), fuelColorTag));
            player.sendMessage(plugin.getLanguageManager().get("machine_auto_dry_status_leaves", Placeholder.unparsed("count", String.valueOf(rack.getLeafEntries().size()))));
            for (AutoDryingRack.AutoDryEntry entry : rack.getLeafEntries()) {
                int eff = entry.getEffectiveSeconds();
                // Each leaf's drying level comes from the config and depends only on the entry's
                // effective seconds; the level also supplies the line's colour.
                DryingLevel level = plugin.getConfigManager().getDryingLevel(eff);
                TagResolver levelColorTag = TagResolver.resolver("level_color", Tag.styling(level.getColor()));
                player.sendMessage(plugin.getLanguageManager().get("machine_auto_dry_status_entry", Placeholder.unparsed("type", plugin.getItemManager().formatTobaccoTypeName(entry.getTobaccoType())), Placeholder.unparsed("level", plugin.getItemManager().formatDryingLevelName(level)), levelColorTag, Placeholder.unparsed("time", String.valueOf(eff))));
            }
            // The no-fuel warning appears only when leaves are waiting; an empty rack without fuel
            // prints no warning.
            if (!rack.hasFuel() && !rack.getLeafEntries().isEmpty()) {
                player.sendMessage(plugin.getLanguageManager().get("machine_no_fuel"));
            }
            return;
        }

        // Reached for any held item that is not fuel, a leaf or air.
        player.sendMessage(plugin.getLanguageManager().get("machine_auto_dry_use_hint"));
    }

    // =========================================================================
    // CUTTING MACHINE
    // =========================================================================

    private void handleCuttingMachine(Player player, CuttingMachine cutter) {
        // Same order as the rack: fuel, a dried leaf, empty-hand status, then a usage hint.
        ItemStack hand = player.getInventory().getItemInMainHand();

        if (plugin.getItemManager().isFuelPellets(hand)) {
            // Same 64-pellet cap as the rack; burn time uses the drying rack's per-pellet
            // constant, so a pellet gives the same seconds in every machine.
            int space = 64 - (cutter.getFuelItem() == null ? 0 : cutter.getFuelItem().getAmount());
            if (space <= 0) {
                player.sendMessage(plugin.getLanguageManager().get("machine_fuel_full"));
                return;
            }
            int adding = Math.min(hand.getAmount(), space);
            ItemStack fuelCopy = hand.clone();
            fuelCopy.setAmount(adding);
            cutter.addFuel(adding * AutoDryingRack.FUEL_SECONDS_PER_PELLET, fuelCopy);
            hand.setAmount(hand.getAmount() - adding);
            player.playSound(player.getLocation(), Sound.BLOCK_FURNACE_FIRE_CRACKLE, 0.7f, 1.0f);
            player.sendMessage(plugin.getLanguageManager().get("machine_fuel_added", Placeholder.unparsed("seconds", String.valueOf(cutter.getFuelSeconds()))));
            plugin.getDatabaseManager().saveCuttingMachine(cutter);
            return;
        }

        if (plugin.getItemManager().isDriedTobaccoLeaf(hand)) {
            // The cutter processes one leaf at a time and refuses a new one while it still holds
            // an item.
            if (cutter.hasItem()) {
                player.sendMessage(plugin.getLanguageManager().get("machine_cutting_already_processing"));
                return;
            }
            TobaccoType type = plugin.getItemManager().getTobaccoType(hand);
            boolean elite = plugin.getItemManager().isEliteLeaf(hand);
            // Type, elite flag and drying level are all read from the held leaf before the
            // single-leaf copy is stored, so the cut output can keep them.
            DryingLevel level = plugin.getItemManager().getDryingLevel(hand);
            if (type == null) type = TobaccoType.VIRGINIA;

            ItemStack leafCopy = hand.clone();
            leafCopy.setAmount(1);
            cutter.setItem(type, elite, level, leafCopy);
            // Exactly one leaf leaves the hand, however large the stack.
            hand.setAmount(hand.getAmount() - 1);

            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);
            player.sendMessage(plugin.getLanguageManager().get("machine_cutting_leaf_loaded"));
            // A leaf is still loaded without fuel; the player is only warned.
            if (!cutter.hasFuel()) {
                player.sendMessage(plugin.getLanguageManager().get("machine_no_fuel"));
            }
            plugin.getDatabaseManager().saveCuttingMachine(cutter);
            return;
        }

        if (hand.getType() == Material.AIR) {
            // Progress is shown as a percentage only while a leaf is loaded; otherwise the
            // language file's empty-status text is used.
            String status = cutter.hasItem() ? cutter.progress + "%" : plugin.getLanguageManager().getRaw("machine_status_empty");
            TagResolver fuelColorTag = cutter.hasFuel() ? TagResolver.resolver("fuel_color", Tag.styling(BrarevikColors.EMBER)) : TagResolver.resolver("fuel_color", Tag.styling(BrarevikColors.ASH));
            player.sendMessage(plugin.getLanguageManager().get("machine_cutting_status_header", Placeholder.unparsed("status", status)));
            player.sendMessage(plugin.getLanguageManager().get("machine_cutting_status_fuel", Placeholder.unparsed("seconds", String.valueOf(cutter.getFuelSeconds())), fuelColorTag));
            return;
        }

        // Reached for any held item that is not fuel, a dried leaf or air.
        player.sendMessage(plugin.getLanguageManager().get("machine_cutting_use_hint"));
    }

    // =========================================================================
    // ROLLING PRESS — 4 slots: tobacco(8) + paper(1) + flavor + fuel
    // =========================================================================

    private void handleRollingPress(Player player, RollingPress press) {
        // Checks the hand in order: fuel, flavor, cut or blended tobacco, cigarette paper, empty
        // hand, hint. Every loading branch ends by re-checking readiness and saving the press.
        ItemStack hand = player.getInventory().getItemInMainHand();

        if (plugin.getItemManager().isFuelPellets(hand)) {
            // Same 64-pellet fuel cap and per-pellet seconds as the other machines.
            int space = 64 - (press.getFuelItem() == null ? 0 : press.getFuelItem().getAmount());
            if (space <= 0) {
                player.sendMessage(plugin.getLanguageManager().get("machine_fuel_full"));
                return;
            }
            int adding = Math.min(hand.getAmount(), space);
            ItemStack fuelCopy = hand.clone();
            fuelCopy.setAmount(adding);
            press.addFuel(adding * AutoDryingRack.FUEL_SECONDS_PER_PELLET, fuelCopy);
            hand.setAmount(hand.getAmount() - adding);
            player.playSound(player.getLocation(), Sound.BLOCK_FURNACE_FIRE_CRACKLE, 0.7f, 1.0f);
            player.sendMessage(plugin.getLanguageManager().get("machine_fuel_added", Placeholder.unparsed("seconds", String.valueOf(press.getFuelSeconds()))));
            checkRollingReady(press);
            plugin.getDatabaseManager().saveRollingPress(press);
            return;
        }

        if (plugin.getItemManager().isFlavorItem(hand)) {
            CigaretteType type = plugin.getItemManager().getFlavorType(hand);
            // A flavor item whose type cannot be read is ignored without a message and without
            // consuming it.
            if (type == null) return;
            // A press holds one flavor; a different one is refused, while the same one is accepted
            // again and still consumes one item.
            if (press.tobaccoType != null && press.tobaccoType != type) {
                player.sendMessage(plugin.getLanguageManager().get("machine_rolling_different_flavor"));
                return;
            }
            press.tobaccoType = type;
            // The operator is refreshed because, without blend data, the flavor type decides which
            // predisposition applies.
            updateRollingOperator(player, press);
            hand.setAmount(hand.getAmount() - 1);
            player.playSound(player.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.7f, 1.2f);
            player.sendMessage(plugin.getLanguageManager().get("machine_rolling_flavor_set", Placeholder.unparsed("type", plugin.getItemManager().formatTypeName(type))));
            checkRollingReady(press);
            plugin.getDatabaseManager().saveRollingPress(press);
            return;
        }

        // Tobacco items (cut or blended)
        boolean isTobaccoItem = plugin.getItemManager().isCutTobacco(hand)
                || plugin.getItemManager().isBlendedCutTobacco(hand);

        if (isTobaccoItem) {
            // Tobacco is capped at 64 items in the press.
            if (press.tobaccoAmount >= 64) {
                player.sendMessage(plugin.getLanguageManager().get("machine_rolling_tobacco_full"));
                return;
            }
            // Amount that fits next to what is stored. Example: 40 stored and 30 in hand gives
            // adding 24, leaving 6 in the hand and 64 in the press.
            int adding = Math.min(hand.getAmount(), 64 - press.tobaccoAmount);
            ItemStack tobaccoClone = hand.clone();
            tobaccoClone.setAmount(adding);

            // Three cases follow: the same item stacks onto the stored one, a different item swaps
            // with it, and an empty press simply takes the new stack.
            if (press.getTobaccoItem() != null && press.tobaccoAmount > 0 && press.getTobaccoItem().isSimilar(tobaccoClone)) {
                // Same item — stack directly
                hand.setAmount(hand.getAmount() - adding);
                press.tobaccoAmount += adding;
                ItemStack merged = press.getTobaccoItem().clone();
                // The stored item's amount is kept equal to tobaccoAmount, which cannot pass 64
                // here because adding was capped above.
                merged.setAmount(Math.min(64, press.tobaccoAmount));
                press.setTobaccoItem(merged);
            } else if (press.getTobaccoItem() != null && press.tobaccoAmount != 0) {
                // Different item — swap: return old, place new
                int replaceAdding = Math.min(hand.getAmount(), 64);
                ItemStack replacement = hand.clone();
                replacement.setAmount(replaceAdding);
                hand.setAmount(hand.getAmount() - replaceAdding);
                ItemStack oldTobacco = press.getTobaccoItem().clone();
                oldTobacco.setAmount(Math.min(64, press.tobaccoAmount));
                // addItem returns whatever did not fit in the inventory, and that remainder is
                // dropped at the player's feet so no tobacco is lost.
                HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(oldTobacco);
                for (ItemStack leftover : overflow.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
                press.tobaccoAmount = replaceAdding;
                press.setTobaccoItem(replacement);
            } else {
                // The press held nothing or a zero count, so the stored item is replaced outright.
                hand.setAmount(hand.getAmount() - adding);
                press.tobaccoAmount = adding;
                press.setTobaccoItem(tobaccoClone);
            }

            // Reloading tobacco can change blend data, which decides the operator's
            // predisposition, so the operator is recomputed from the current player.
            updateRollingOperator(player, press);
            player.sendMessage(plugin.getLanguageManager().get("machine_rolling_tobacco_loaded", Placeholder.unparsed("amount", String.valueOf(press.tobaccoAmount))));
            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);
            checkRollingReady(press);
            plugin.getDatabaseManager().saveRollingPress(press);
            return;
        }

        if (plugin.getItemManager().isCigarettePaper(hand)) {
            // Paper is capped at 64, and a full press consumes nothing.
            if (press.paperAmount >= 64) {
                player.sendMessage(plugin.getLanguageManager().get("machine_rolling_paper_full"));
                return;
            }

            int adding = Math.min(hand.getAmount(), 64 - press.paperAmount);
            ItemStack paperClone = hand.clone();
            paperClone.setAmount(adding);
            hand.setAmount(hand.getAmount() - adding);

            // Paper is merged by count into the stored stack, which keeps the look of the paper
            // loaded first; the stored amount follows paperAmount.
            if (press.getPaperItem() != null && press.paperAmount > 0) {
                press.paperAmount += adding;
                ItemStack merged = press.getPaperItem().clone();
                merged.setAmount(Math.min(64, press.paperAmount));
                press.setPaperItem(merged);
            } else {
                press.paperAmount = adding;
                press.setPaperItem(paperClone);
            }

            player.sendMessage(plugin.getLanguageManager().get("machine_rolling_paper_loaded", Placeholder.unparsed("amount", String.valueOf(press.paperAmount))));
            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);
            checkRollingReady(press);
            plugin.getDatabaseManager().saveRollingPress(press);
            return;
        }

        // An empty hand prints the status readout instead of loading anything.
        if (hand.getType() == Material.AIR) {
            showRollingStatus(player, press);
            return;
        }

        player.sendMessage(plugin.getLanguageManager().get("machine_rolling_use_hint"));
    }

    /**
     * Records the clicking player as the press operator: their mastery, plus a flavor
     * predisposition that comes from the loaded tobacco's blend data when there is any, otherwise
     * from the player's predisposition for the press's flavor type, otherwise 0. It runs on
     * placement, flavor loads and tobacco loads, but not when paper or fuel is added.
     */
    private void updateRollingOperator(Player player, RollingPress press) {
        PlayerData data = plugin.getPlayerDataManager().getData(player.getUniqueId());
        press.setOperatorMastery(data.getMastery());
        BlendData blend = plugin.getItemManager().getBlendData(press.getTobaccoItem());
        if (blend != null) {
            press.setOperatorFlavorPredisposition(blend.getBlendedPredisposition(data));
        } else if (press.tobaccoType != null) {
            press.setOperatorFlavorPredisposition(data.getPredisposition(press.tobaccoType));
        } else {
            press.setOperatorFlavorPredisposition(0);
        }
    }

    /**
     * Builds the status text in priority order: a progress percentage when the press has its items
     * and fuel, a short no-fuel text when it has items but no fuel, otherwise a list of what is
     * missing. Example: flavor set, 5 tobacco and no paper gives the need text followed by
     * "tobacco (5/8), paper" in the language file's words.
     */
    private void showRollingStatus(Player player, RollingPress press) {
        String typeName = press.tobaccoType != null ? plugin.getItemManager().formatTypeName(press.tobaccoType) : plugin.getLanguageManager().getRaw("machine_none");
        String status;
        if (press.hasItems() && press.hasFuel()) {
            status = press.progress + "%";
        } else if (press.hasItems() && !press.hasFuel()) {
            status = plugin.getLanguageManager().getRaw("machine_no_fuel_short");
        } else {
            List<String> missing = new ArrayList<>();
            if (press.tobaccoType == null) missing.add(plugin.getLanguageManager().getRaw("machine_word_flavor"));
            if (press.tobaccoAmount < 8) missing.add(plugin.getLanguageManager().getRaw("machine_word_tobacco") + " (" + press.tobaccoAmount + "/8)");
            if (press.paperAmount < 1) missing.add(plugin.getLanguageManager().getRaw("machine_word_paper"));
            // If nothing is missing but the press still has no items, the ready text is shown
            // instead of a list.
            status = missing.isEmpty() ? plugin.getLanguageManager().getRaw("machine_status_ready") : plugin.getLanguageManager().getRaw("machine_status_need") + " " + String.join(", ", missing);
        }

        // Each line is coloured with the success colour once its part meets the same threshold
        // checkRollingReady uses (flavor set, 8 tobacco, 1 paper) and with ash otherwise; fuel
        // uses ember when present.
        TagResolver flavorColorTag = press.tobaccoType != null ? TagResolver.resolver("color", Tag.styling(BrarevikColors.SUCCESS)) : TagResolver.resolver("color", Tag.styling(BrarevikColors.ASH));
        TagResolver tobaccoColorTag = press.tobaccoAmount >= 8 ? TagResolver.resolver("color", Tag.styling(BrarevikColors.SUCCESS)) : TagResolver.resolver("color", Tag.styling(BrarevikColors.ASH));
        TagResolver paperColorTag = press.paperAmount >= 1 ? TagResolver.resolver("color", Tag.styling(BrarevikColors.SUCCESS)) : TagResolver.resolver("color", Tag.styling(BrarevikColors.ASH));
        TagResolver fuelColorTag = press.hasFuel() ? TagResolver.resolver("color", Tag.styling(BrarevikColors.EMBER)) : TagResolver.resolver("color", Tag.styling(BrarevikColors.ASH));

        player.sendMessage(plugin.getLanguageManager().get("machine_rolling_header"));
        player.sendMessage(plugin.getLanguageManager().get("machine_rolling_status", Placeholder.unparsed("status", status)));
        player.sendMessage(plugin.getLanguageManager().get("machine_rolling_flavor_line", Placeholder.unparsed("type", typeName), flavorColorTag));
        player.sendMessage(plugin.getLanguageManager().get("machine_rolling_tobacco_line", Placeholder.unparsed("amount", String.valueOf(press.tobaccoAmount)), tobaccoColorTag));
        player.sendMessage(plugin.getLanguageManager().get("machine_rolling_paper_line", Placeholder.unparsed("amount", String.valueOf(press.paperAmount)), paperColorTag));
        player.sendMessage(plugin.getLanguageManager().get("machine_rolling_fuel_line", Placeholder.unparsed("seconds", String.valueOf(press.getFuelSeconds())), fuelColorTag));
    }

    /**
     * Ready means at least 8 tobacco, at least 1 paper and a flavor; fuel is not part of it.
     * Progress resets to 0 only on the change from not ready to ready, so topping up a running
     * press does not restart it. Falling below the threshold clears the flag but leaves progress
     * as it was.
     */
    private void checkRollingReady(RollingPress press) {
        boolean ready = press.tobaccoAmount >= 8 && press.paperAmount >= 1
                && press.tobaccoType != null;
        if (ready && !press.hasItems) {
            press.hasItems = true;
            press.progress = 0;
        } else if (!ready) {
            press.hasItems = false;
        }
    }

    // =========================================================================
    // PACKING PRESS
    // =========================================================================

    private void handlePackingPress(Player player, PackingPress packer) {
        // Checks the hand in order: cigarettes, cardboard, dye, empty hand, hint. Every loading
        // branch re-checks readiness and saves the packer.
        ItemStack hand = player.getInventory().getItemInMainHand();

        if (plugin.getItemManager().isCigarette(hand)) {
            // Only cigarettes the item manager counts as fresh can be packed; others are refused
            // with a message.
            if (!plugin.getItemManager().isFreshCigarette(hand)) {
                player.sendMessage(plugin.getLanguageManager().get("machine_packing_only_fresh"));
                return;
            }

            CigaretteType type = plugin.getItemManager().getCigaretteType(hand);
            // A type mismatch is refused only while cigarettes are loaded; an empty packer takes
            // any type and adopts it.
            if (packer.cigaretteType != null && packer.cigaretteCount > 0
                    && packer.cigaretteType != type) {
                player.sendMessage(plugin.getLanguageManager().get("machine_packing_different_type"));
                return;
            }

            // The packer holds up to 20 cigarettes.
            int space = 20 - packer.cigaretteCount;
            if (space <= 0) {
                player.sendMessage(plugin.getLanguageManager().get("machine_packing_cigarettes_full"));
                return;
            }

            int adding = Math.min(hand.getAmount(), space);
            ItemStack cigClone = hand.clone();
            cigClone.setAmount(adding);
            // The hand is reduced before the branch below, so the swap case counts from what is
            // left in the hand.
            hand.setAmount(hand.getAmount() - adding);

            packer.cigaretteType = type;
            // A matching stack is merged, and the stored item's amount follows cigaretteCount,
            // which cannot pass 20 because adding was capped.
            if (packer.getCigaretteItem() != null && packer.cigaretteCount > 0
                    && packer.getCigaretteItem().isSimilar(cigClone)) {
                packer.cigaretteCount += adding;
                ItemStack merged = packer.getCigaretteItem().clone();
                merged.setAmount(packer.cigaretteCount);
                packer.setCigaretteItem(merged);
            } else if (packer.getCigaretteItem() != null && packer.cigaretteCount != 0) {
                // A same-type but non-similar stack is swapped out: the whole old stack goes back
                // to the player, and what does not fit in the inventory is dropped at their feet.
                HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(packer.getCigaretteItem());
                for (ItemStack leftover : overflow.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
                // The emptied packer takes more of the hand's stack, up to its 20.
                int more = Math.min(hand.getAmount(), 20 - adding);
                hand.setAmount(hand.getAmount() - more);
                adding += more;
                packer.cigaretteCount = adding;
                cigClone.setAmount(adding);
                packer.setCigaretteItem(cigClone);
            } else {
                packer.cigaretteCount = adding;
                cigClone.setAmount(adding);
                packer.setCigaretteItem(cigClone);
            }

            player.sendMessage(plugin.getLanguageManager().get("machine_packing_cigarettes_loaded", Placeholder.unparsed("count", String.valueOf(packer.cigaretteCount)), Placeholder.unparsed("max", String.valueOf(20))));
            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);
            checkPackingReady(packer);
            plugin.getDatabaseManager().savePackingPress(packer);
            return;
        }

        if (plugin.getItemManager().isCardboard(hand)) {
            // The packer holds one cardboard sheet at most, so a load adds at most 1 and a second
            // sheet is refused.
            int space = 1 - packer.cardboardCount;
            if (space <= 0) {
                player.sendMessage(plugin.getLanguageManager().get("machine_packing_cardboard_full"));
                return;
            }
            int adding = Math.min(hand.getAmount(), space);
            ItemStack cardClone = hand.clone();
            cardClone.setAmount(adding);
            hand.setAmount(hand.getAmount() - adding);

            if (packer.getCardboardItem() != null && packer.cardboardCount > 0) {
                packer.cardboardCount += adding;
                ItemStack merged = packer.getCardboardItem().clone();
                merged.setAmount(packer.cardboardCount);
                packer.setCardboardItem(merged);
            } else {
                packer.cardboardCount = adding;
                cardClone.setAmount(adding);
                packer.setCardboardItem(cardClone);
            }

            // The message shows the cardboard count after the load.
            player.sendMessage(plugin.getLanguageManager().get("machine_packing_cardboard_loaded", Placeholder.unparsed("count", String.valueOf(packer.cardboardCount))));
            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);
            checkPackingReady(packer);
            plugin.getDatabaseManager().savePackingPress(packer);
            return;
        }

        if (isDye(hand)) {
            // A material whose name ends in _DYE but has no matching DyeColor is refused with the
            // unknown-dye message.
            DyeColor color = getDyeColor(hand);
            if (color == null) {
                player.sendMessage(plugin.getLanguageManager().get("machine_packing_unknown_dye"));
                return;
            }

            // Loading a different colour first gives the whole stored dye stack back to the
            // player, dropping any overflow, and clears it, so the packer holds only one colour.
            if (packer.getDyeColor() != null && packer.getDyeColor() != color) {
                if (packer.getDyeItem() != null) {
                    HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(packer.getDyeItem());
                    for (ItemStack leftover : overflow.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                }
                packer.setDyeItem(null);
            }

            // Stored dye counts toward the cap only when it is the same colour; after a colour
            // change it is 0.
            int currentAmount = packer.getDyeItem() != null
                    && packer.getDyeColor() == color ? packer.getDyeItem().getAmount() : 0;
            int space = 64 - currentAmount;
            // A full 64-dye stack makes the click do nothing, with no message.
            if (space <= 0) return;

            int adding = Math.min(hand.getAmount(), space);

            ItemStack dyeClone = hand.clone();
            // The stored stack is a copy of the hand item with the combined amount. Example: 10
            // red stored and 60 red in hand gives space 54, 64 stored and 6 left in the hand.
            dyeClone.setAmount(currentAmount + adding);
            packer.setDyeItem(dyeClone);
            // The colour is set together with the item, so the stored dye and its colour always
            // match after a load.
            packer.setDyeColor(color);
            hand.setAmount(hand.getAmount() - adding);

            String colorName = plugin.getItemManager().formatDyeColor(color);
            player.sendMessage(plugin.getLanguageManager().get("machine_packing_dye_set", Placeholder.unparsed("color", colorName)));
            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_PLACE, 1.0f, 1.0f);
            checkPackingReady(packer);
            plugin.getDatabaseManager().savePackingPress(packer);
            return;
        }

        // An empty hand prints the status readout instead of loading anything.
        if (hand.getType() == Material.AIR) {
            showPackingStatus(player, packer);
            return;
        }

        player.sendMessage(plugin.getLanguageManager().get("machine_packing_use_hint"));
    }

    /**
     * Shows the progress percentage once the packer has its items; otherwise lists the missing
     * parts against the pack size, one cardboard sheet and a dye colour, or the ready text if
     * nothing is missing.
     */
    private void showPackingStatus(Player player, PackingPress packer) {
        String status;
        if (packer.hasItems()) {
            status = packer.progress + "%";
        } else {
            List<String> missing = new ArrayList<>();
            if (packer.cigaretteCount < PackingPress.CIGARETTES_PER_PACK) missing.add(plugin.getLanguageManager().getRaw("machine_word_cigarettes") + " (" + packer.cigaretteCount + "/" + PackingPress.CIGARETTES_PER_PACK + ")");
            if (packer.cardboardCount < 1) missing.add(plugin.getLanguageManager().getRaw("machine_word_cardboard"));
            if (packer.getDyeColor() == null) missing.add(plugin.getLanguageManager().getRaw("machine_word_dye"));
            status = missing.isEmpty() ? plugin.getLanguageManager().getRaw("machine_status_ready") : plugin.getLanguageManager().getRaw("machine_status_need") + " " + String.join(", ", missing);
        }

        // The dye line shows the formatted colour name, or the language file's none text when no
        // colour is set.
        String colorName = packer.getDyeColor() != null ? plugin.getItemManager().formatDyeColor(packer.getDyeColor()) : plugin.getLanguageManager().getRaw("machine_none");
        // Each part is coloured with the success colour once it meets its threshold and with ash
        // otherwise.
        TagResolver cigsColorTag = packer.cigaretteCount >= PackingPress.CIGARETTES_PER_PACK ? TagResolver.resolver("color", Tag.styling(BrarevikColors.SUCCESS)) : TagResolver.resolver("color", Tag.styling(BrarevikColors.ASH));
        TagResolver cardColorTag = packer.cardboardCount >= 1 ? TagResolver.resolver("color", Tag.styling(BrarevikColors.SUCCESS)) : TagResolver.resolver("color", Tag.styling(BrarevikColors.ASH));
        TagResolver dyeColorTag = packer.getDyeColor() != null ? TagResolver.resolver("color", Tag.styling(BrarevikColors.SUCCESS)) : TagResolver.resolver("color", Tag.styling(BrarevikColors.ASH));

        player.sendMessage(plugin.getLanguageManager().get("machine_packing_header"));
        player.sendMessage(plugin.getLanguageManager().get("machine_packing_status", Placeholder.unparsed("status", status)));
        player.sendMessage(plugin.getLanguageManager().get("machine_packing_cigs_line", Placeholder.unparsed("count", String.valueOf(packer.cigaretteCount)), Placeholder.unparsed("max", String.valueOf(20)), cigsColorTag));
        player.sendMessage(plugin.getLanguageManager().get("machine_packing_card_line", Placeholder.unparsed("count", String.valueOf(packer.cardboardCount)), cardColorTag));
        player.sendMessage(plugin.getLanguageManager().get("machine_packing_dye_line", Placeholder.unparsed("color_name", colorName), dyeColorTag));
    }

    /**
     * Readiness is decided by the packer itself. Progress resets to 0 only on the change from not
     * ready to ready, so adding more to a running packer keeps its progress; losing readiness
     * clears the flag and leaves progress unchanged.
     */
    private void checkPackingReady(PackingPress packer) {
        boolean ready = packer.isReady();
        if (ready && !packer.hasItems) {
            packer.hasItems = true;
            packer.progress = 0;
        } else if (!ready) {
            packer.hasItems = false;
        }
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    private boolean isDye(ItemStack item) {
        if (item == null) return false;
        return item.getType().name().endsWith("_DYE");
    }

    /**
     * Maps a dye material to its colour by stripping _DYE from the material name and looking the
     * rest up as a DyeColor. Example: LIGHT_BLUE_DYE becomes LIGHT_BLUE. A null item, a non-dye
     * material or a name with no matching colour, which makes valueOf throw
     * IllegalArgumentException, all return null.
     */
    private DyeColor getDyeColor(ItemStack item) {
        if (item == null) return null;
        String name = item.getType().name();
        if (!name.endsWith("_DYE")) return null;
        try {
            return DyeColor.valueOf(name.replace("_DYE", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

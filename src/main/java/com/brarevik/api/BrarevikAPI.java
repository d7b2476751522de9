package com.brarevik.api;

import com.brarevik.Brarevik;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.PlayerData;
import com.brarevik.data.SmokeEffect;
import com.brarevik.data.TobaccoType;
import com.brarevik.mechanic.TobaccoFlavorCompatibility;
import com.brarevik.station.AutoDryingRack;
import com.brarevik.station.CuttingMachine;
import com.brarevik.station.DryingStation;
import com.brarevik.station.PackingPress;
import com.brarevik.station.PackingStation;
import com.brarevik.station.RollingPress;
import com.brarevik.station.RollingStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Public API for other plugins to interact with Brarevik
 */
public class BrarevikAPI {
    /**
     * Keyed by the tobacco's name() rather than the TobaccoType itself, so lookups must go through
     * name() too. Writes happen only in registerTobacco, which is gated to the server thread.
     */
    private static final Map<String, CigaretteType> ADDON_TOBACCO_FLAVORS = new HashMap<>();
    /**
     * Values are immutable copies made in registerFlavor. Keys are only flavors registered through
     * this API.
     */
    private static final Map<CigaretteType, List<SmokeEffect>> ADDON_FLAVOR_EFFECTS = new HashMap<>();

    /**
     * Every check runs before CigaretteType.register, so a rejected call registers nothing.
     */
    public static void registerFlavor(CigaretteType type, List<SmokeEffect> effects) {
        Objects.requireNonNull(type);
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Must register on the server thread");
        // The whole name must match: an uppercase or digit prefix, an underscore, then more. For
        // example, "MYADDON_MINT" passes, while "MINT" and "myaddon_mint" fail.
        if (!type.name().matches("[A-Z0-9]+_[A-Z0-9_]+")) throw new IllegalArgumentException("Use an addon-prefixed ID");
        // Copied before registering, so a null list or null element throws with nothing
        // registered. Later edits to the caller's list don't reach the stored effects.
        List<SmokeEffect> safe = List.copyOf(effects);
        CigaretteType.register(type);
        ADDON_FLAVOR_EFFECTS.put(type, safe);
    }

    /**
     * Returns null for any flavor not registered here, including built-in ones.
     */
    public static List<SmokeEffect> getRegisteredFlavorEffects(CigaretteType type) {
        return ADDON_FLAVOR_EFFECTS.get(type);
    }

    /**
     * All validation precedes the first register call. matched and clashed must be non-null sets,
     * because Collections.disjoint throws on null. Empty sets are accepted.
     */
    public static void registerTobacco(TobaccoType tobacco, CigaretteType defaultFlavor,
                                       Set<CigaretteType> matched, Set<CigaretteType> clashed) {
        Objects.requireNonNull(tobacco);
        Objects.requireNonNull(defaultFlavor);
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Must register on the server thread");
        if (!tobacco.name().matches("[A-Z0-9]+_[A-Z0-9_]+")) throw new IllegalArgumentException("Use an addon-prefixed ID");
        // Addon flavors must go through registerFlavor before a tobacco can use them as its
        // default.
        if (!CigaretteType.values().contains(defaultFlavor)) throw new IllegalArgumentException("Flavor must be registered first");
        // A flavor can't be both matched and clashed.
        if (!Collections.disjoint(matched, clashed)) throw new IllegalArgumentException("Conflicting flavors");
        if (!CigaretteType.values().containsAll(matched) || !CigaretteType.values().containsAll(clashed)) {
            throw new IllegalArgumentException("All flavors must be registered");
        }
        TobaccoType.register(tobacco);
        TobaccoFlavorCompatibility.registerProfile(tobacco, matched, clashed);
        // Stored under the name, matching the lookup in getRegisteredTobaccoFlavor.
        ADDON_TOBACCO_FLAVORS.put(tobacco.name(), defaultFlavor);
    }

    public static CigaretteType getRegisteredTobaccoFlavor(TobaccoType tobacco) {
        // A null tobacco yields null instead of throwing. So does a tobacco without an addon
        // default.
        return tobacco == null ? null : ADDON_TOBACCO_FLAVORS.get(tobacco.name());
    }
    /**
     * Get a player's cigarette data
     */
    public static PlayerData getPlayerData(UUID playerId) {
        // Callers below treat a null result as no data for that player.
        return Brarevik.getInstance().getPlayerDataManager().getData(playerId);
    }
    
    /**
     * Get a player's physical addiction score
     */
    public static double getPhysicalScore(UUID playerId) {
        PlayerData data = getPlayerData(playerId);
        // A player without data reads as 0.0, which looks the same as a real zero score.
        return data != null ? data.getPhysicalScore() : 0.0;
    }
    
    /**
     * Get a player's psychological addiction score
     */
    public static double getPsychologicalScore(UUID playerId) {
        PlayerData data = getPlayerData(playerId);
        return data != null ? data.getPsychologicalScore() : 0.0;
    }
    
    /**
     * Set a player's physical addiction score (admin use)
     */
    public static void setPhysicalScore(UUID playerId, double score) {
        // NaN and infinities are rejected before the lookup, so they throw even for players
        // without data.
        if (!Double.isFinite(score)) {
            throw new IllegalArgumentException("Score must be finite");
        }
        PlayerData data = getPlayerData(playerId);
        // An unknown player is a silent no-op, and nothing is saved.
        if (data != null) {
            data.setPhysicalScore(score);
            // The score is set first so the stage is derived from the new value. Only then is it
            // persisted.
            data.setPhysicalStage(data.getTargetPhysicalStage());
            Brarevik.getInstance().getPlayerDataManager().save(playerId);
        }
    }
    
    /**
     * Set a player's psychological addiction score (admin use)
     */
    public static void setPsychologicalScore(UUID playerId, double score) {
        if (!Double.isFinite(score)) {
            throw new IllegalArgumentException("Score must be finite");
        }
        PlayerData data = getPlayerData(playerId);
        if (data != null) {
            data.setPsychologicalScore(score);
            // Same order as the physical setter: score, then stage from that score, then save.
            data.setPsychologicalStage(data.getTargetPsychologicalStage());
            Brarevik.getInstance().getPlayerDataManager().save(playerId);
        }
    }
    
    /**
     * Extract leaf from drying station
     * @param stationLocation Location of the drying station
     * @return ItemStack of the dried leaf with threshold-snapped drying time, or null if station is empty
     */
    public static ItemStack extractLeafFromDryingStation(Location stationLocation) {
        DryingStation station = Brarevik.getInstance().getStationManager().getDryingStation(stationLocation);
        if (station == null || station.isEmpty()) {
            return null;
        }
        
        // Get last leaf with elapsed time
        DryingStation.LeafEntry entry = station.removeLastLeaf();
        // isEmpty passed, but the removal itself can still yield nothing.
        if (entry == null) {
            return null;
        }
        
        // Create item with threshold-snapped drying time
        int elapsedSeconds = entry.getElapsedSeconds();
        DryingLevel level = Brarevik.getInstance().getConfigManager().getDryingLevel(elapsedSeconds);
        // The item records the start of the reached level, not the raw elapsed time. For example,
        // if a level begins at 300 s, a leaf pulled at 412 s is stamped 300 s.
        int snappedSeconds = Brarevik.getInstance().getConfigManager().getThresholdStart(level);
        
        ItemStack leaf = Brarevik.getInstance().getItemManager().createTobaccoLeaf(
                entry.getTobaccoType(),
                entry.isElite(),
                snappedSeconds
        );
        
        // Update station display
        Brarevik.getInstance().getStationManager().updateDryingStationLeavesDisplay(station);
        // Display and storage are both refreshed after removal so they show one leaf fewer.
        Brarevik.getInstance().getDatabaseManager().saveDryingStation(station);
        
        return leaf;
    }
    
    /**
     * Extract item from auto drying rack
     * @param rackLocation Location of the rack
     * @param slotIndex Slot index
     * @return ItemStack taken from the slot (a leaf with threshold-snapped drying time), or null if nothing was taken
     */
    public static ItemStack extractItemFromAutoDryingRack(Location rackLocation, int slotIndex) {
        AutoDryingRack rack = Brarevik.getInstance().getStationManager().getAutoDryingRack(rackLocation);
        if (rack == null) {
            return null;
        }
        AutoDryingRack.AutoDryEntry entry = slotIndex >= 0 && slotIndex < rack.getLeafEntries().size()
                ? rack.getLeafEntries().get(slotIndex) : null;
        
        // A save happens only when something was actually taken. An empty or invalid slot returns
        // null without a write.
        ItemStack leaf = rack.takeLeaf(slotIndex);
        if (entry != null) {
            // As the rack's own eject does: the leaf records the start of the level it reached.
            DryingLevel level = Brarevik.getInstance().getConfigManager().getDryingLevel(entry.getEffectiveSeconds());
            leaf = Brarevik.getInstance().getItemManager().createTobaccoLeaf(entry.getTobaccoType(), entry.isElite(),
                    Brarevik.getInstance().getConfigManager().getThresholdStart(level));
        }
        if (leaf != null) {
            Brarevik.getInstance().getDatabaseManager().saveAutoDryingRack(rack);
        }
        
        return leaf;
    }
    
    /**
     * Extract leaf from cutting machine
     * @param machineLocation Location of the cutting machine
     * @return ItemStack of the leaf, or null if empty
     */
    public static ItemStack extractLeafFromCuttingMachine(Location machineLocation) {
        CuttingMachine machine = Brarevik.getInstance().getStationManager().getCuttingMachine(machineLocation);
        if (machine == null || !machine.hasItem()) {
            return null;
        }
        
        ItemStack leaf = machine.takeLeaf();
        Brarevik.getInstance().getDatabaseManager().saveCuttingMachine(machine);
        
        return leaf;
    }
    
    /**
     * Extract fuel from cutting machine
     * @param machineLocation Location of the cutting machine
     * @return ItemStack of the fuel, or null if empty
     */
    public static ItemStack extractFuelFromCuttingMachine(Location machineLocation) {
        CuttingMachine machine = Brarevik.getInstance().getStationManager().getCuttingMachine(machineLocation);
        if (machine == null || machine.getFuelItem() == null) {
            return null;
        }
        
        // Syncing can change or clear the fuel item, so it is read again and null-checked
        // afterwards.
        machine.syncFuelItem();
        ItemStack fuel = machine.getFuelItem();
        if (fuel == null) {
            return null;
        }
        machine.setFuelItem(null);
        // Remaining burn time is cleared with the item so no fuel time outlives the removed stack.
        machine.setFuelSeconds(0);
        Brarevik.getInstance().getDatabaseManager().saveCuttingMachine(machine);
        
        return fuel;
    }
    
    /**
     * Extract tobacco from rolling press
     * @param pressLocation Location of the rolling press
     * @return ItemStack of the tobacco, or null if empty
     */
    public static ItemStack extractTobaccoFromRollingPress(Location pressLocation) {
        RollingPress press = Brarevik.getInstance().getStationManager().getRollingPress(pressLocation);
        if (press == null || press.getTobaccoItem() == null) {
            return null;
        }
        
        ItemStack tobacco = press.getTobaccoItem();
        press.setTobaccoItem(null);
        // The amount and type are cleared together with the item so the saved state holds no count
        // without an item.
        press.tobaccoAmount = 0;
        press.tobaccoType = null;
        press.hasItems = false;
        Brarevik.getInstance().getDatabaseManager().saveRollingPress(press);
        
        return tobacco;
    }
    
    /**
     * Extract paper from rolling press
     * @param pressLocation Location of the rolling press
     * @return ItemStack of the paper, or null if empty
     */
    public static ItemStack extractPaperFromRollingPress(Location pressLocation) {
        RollingPress press = Brarevik.getInstance().getStationManager().getRollingPress(pressLocation);
        if (press == null || press.getPaperItem() == null) {
            return null;
        }
        
        ItemStack paper = press.getPaperItem();
        press.setPaperItem(null);
        // The amount is cleared with the item before saving.
        press.paperAmount = 0;
        press.hasItems = false;
        Brarevik.getInstance().getDatabaseManager().saveRollingPress(press);
        
        return paper;
    }
    
    /**
     * Extract fuel from rolling press
     * @param pressLocation Location of the rolling press
     * @return ItemStack of the fuel, or null if empty
     */
    public static ItemStack extractFuelFromRollingPress(Location pressLocation) {
        RollingPress press = Brarevik.getInstance().getStationManager().getRollingPress(pressLocation);
        if (press == null || press.getFuelItem() == null) {
            return null;
        }
        
        // Same sync-then-recheck order as the cutting machine fuel.
        press.syncFuelItem();
        ItemStack fuel = press.getFuelItem();
        if (fuel == null) {
            return null;
        }
        press.setFuelItem(null);
        press.setFuelSeconds(0);
        Brarevik.getInstance().getDatabaseManager().saveRollingPress(press);
        
        return fuel;
    }
    
    /**
     * Extract cigarettes from packing press
     * @param pressLocation Location of the packing press
     * @return ItemStack of the cigarettes, or null if empty
     */
    public static ItemStack extractCigarettesFromPackingPress(Location pressLocation) {
        PackingPress press = Brarevik.getInstance().getStationManager().getPackingPress(pressLocation);
        if (press == null || press.getCigaretteItem() == null) {
            return null;
        }
        
        ItemStack cigarettes = press.getCigaretteItem();
        press.setCigaretteItem(null);
        // The count and type are reset alongside the item before saving.
        press.cigaretteCount = 0;
        press.cigaretteType = null;
        press.hasItems = false;
        Brarevik.getInstance().getDatabaseManager().savePackingPress(press);
        
        return cigarettes;
    }
    
    /**
     * Extract cardboard from packing press
     * @param pressLocation Location of the packing press
     * @return ItemStack of the cardboard, or null if empty
     */
    public static ItemStack extractCardboardFromPackingPress(Location pressLocation) {
        PackingPress press = Brarevik.getInstance().getStationManager().getPackingPress(pressLocation);
        if (press == null || press.getCardboardItem() == null) {
            return null;
        }
        
        ItemStack cardboard = press.getCardboardItem();
        press.setCardboardItem(null);
        // The count is reset alongside the item before saving.
        press.cardboardCount = 0;
        press.hasItems = false;
        Brarevik.getInstance().getDatabaseManager().savePackingPress(press);
        
        return cardboard;
    }
    
    /**
     * Extract dye from packing press
     * @param pressLocation Location of the packing press
     * @return ItemStack of the dye, or null if empty
     */
    public static ItemStack extractDyeFromPackingPress(Location pressLocation) {
        PackingPress press = Brarevik.getInstance().getStationManager().getPackingPress(pressLocation);
        if (press == null || press.getDyeItem() == null) {
            return null;
        }
        
        ItemStack dye = press.getDyeItem();
        press.setDyeItem(null);
        // The color is cleared with the dye item before saving.
        press.dyeColor = null;
        press.hasItems = false;
        Brarevik.getInstance().getDatabaseManager().savePackingPress(press);
        
        return dye;
    }
    
    /**
     * Extract leaf from rolling station
     * @param stationLocation Location of the rolling station
     * @return ItemStack of the cut leaf, or null if empty, in cigar mode or flavored
     */
    public static ItemStack extractLeafFromRollingStation(Location stationLocation) {
        RollingStation station = Brarevik.getInstance().getStationManager().getRollingStation(stationLocation);
        if (station == null || !station.hasLeaf()) {
            return null;
        }
        // In cigar mode or with a flavor added, nothing is extracted and the leaf stays in the
        // station.
        if (station.isCigarMode() || station.hasFlavor()) return null;
        
        // Drying time is snapped to the level's threshold start, or 0 when no drying level is set.
        ItemStack leaf = station.isBlend()
                ? Brarevik.getInstance().getItemManager().createBlendedCutTobacco(
                        station.getBlend(),
                        station.isEliteLeaf(),
                        station.getDryingLevel(),
                        station.getDryingLevel() != null ? Brarevik.getInstance().getConfigManager().getThresholdStart(station.getDryingLevel()) : 0,
                        station.getCutQuality(),
                        1
                )
                : Brarevik.getInstance().getItemManager().createCutTobacco(
                        station.getLeafType(),
                        station.isEliteLeaf(),
                        station.getDryingLevel(),
                        station.getDryingLevel() != null ? Brarevik.getInstance().getConfigManager().getThresholdStart(station.getDryingLevel()) : 0,
                        station.getCutQuality()
                );
        
        // The item is built before clear() because every value comes from station getters.
        station.clear();
        Brarevik.getInstance().getStationManager().updateRollingStationDisplay(station);
        Brarevik.getInstance().getDatabaseManager().saveRollingStation(station);
        
        return leaf;
    }
    
    /**
     * Extract cigarettes from packing station
     * @param stationLocation Location of the packing station
     * @return List of cigarettes, or null if empty
     */
    public static List<ItemStack> extractCigarettesFromPackingStation(Location stationLocation) {
        PackingStation station = Brarevik.getInstance().getStationManager().getPackingStation(stationLocation);
        if (station == null || station.getLoadedCigarettes().isEmpty()) {
            return null;
        }
        
        // Copied before clear() so the result doesn't depend on whether getLoadedCigarettes hands
        // out the station's own list.
        List<ItemStack> cigarettes = new ArrayList<>(station.getLoadedCigarettes());
        station.clear();
        Brarevik.getInstance().getDatabaseManager().savePackingStation(station);
        
        return cigarettes;
    }

}

/*
 * Cancels vanilla actions for tagged items. Eating, smelting or cooking as a source, burning as
 * furnace fuel, enchanting, anvil combining and use on animals are blocked outright. Placement and
 * right-click are filtered by the id string read from the tag. Placement is allowed only for
 * station ids. Right-click allows station, tool and consumable ids and the flavour and raw
 * ingredient prefixes, and any other id only on a block the StationManager knows as a station.
 * Both helpers read the same key from the item's persistent data container.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.station.StationManager;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps plugin items from acting as their plain material. A plugin item is a stack with a string
 * stored under BRAREVIK_ITEM_KEY. HIGHEST priority runs after lower-priority listeners, so they
 * cannot undo these cancellations.
 */
public class ItemProtectionListener implements Listener {

    private final Brarevik plugin;

    public ItemProtectionListener(Brarevik plugin) {
        this.plugin = plugin;
    }
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onConsume(PlayerItemConsumeEvent event) {
        if (isBrarevikItem(event.getItem())) {
            event.setCancelled(true);
        }
    }
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSmelt(FurnaceSmeltEvent event) {
        if (isBrarevikItem(event.getSource())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockCook(BlockCookEvent event) {
        if (isBrarevikItem(event.getSource())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onFurnaceBurn(FurnaceBurnEvent event) {
        // Covers the fuel slot, which the smelt and cook handlers above do not inspect because
        // they check only the source item.
        if (isBrarevikItem(event.getFuel())) {
            event.setCancelled(true);
        }
    }
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareEnchant(PrepareItemEnchantEvent event) {
        if (isBrarevikItem(event.getItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEnchant(EnchantItemEvent event) {
        if (isBrarevikItem(event.getItem())) {
            event.setCancelled(true);
        }
    }
    /**
     * PrepareAnvilEvent is not cancelled here; clearing its result leaves the output slot empty
     * whenever either input holds a tagged item. Either slot may be empty, and isBrarevikItem
     * treats that as false.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAnvil(PrepareAnvilEvent event) {
        ItemStack first = event.getInventory().getFirstItem();
        ItemStack second = event.getInventory().getSecondItem();
        if (isBrarevikItem(first) || isBrarevikItem(second)) {
            event.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteractAnimal(PlayerInteractEntityEvent event) {
        if (event.getRightClicked() instanceof Animals) {
            // getHand() is the hand that made the click, so the off-hand stack is checked when the
            // off hand triggered the event.
            ItemStack item = event.getPlayer().getInventory()
                    .getItem(event.getHand());

            if (isBrarevikItem(item)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();

        if (!isBrarevikItem(item)) return;
        String id = getBrarevikId(item);
        if (id == null) return;
        // Station ids hit the empty branch and the placement goes ahead. Every other tagged id,
        // including unknown ones, is cancelled, so it cannot be placed as a block.
        switch (id) {
            case "drying_rack",
                 "rolling_machine",
                 "cutting_table",
                 "infuser",
                 "packing_machine",
                 "auto_drying_rack",
                 "cutting_machine",
                 "rolling_press",
                 "packing_press",
                 "hookah",
                 "blending_table" -> {

            }
            default -> event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK &&
                event.getAction() != Action.RIGHT_CLICK_AIR) return;

        ItemStack item = event.getItem();
        if (item == null) return;

        if (!isBrarevikItem(item)) return;
        String id = getBrarevikId(item);
        if (id == null) return;
        // These blocks are refused for every tagged id before the id switch, so even allowed ids
        // such as cigarette cannot go into a composter or a flower pot, or be used on a sign.
        // Matching is by material name: "POTTED" catches every potted plant material, and "SIGN"
        // catches every material whose name contains it, e.g. OAK_WALL_SIGN.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            Material clickedType = event.getClickedBlock().getType();
            if (clickedType == Material.COMPOSTER
                    || clickedType.name().contains("POTTED")
                    || clickedType == Material.FLOWER_POT
                    || clickedType.name().contains("SIGN")) {
                event.setCancelled(true);
                return;
            }
        }
        // The empty branches leave the event uncancelled for these ids. lighter_stats is always
        // cancelled, whether the player clicks air or a block.
        switch (id) {
            case "cigarette",
                 "cigarette_pack",
                 "tobacco_seeds",
                 "tobacco_fertilizer",
                 "drying_timer",
                 "test_strip",
                 "pipe",
                 "cigar",
                 "nicotine_patch" -> {

            }
            case "lighter_stats" -> event.setCancelled(true);

            case "drying_rack",
                 "rolling_machine",
                 "cutting_table",
                 "infuser",
                 "packing_machine",
                 "auto_drying_rack",
                 "cutting_machine",
                 "rolling_press",
                 "packing_press",
                 "hookah",
                 "blending_table" -> {

            }
            default -> {

                // Prefixed ids are allowed both in air and on any block that was not rejected
                // above.
                if (id.startsWith("flavor_")) {

                    return;
                }

                if (id.startsWith("raw_ingredient_")) {

                    return;
                }
                // Разрешаем клик если это один из активированных станков
                if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                        && event.getClickedBlock() != null) {
                    Location loc = event.getClickedBlock().getLocation();
                    StationManager sm = plugin.getStationManager();
                    // Cutting tables and infusers are checked with boolean lookups, and the other
                    // stations by a non-null object at the exact clicked block location.
                    if (sm.getDryingStation(loc)    != null
                            || sm.getRollingStation(loc)   != null
                            || sm.isCuttingTable(loc)
                            || sm.isInfuser(loc)
                            || sm.getAutoDryingRack(loc)   != null
                            || sm.getCuttingMachine(loc)   != null
                            || sm.getRollingPress(loc)     != null
                            || sm.getPackingPress(loc)     != null
                            || sm.getHookahStation(loc)    != null) {
                        return;
                    }
                }
                // Reached for any other id when the player clicks air or a block that is not one
                // of the listed stations.
                event.setCancelled(true);
            }
        }
    }
    /**
     * Stacks without meta cannot carry the key, so they count as plain items. The key must also
     * hold a STRING value to match.
     */
    private boolean isBrarevikItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer()
                .has(plugin.getItemManager().BRAREVIK_ITEM_KEY, PersistentDataType.STRING);
    }

    /**
     * Returns null wherever isBrarevikItem returns false.
     */
    private String getBrarevikId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer()
                .get(plugin.getItemManager().BRAREVIK_ITEM_KEY, PersistentDataType.STRING);
    }
}

/*
 * Lets a player move single cigarettes in and out of a cigarette pack held in the main hand by
 * right-clicking. onPackInteract routes to putCigaretteIn when the off hand holds a cigarette, and
 * to takeCigaretteOut otherwise. Both read the pack's contents as a list, change it, and write it
 * back with updatePackMeta along with the pack's current colour.
 */
package com.brarevik.listener;

import com.brarevik.Brarevik;
import com.brarevik.station.PackingPress;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PackListener implements Listener {

    private final Brarevik plugin;

    public PackListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPackInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // Right-click fires once for each hand; keeping only the main-hand event stops one click
        // from moving two cigarettes.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();

        if (!plugin.getItemManager().isCigarettePack(mainHand)) return;

        // While the player is smoking, the event is left uncancelled and the pack is not touched.
        if (plugin.getSmokingListener().isSmoking(player.getUniqueId())) return;

        // Cancelled before either branch runs, so the click acts only as a pack operation.
        event.setCancelled(true);

        if (plugin.getItemManager().isCigarette(offHand)) {
            putCigaretteIn(player, mainHand, offHand);
        } else {
            takeCigaretteOut(player, mainHand);
        }
    }

    private void putCigaretteIn(Player player, ItemStack pack, ItemStack cigarette) {
        if (!plugin.getItemManager().isFreshCigarette(cigarette)) {
            player.sendMessage(plugin.getLanguageManager().get("pack_only_fresh"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.5f);
            return;
        }

        List<ItemStack> cigarettes = plugin.getItemManager().getPackCigarettes(pack);

        // The limit is the same CIGARETTES_PER_PACK the packing press uses, so a pack filled by
        // hand never holds more than one filled at the press.
        if (cigarettes.size() >= PackingPress.CIGARETTES_PER_PACK) {
            player.sendMessage(plugin.getLanguageManager().get("pack_full"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.5f);
            return;
        }

        // The clone keeps the cigarette's item data while exactly one is taken from the off-hand
        // stack. For example, an off hand of 5 becomes 4 and the pack gains one entry.
        ItemStack singleCig = cigarette.clone();
        singleCig.setAmount(1);

        cigarettes.add(singleCig);

        cigarette.setAmount(cigarette.getAmount() - 1);
        // When the last cigarette is used up, the off-hand slot is cleared explicitly.
        if (cigarette.getAmount() <= 0) {
            player.getInventory().setItemInOffHand(null);
        }

        // The colour is read back and passed in unchanged, so updatePackMeta rewrites the contents
        // without recolouring the pack.
        org.bukkit.DyeColor color = plugin.getItemManager().getPackColor(pack);
        plugin.getItemManager().updatePackMeta(pack, cigarettes, color);

        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7f, 1.3f);
        player.sendActionBar(plugin.getLanguageManager().get(
                "pack_put_actionbar",
                net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
                        .unparsed("count", String.valueOf(cigarettes.size()))));
    }

    private void takeCigaretteOut(Player player, ItemStack pack) {
        List<ItemStack> cigarettes = plugin.getItemManager().getPackCigarettes(pack);

        if (cigarettes.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().get("pack_empty"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.5f);
            return;
        }

        // Last in, first out: the most recently added cigarette comes out first. For example, a
        // pack of 3 is left with 2, and the action bar shows 2.
        ItemStack cig = cigarettes.remove(cigarettes.size() - 1);

        org.bukkit.DyeColor color = plugin.getItemManager().getPackColor(pack);
        plugin.getItemManager().updatePackMeta(pack, cigarettes, color);

        ItemStack offHand = player.getInventory().getItemInOffHand();
        // An empty off hand takes the cigarette directly. Otherwise it goes into the inventory,
        // and whatever does not fit is dropped at the player's position.
        if (offHand == null || offHand.getType().isAir()) {
            player.getInventory().setItemInOffHand(cig);
        } else {
            HashMap<Integer, ItemStack> overflow =
                    player.getInventory().addItem(cig);
            overflow.values().forEach(leftover ->
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }

        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 0.7f, 1.0f);
        player.sendActionBar(plugin.getLanguageManager().get(
                "pack_take_actionbar",
                net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
                        .unparsed("count", String.valueOf(cigarettes.size()))));
    }
}

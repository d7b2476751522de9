/*
 * Gives a player a blending table, places it and right-clicks its interaction entity to open the
 * GUI. It presses the blend button (raw slot 40) first with empty inputs, expecting a warning. It
 * then presses it again after moving two cut tobaccos from the player's inventory into input slots
 * 20 and 24. It expects a blended item of amount 2 in the inventory and a chat line containing
 * "Blended 50% ".
 */
package com.brarevik.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarevik.BrarevikTestBase;
import com.brarevik.gui.BlendingTableGui;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Interaction;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinInventoryView;
import standin.StandinPlayer;

/** J12 through BlendingListener (issue 5): place the table, right-click it, blend in its GUI. */
class BlendingListenerTest extends BrarevikTestBase {

    @Test
    void placeOpenAndBlend() {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give blendingtable");
        ItemStack table = steve.getInventory().getItemInMainHand();
        assertTrue(items().isBlendingTable(table), "give puts the table in hand");

        Block block = world.getBlockAt(3, 70, 3);
        BlockPlaceEvent place = place(steve, table, block);
        Location loc = block.getLocation();
        assertTrue(plugin.getStationManager().isBlendingTable(loc), "placed: " + place.isCancelled());
        assertTrue(chat(steve).contains("Blending table placed."), chat(steve));

        Interaction hitbox = stationInteraction(loc);
        assertNotNull(hitbox, "the table has its Interaction entity");
        // The hand is emptied so the right-click opens the table instead of using the table item
        // on it.
        steve.getInventory().setItemInMainHand(null);
        PlayerInteractEntityEvent click = rightClickEntity(steve, hitbox);
        // The right-click event is cancelled while the GUI still opens.
        assertTrue(click.isCancelled());
        StandinInventoryView view = steve.getOpenInventory();
        assertTrue(view.getTopInventory().getHolder() instanceof BlendingTableGui, "GUI open: " + view);

        // The blend button with empty inputs.
        view.click(40, ClickType.LEFT);
        assertTrue(chat(steve).contains("Put tobacco into both input slots."), chat(steve));

        command(steve, "brarevik give cut virginia perfect");
        command(steve, "brarevik give cut burley perfect");
        int[] inputs = {20, 24};
        int n = 0;
        // Raw slots from 45 on are searched for the player's own items; each cut tobacco found is
        // picked up and dropped into the next input slot, and the loop stops after two.
        for (int raw = 45; raw < view.countSlots() && n < 2; raw++) {
            ItemStack it = view.getItem(raw);
            if (it == null || !items().isCutTobacco(it)) continue;
            view.click(raw, ClickType.LEFT);
            view.click(inputs[n++], ClickType.LEFT);
        }
        assertEquals(2, n, "two cut tobaccos given");
        server.tick(1);
        view.click(40, ClickType.LEFT);

        ItemStack blended = null;
        // The scan keeps the last blended item found, and null means the blend produced nothing.
        for (ItemStack it : steve.getInventory().getContents()) {
            if (it != null && items().isBlendedCutTobacco(it)) blended = it;
        }
        assertNotNull(blended, chat(steve));
        assertEquals(2, blended.getAmount());
        assertTrue(chat(steve).contains("Blended 50% "), chat(steve));
    }
}

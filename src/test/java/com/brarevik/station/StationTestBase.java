/*
 * place records how long each block's click lock lasts. click sleeps until that lock has passed
 * since the last click on the same block, then fires the right-click and stamps the time. use and
 * timerClick clear chat just before clicking, so says sees only the station's reply. The GUI
 * helpers turn a player inventory slot into the open view's raw slot.
 */
package com.brarevik.station;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;

import com.brarevik.BrarevikTestBase;

import standin.StandinInventoryView;
import standin.StandinPlayer;

/**
 * What the station tests share: placing a station from its `/brarevik give` item, right-clicking
 * its Interaction entity (waiting out the listeners' per-location click lock), and the GUI and
 * item look-ups.
 */
abstract class StationTestBase extends BrarevikTestBase {

    /** By block position, so a station keeps its lock across a restart (a new world). */
    private final Map<String, Long> lastClick = new HashMap<>();
    /**
     * Lock length per block: 310 ms for autodryrack, cuttingmachine, rollingpress and
     * packingpress, 0 for packer, and 210 for the rest.
     */
    private final Map<String, Long> lockMs = new HashMap<>();

    /**
     * Uses whole block coordinates, so any Location inside the same block shares one entry.
     */
    private static String key(Location loc) {
        return loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    protected Location at(int x) {
        // Stations stand in a row along x, at y 64 and z 3.
        return new Location(world, x, 64, 3);
    }

    /** Empties the inventory and gives the item into the held slot 0; with none, holds empty slot 8. */
    protected ItemStack hold(StandinPlayer p, String give) {
        p.getInventory().clear();
        // Holding slot 0 puts the given item in the hand; with nothing given, slot 8 is held
        // empty.
        p.getInventory().setHeldItemSlot(give == null ? 8 : 0);
        if (give != null) command(p, "brarevik give " + give);
        return p.getInventory().getItemInMainHand();
    }

    /** Places the station item from `/brarevik give kind` at x, as the server does: block, then event. */
    protected Location place(StandinPlayer p, String kind, int x) {
        Location loc = at(x);
        place(p, hold(p, kind), world.getBlockAt(loc));
        boolean machine = List.of("autodryrack", "cuttingmachine", "rollingpress", "packingpress").contains(kind);
        lockMs.put(key(loc), machine ? 310L : kind.equals("packer") ? 0L : 210L);
        return loc;
    }

    /** A right-click on the station's Interaction with the main hand. */
    protected PlayerInteractEntityEvent click(StandinPlayer p, Location loc) {
        Long last = lastClick.get(key(loc));
        // Example: last click at t, a lock of 210 ms and now at t + 50 give a 160 ms pause. A
        // block never clicked waits 0.
        long wait = last == null ? 0 : last + lockMs.getOrDefault(key(loc), 0L) - System.currentTimeMillis();
        pause(Math.max(0, wait));
        PlayerInteractEntityEvent event = rightClickInteraction(p, loc);
        // The time is stamped after the event, so the next lock counts from the end of this click.
        lastClick.put(key(loc), System.currentTimeMillis());
        return event;
    }

    /** A right-click holding the drying timer (left to UtilityItemListener, so no click lock). */
    protected PlayerInteractEntityEvent timerClick(StandinPlayer p, Location loc) {
        hold(p, "timer");
        p.clearMessages();
        // No pause and no stamp, so this click neither waits for the station's lock nor delays it.
        return rightClickInteraction(p, loc);
    }

    protected PlayerInteractEntityEvent sneakClick(StandinPlayer p, Location loc) {
        p.setSneaking(true);
        try {
            return click(p, loc);
        } finally {
            // finally resets sneaking even if the click throws, so later clicks are plain ones.
            p.setSneaking(false);
        }
    }

    /** Items lying on the ground within two blocks of the station. */
    protected List<ItemStack> drops(Location loc) {
        return world.getNearbyEntities(loc.clone().add(0.5, 1, 0.5), 2, 2, 2).stream()
                .filter(Item.class::isInstance).map(e -> ((Item) e).getItemStack()).toList();
    }

    /** Places the station at x and right-clicks it with an empty hand, which opens its GUI (the click is cancelled). */
    protected StandinInventoryView openGui(StandinPlayer p, String kind, int x) {
        Location loc = place(p, kind, x);
        hold(p, null);
        assertTrue(click(p, loc).isCancelled());
        return p.getOpenInventory();
    }

    /** Gives the item into the player's first empty slot, then moves it into the GUI slot. */
    protected void putInGui(StandinPlayer p, String give, int guiSlot) {
        // Read before the give, so the slot the item lands in is known.
        int slot = p.getInventory().firstEmpty();
        command(p, "brarevik give " + give);
        moveToGui(p, slot, guiSlot);
    }

    /** Two clicks, as a player does: pick up the stack in the inventory slot, put it in the GUI slot. */
    protected void moveToGui(StandinPlayer p, int inventorySlot, int guiSlot) {
        StandinInventoryView view = p.getOpenInventory();
        int top = view.getTopInventory().getSize();
        // Raw slots put the top inventory first, then inventory slots 9 to 35, then the hotbar 0
        // to 8. With a 27-slot top, slot 3 maps to 57 and slot 12 to 30.
        view.click(inventorySlot < 9 ? top + 27 + inventorySlot : top + inventorySlot - 9, ClickType.LEFT);
        view.click(guiSlot, ClickType.LEFT);
        server.tick();
    }

    /** Holds the given item (none: empty hand) and right-clicks the station, its reply alone in chat. */
    protected ItemStack use(StandinPlayer p, String give, Location loc) {
        ItemStack held = hold(p, give);
        // Cleared after the give, so the give's own messages are not in chat.
        p.clearMessages();
        click(p, loc);
        return held;
    }

    /** Asserts the player's chat holds every text. */
    protected void says(StandinPlayer p, String... texts) {
        String chat = chat(p);
        // Each text gets its own assert, with the whole chat as the message.
        for (String text : texts) assertTrue(chat.contains(text), chat);
    }
}

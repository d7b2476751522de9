/*
 * Checks that the plugin's inventory GUIs (cutting table, blending table and lighter stats view)
 * never lose player items and never give up their own icons. Each test opens a GUI through the
 * PlayerActions helpers and then clicks or drags by raw slot number on the test view. Raw slots
 * below the top inventory's size are GUI slots, and the player's main slots 9-35 follow them. The
 * tests then check which clicks are cancelled and where items end up after a close or after the
 * plugin is disabled.
 */
package com.brarevik.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.brarevik.gui.BrarevikGui;
import com.brarevik.gui.CuttingTableGui;

import standin.StandinInventoryView;
import standin.StandinPlayer;

/** J44: the cutting table, blending table and stats GUIs give items back and stay safe (GuiListener, BrarevikGui). */
class GuiSafetyTest extends PlayerActions {
    /** Raw slot of player inventory slot 9 below a 45-slot GUI (main slots 9-35 come first). */
    private static final int BAG = 45;
    /**
     * These are raw slots in the cutting table's top inventory. Both are below 45, so they belong
     * to the GUI: the leaf input and the knife button.
     */
    private static final int INPUT = 12, KNIFE = 40;

    /**
     * Places a cutting table at (1, 64, 1) and puts the given item in player slot 9, which is raw
     * slot BAG once the GUI opens. It then opens the table with an empty hand and fails unless the
     * GUI that opened is a CuttingTableGui.
     */
    private StandinInventoryView openCuttingTable(StandinPlayer p, ItemStack inBag) {
        place(p, give(p, "cuttable"), world.getBlockAt(1, 64, 1));
        p.getInventory().setItem(9, inBag);
        use(p, new Location(world, 1, 64, 1), null);
        StandinInventoryView view = p.getOpenInventory();
        assertTrue(view.getTopInventory().getHolder() instanceof CuttingTableGui, "no cutting table GUI: " + view);
        return view;
    }

    /** J44: leaves put in the input and one cut result come back when the player closes the cutting table. */
    @Test
    void cuttingTableGivesInputAndResultsBackOnClose() {
        StandinPlayer steve = join("Steve");
        StandinInventoryView view = openCuttingTable(steve, give(steve, "leaf virginia dried --amount 3"));
        // Puts the three leaves from player slot 9 on the cursor, ready to drop into the input.
        view.click(BAG, ClickType.LEFT);
        assertFalse(view.click(INPUT, ClickType.LEFT).isCancelled(), "placing leaves in the input refused");
        // One tick passes before the input is read back.
        server.tick();
        assertEquals(3, view.getItem(INPUT).getAmount());
        // Two knife clicks four ticks apart produce one cut result. Of the three leaves, one is
        // used and two remain.
        view.click(KNIFE, ClickType.LEFT);
        server.tick(4);
        view.click(KNIFE, ClickType.LEFT);

        steve.closeInventory();
        List<ItemStack> back = inventoryItems(steve);
        // Exactly two stacks come back, in this order: the two remaining leaves, then the cut
        // result.
        assertEquals(2, back.size(), "items back: " + back);
        assertTrue(items().isDriedTobaccoLeaf(back.get(0)) && back.get(0).getAmount() == 2, "leaves back: " + back);
        assertTrue(items().isCutTobacco(back.get(1)), "cut result back: " + back);
        // Closing also removes the player from the open-GUI registry.
        assertNull(BrarevikGui.getOpenGui(steve.getUniqueId()));
    }

    /** J44: when the plug-in is disabled, the blending table's two inputs go back to the player, dropped at the feet of a full inventory. */
    @Test
    void disablingThePluginReturnsBlendingInputs() {
        StandinPlayer steve = join("Steve");
        place(steve, give(steve, "blendingtable"), world.getBlockAt(2, 64, 1));
        ItemStack virginia = give(steve, "cut virginia --amount 5"), burley = give(steve, "cut burley --amount 7");
        steve.getInventory().setItem(9, virginia);
        steve.getInventory().setItem(10, burley);
        use(steve, new Location(world, 2, 64, 1), null);
        StandinInventoryView view = steve.getOpenInventory();
        // The top inventory's size is the raw slot of player slot 9, whatever the blending table's
        // size. So bag is player slot 9 and bag + 1 is player slot 10.
        int bag = view.getTopInventory().getSize();
        // The two pick-and-place pairs move the 5 virginia into slot 20 and the 7 burley into slot
        // 24, the blending table's two inputs.
        view.click(bag, ClickType.LEFT);
        view.click(20, ClickType.LEFT);
        view.click(bag + 1, ClickType.LEFT);
        view.click(24, ClickType.LEFT);
        assertTrue(inventoryItems(steve).isEmpty(), "inputs not in the GUI: " + inventoryItems(steve));
        // All 36 player slots are filled with dirt so nothing can be given back and the inputs
        // must be dropped.
        for (int slot = 0; slot < 36; slot++) steve.getInventory().setItem(slot, new ItemStack(Material.DIRT));

        server.disablePlugin(plugin);
        List<ItemStack> dropped = drops();
        // The drops come in input order: 5 from slot 20, then 7 from slot 24.
        assertEquals(List.of(5, 7), dropped.stream().map(ItemStack::getAmount).toList(), "not dropped at the feet of a full inventory");
        assertTrue(dropped.stream().allMatch(i -> items().isCutTobacco(i)), dropped.toString());
    }

    /** Only the input takes items: frame clicks, shift-clicks, double clicks, mixed drags and a locked input are refused; GUI icons never leave. */
    @Test
    void onlyInputSlotsAcceptItems() {
        StandinPlayer steve = join("Steve");
        ItemStack leaves = give(steve, "leaf virginia dried --amount 4");
        StandinInventoryView view = openCuttingTable(steve, leaves);
        // A copy of the frame icon is kept so it can later be planted in the bag and on the
        // cursor.
        ItemStack frame = view.getItem(0).clone();

        assertTrue(view.click(0, ClickType.LEFT).isCancelled(), "frame taken");
        assertTrue(steve.getItemOnCursor().isEmpty());
        assertTrue(view.click(BAG, ClickType.SHIFT_LEFT).isCancelled(), "shift-click into the GUI");
        // The refused shift-click leaves the input empty.
        assertNull(view.getItem(INPUT));

        // Puts the four leaves on the cursor for the drags that follow.
        view.click(BAG, ClickType.LEFT);
        // A drag that touches a panel slot is refused as a whole, even though half of it lands in
        // the input.
        assertTrue(view.drag(Map.of(INPUT, one(leaves, 2), INPUT + 1, one(leaves, 2))).isCancelled(), "drag over a panel slot");
        // Raw slot BAG + 1 is the empty player slot 10, and a double click there would collect
        // matching items, including from the GUI.
        assertTrue(view.click(BAG + 1, ClickType.DOUBLE_CLICK).isCancelled(), "double click collect");
        assertFalse(view.drag(Map.of(INPUT, one(leaves, 4))).isCancelled(), "drag into the input only");
        server.tick();
        assertEquals(4, view.getItem(INPUT).getAmount());

        // The knife click starts a game, which locks the input.
        view.click(KNIFE, ClickType.LEFT);
        assertTrue(view.click(INPUT, ClickType.LEFT).isCancelled(), "input taken during a game");
        assertEquals(4, view.getItem(INPUT).getAmount());

        // Player slot 20 is raw slot 45 + 11 = 56, the slot clicked next.
        steve.getInventory().setItem(20, frame);
        // Clicking a GUI icon found in the player's own inventory is refused, and the icon is
        // removed from that slot.
        assertTrue(view.click(BAG + 11, ClickType.LEFT).isCancelled(), "GUI icon in the bag picked up");
        assertNull(steve.getInventory().getItem(20), "GUI icon left in the bag");
        steve.setItemOnCursor(frame);
        // A GUI icon on the cursor dropped on a GUI slot is refused, and the cursor is emptied.
        assertTrue(view.click(INPUT + 1, ClickType.LEFT).isCancelled());
        assertTrue(steve.getItemOnCursor().isEmpty(), "GUI icon left on the cursor");
        steve.closeInventory();
        // After the close, no GUI icon is left anywhere in the player's inventory.
        assertTrue(inventoryItems(steve).stream().noneMatch(BrarevikGui::isGuiItem), inventoryItems(steve).toString());

        // The stats view (lighter of stats) is read-only.
        steve.getInventory().setItemInMainHand(give(steve, "lighter"));
        // A right-click in the air while holding the lighter opens its 9-slot stats view.
        rightClick(steve);
        StandinInventoryView stats = steve.getOpenInventory();
        assertEquals(9, stats.getTopInventory().getSize(), "stats view not open: " + stats);
        assertTrue(stats.click(4, ClickType.LEFT).isCancelled(), "stats icon taken");
        // Below a 9-slot view, raw slot 9 + 27 = 36 comes after the 27 main slots, which makes it
        // hotbar slot 0. Even the player's own slots cannot be clicked under the stats view.
        assertTrue(stats.click(9 + 27, ClickType.LEFT).isCancelled(), "own item moved under the stats view");
        // The stats icon is still a real item in slot 4, and nothing was moved to the cursor.
        assertTrue(Objects.requireNonNull(stats.getItem(4)).getType().isItem() && steve.getItemOnCursor().isEmpty());
    }

    /**
     * Builds a copy with a new amount so drag maps can be filled without changing the original
     * stack.
     */
    private static ItemStack one(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }
}

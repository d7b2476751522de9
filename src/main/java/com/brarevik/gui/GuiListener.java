/*
 * Guards inventory interaction for the plugin's custom GUIs and opens a read-only statistics view.
 * Click and drag events are matched to the open BrarevikGui, found through the inventory holder or
 * a per-player registry. Only a GUI's input slots may change natively; every other GUI slot is
 * cancelled and reported to the GUI's onClick. Items marked as GUI items are removed when they are
 * found on the cursor or clicked in a slot. Native input changes are reported to the GUI one tick
 * later, and closing the view unregisters the GUI and runs its cleanup.
 */
package com.brarevik.gui;

import com.brarevik.Brarevik;
import com.brarevik.BrarevikColors;
import com.brarevik.config.LanguageManager;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.PlayerData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class GuiListener implements Listener {
    private final Brarevik plugin;
    /**
     * Players whose stats view is open; every click and drag they make is refused. A player is
     * added when the view opens and removed on any inventory close.
     */
    private final Set<UUID> readonlyGuis = new HashSet<>();

    /**
     * Marker holder that lets the stats inventory be recognised by type. It has no inventory of
     * its own to return.
     */
    private static final class StatsGuiHolder implements InventoryHolder {
        @Override public @NotNull Inventory getInventory() { throw new UnsupportedOperationException(); }
    }

    public GuiListener(Brarevik plugin) {
        this.plugin = plugin;
    }

    private LanguageManager lang() { return plugin.getLanguageManager(); }

    private BrarevikGui resolveGui(Player player, Inventory topInventory) {
        // The inventory holder takes precedence; the per-player registry is the fallback when the
        // holder is not a BrarevikGui.
        if (topInventory != null && topInventory.getHolder() instanceof BrarevikGui holderGui)
            return holderGui;
        return BrarevikGui.getOpenGui(player.getUniqueId());
    }

    /**
     * HIGHEST priority makes this handler decide after lower-priority listeners have run.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        Inventory top = event.getView().getTopInventory();

        // The stats view is recognised both by the player set and by its holder, and either one
        // locks it.
        if (readonlyGuis.contains(uuid) || top.getHolder() instanceof StatsGuiHolder) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            return;
        }

        // Cursor holds a GUI item — always cancel
        if (BrarevikGui.isGuiItem(event.getCursor())) {
            // A GUI item on the cursor is deleted rather than placed, whatever the click target.
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            player.setItemOnCursor(null);
            return;
        }

        BrarevikGui gui = resolveGui(player, top);
        // Without a managed GUI, a GUI item that is clicked is cleared from its slot; other clicks
        // are left alone.
        if (gui == null) {
            // No open GUI but clicked a GUI-marked item — remove it
            if (BrarevikGui.isGuiItem(event.getCurrentItem())) {
                event.setCancelled(true);
                event.setResult(Event.Result.DENY);
                event.setCurrentItem(null);
            }
            return;
        }

        int rawSlot = event.getRawSlot();
        int guiSize = top.getSize();

        // Block all double-clicks
        if (event.getClick() == ClickType.DOUBLE_CLICK ||
            event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            // A double click gathers matching items from every slot onto the cursor, which could
            // pull icons or results out of the GUI.
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            return;
        }

        // Shift-click from player inventory into GUI
        if (event.isShiftClick() && gui.isPlayerSlot(rawSlot)) {
            // Shift-clicking a player slot would move the stack into the top inventory without
            // going through the input-slot checks, so it is refused.
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            return;
        }

        // A negative raw slot means the click landed outside both inventories, so it is left to
        // Bukkit.
        if (rawSlot < 0) return;

        // Raw slots below the top inventory's size belong to the GUI; higher ones are the player's
        // own inventory.
        if (rawSlot < guiSize) {
            // ── CLICK INSIDE GUI ──
            if (!gui.isInputSlot(rawSlot)) {
                // NON-INPUT SLOT: cancel everything, notify GUI
                event.setCancelled(true);
                event.setResult(Event.Result.DENY);
                // The GUI still gets the click, so buttons such as the cut knife work, but its
                // return value is ignored here.
                gui.onClick(rawSlot, event.isLeftClick(), event.isShiftClick());
                // Sync inventory client-side next tick
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // This runs on the next tick, after the cancelled click is done. It drops any
                    // GUI item left on the cursor and resends the inventory so the client matches
                    // the server.
                    if (BrarevikGui.isGuiItem(player.getItemOnCursor())) player.setItemOnCursor(null);
                    player.updateInventory();
                });
                return;
            }

            // INPUT SLOT: let GUI decide if Bukkit should handle the click
            boolean handled = gui.onClick(rawSlot, event.isLeftClick(), event.isShiftClick());
            if (handled) {
                // GUI handled the click internally — cancel Bukkit action
                event.setCancelled(true);
                event.setResult(Event.Result.DENY);
            } else {
                // Let Bukkit handle the click natively, then notify next tick
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Contents change only after the event finishes, so the GUI is told one tick
                    // later. The online check skips players who left in between.
                    if (player.isOnline()) gui.onInventoryChanged();
                });
            }
            return;
        } else {
            // ── CLICK IN PLAYER INVENTORY ──
            // If a GUI-marked item is here, remove it (shouldn't be in backpack)
            if (BrarevikGui.isGuiItem(event.getCurrentItem())) {
                event.setCancelled(true);
                event.setResult(Event.Result.DENY);
                event.setCurrentItem(null);
                return;
            }

            // ── CATCH-ALL: any other player-inventory click is passed to the GUI ──
            boolean handled = gui.onClick(rawSlot, event.isLeftClick(), event.isShiftClick());
            if (handled) {
                event.setCancelled(true);
                event.setResult(Event.Result.DENY);
            }
            // Click is in player inventory and NOT handled by GUI — let it pass through
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        Inventory top = event.getView().getTopInventory();

        // Drags in the stats view are refused the same way clicks are.
        if (readonlyGuis.contains(uuid) || top.getHolder() instanceof StatsGuiHolder) {
            event.setCancelled(true);
            return;
        }

        BrarevikGui gui = resolveGui(player, top);
        // Drags are left alone when no managed GUI is open.
        if (gui == null) return;

        boolean touchedInput = false;
        int guiSize = top.getSize();

        // Only allow drags that touch ONLY input slots
        for (int slot : event.getRawSlots()) {
            // Every dragged slot in the top inventory must be an input slot, and one other slot
            // cancels the whole drag. Slots in the player's own inventory are not checked.
            if (slot < guiSize) {
                if (!gui.isInputSlot(slot)) {
                    // Drag touches non-input slot — cancel entire drag
                    event.setCancelled(true);
                    return;
                }
                touchedInput = true;
            }
        }

        // A drag over player slots alone does not notify the GUI.
        if (touchedInput) {
            // All dragged slots are input slots — let Bukkit handle natively
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) gui.onInventoryChanged();
            });
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        // Any close ends read-only mode, whichever view was open.
        readonlyGuis.remove(uuid);

        // Always clean cursor
        if (BrarevikGui.isGuiItem(player.getItemOnCursor())) player.setItemOnCursor(null);

        // Properly detect which inventory is being closed
        Inventory top = event.getView().getTopInventory();
        BrarevikGui gui = resolveGui(player, top);
        if (gui == null) return; // not a managed GUI — no cleanup needed

        // The GUI is unregistered first, then onClose does its own cleanup, such as handing back
        // held items.
        BrarevikGui.removeGui(uuid);
        gui.onClose();
    }

    // ── Stats GUI (read-only) ────────────────────────────────────────────────

    public void openStatsGui(Player player, PlayerData data) {
        // Builds a nine-slot inventory with the marker holder. The title prefix is drawn in a
        // custom font, and the translated title follows in the default font.
        var gui = Bukkit.createInventory(new StatsGuiHolder(), 9,
                Component.text("\ue001\ue000\ue002\ue003")
                        .font(Key.key("brarevik:stats"))
                        .color(NamedTextColor.WHITE)
                        .append(lang().get("gui_stats_title").font(Key.key("minecraft:default"))));

        var filler = new ItemStack(Material.PAPER);
        var fm = filler.getItemMeta(); fm.displayName(Component.empty());
        var fc = fm.getCustomModelDataComponent(); fc.setStrings(List.of("gui_blend_frame")); fm.setCustomModelDataComponent(fc);
        filler.setItemMeta(fm);
        // Filler goes into every slot; slots 2, 4 and 6 are then overwritten with the tolerance,
        // stage and predisposition icons.
        for (int i = 0; i < 9; i++) gui.setItem(i, filler);

        // Stage indicator
        int stage = data.getAddictionStage();
        // Stages above 4 share the stage-4 label, so stage 6 looks up gui_stats_stage_4.
        String stageKey = "gui_stats_stage_" + Math.min(stage, 4);
        String stageName = lang().getRaw(stageKey);

        var stageIcon = new ItemStack(Material.PAPER);
        var sim = stageIcon.getItemMeta();
        var sic = sim.getCustomModelDataComponent(); sic.setStrings(List.of("gui_stats_overview")); sim.setCustomModelDataComponent(sic);
        sim.displayName(lang().get("gui_stats_stage_name", Placeholder.unparsed("stage", stageName)).decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false));
        // Sober time is shown in whole hours by integer division, so 7199 seconds shows as 1.
        sim.lore(List.of(Component.empty(),
                lang().get("gui_stats_total_line", Placeholder.unparsed("total", String.valueOf(data.getTotalSmoked()))).decoration(TextDecoration.ITALIC, false),
                lang().get("gui_stats_sober_line", Placeholder.unparsed("sober", String.valueOf(data.getOnlineSoberSeconds() / 3600L))).decoration(TextDecoration.ITALIC, false)));
        stageIcon.setItemMeta(sim);
        gui.setItem(4, stageIcon);

        // Tolerance
        var tolIcon = new ItemStack(Material.PAPER);
        var tm = tolIcon.getItemMeta();
        var tic = tm.getCustomModelDataComponent(); tic.setStrings(List.of("gui_stats_tolerance")); tm.setCustomModelDataComponent(tic);
        tm.displayName(lang().get("gui_stats_tolerance_name").decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false));
        var tLore = new ArrayList<Component>(); tLore.add(Component.empty());
        for (CigaretteType t : CigaretteType.values()) {
            // Tolerance is a fraction shown as a percent with no decimals: 0.456 becomes 45.6,
            // which prints as 46%.
            double pct = data.getTolerance(t) * 100.0;
            // Each cigarette type gets one line, named by the item manager's formatter.
            tLore.add(Component.text(plugin.getItemManager().formatTypeName(t) + ": " + String.format("%.0f", pct) + "%").color(BrarevikColors.SMOKE).decoration(TextDecoration.ITALIC, false));
        }
        tm.lore(tLore); tolIcon.setItemMeta(tm);
        gui.setItem(2, tolIcon);

        // Predispositions
        var pred = new ItemStack(Material.PAPER);
        var pm = pred.getItemMeta();
        var pic = pm.getCustomModelDataComponent(); pic.setStrings(List.of("gui_stats_predisposition")); pm.setCustomModelDataComponent(pic);
        pm.displayName(lang().get("gui_stats_predisposition_name").decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false));
        var pLore = new ArrayList<Component>(); pLore.add(Component.empty());
        for (CigaretteType t : CigaretteType.values()) {
            int v = data.getPredisposition(t);
            // Positive values get a plus sign, and negative ones already carry their minus. The
            // colour marks positive, negative or zero.
            String s = v > 0 ? "+" + v : String.valueOf(v);
            pLore.add(Component.text(plugin.getItemManager().formatTypeName(t) + ": " + s)
                    .color(v > 0 ? BrarevikColors.SUCCESS : v < 0 ? BrarevikColors.ERROR : BrarevikColors.SMOKE)
                    .decoration(TextDecoration.ITALIC, false));
        }
        pm.lore(pLore); pred.setItemMeta(pm);
        gui.setItem(6, pred);

        player.openInventory(gui);
        // The player is marked read-only only after openInventory, because opening a view closes
        // the previous one and the close handler removes the player from this set.
        readonlyGuis.add(player.getUniqueId());
    }
}

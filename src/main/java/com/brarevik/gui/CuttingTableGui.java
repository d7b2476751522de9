/*
 * Runs a timing mini-game that turns dried tobacco leaves into cut tobacco, one leaf per round. A
 * knife press starts a scheduled task that sweeps a cursor back and forth over a seven-slot bar. A
 * second press stops it and scores the cut by how near the cursor is to a two-slot green zone.
 * Results wait in a pending list shown at the output slot until the player clicks it or closes the
 * GUI. The gameStarted flag is read by the click handler, the bar drawing and the input-slot
 * check, so the input stays locked while the bar runs.
 */
package com.brarevik.gui;

import com.brarevik.Brarevik;
import com.brarevik.api.BrarevikTobaccoEvent;
import com.brarevik.data.TobaccoType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class CuttingTableGui extends BrarevikGui {
    private final Brarevik plugin;
    private final Random random = new Random();
    /**
     * Index into BAR_SLOTS, from 0 to 6. The animation task moves it one step per run, and its
     * value at the stopping press decides the quality.
     */
    private int cursorPos = 0;
    private boolean movingRight = true;
    /**
     * Handle of the repeating bar task, or null when none runs. It is kept so startAnimation can
     * cancel an old timer before scheduling a new one, and so closing the GUI can stop it.
     */
    private BukkitTask animationTask;
    /**
     * True from the first knife press until the leaves run out or the GUI closes. While it is true
     * the input slot is not an input slot, so the listener refuses clicks and drags there.
     */
    private boolean gameStarted = false;
    /**
     * Inclusive bar indexes of the green zone. greenEnd is always greenStart plus one, so the zone
     * covers two of the seven positions.
     */
    private int greenStart;
    private int greenEnd;

    // Accumulated cut results (available immediately, collected all at once)
    private final List<ItemStack> pendingResults = new ArrayList<>();

    // Slot layout
    private static final int SLOT_INFO = 10;
    private static final int SLOT_INPUT = 12;
    private static final int SLOT_COUNTER = 14;
    private static final int SLOT_OUTPUT = 16;
    private static final int SLOT_CUT = 40;
    /**
     * The seven bar positions map to these slots in order, so cursor index i is drawn at
     * BAR_SLOTS[i].
     */
    private static final int[] BAR_SLOTS = {28, 29, 30, 31, 32, 33, 34};

    public CuttingTableGui(Player player, Brarevik plugin) {
        super(player, Component.text("\ue001\ue000\ue002\ue003")
                .font(Key.key("brarevik:blending"))
                .color(NamedTextColor.WHITE)
                .append(plugin.getLanguageManager().get("gui_cutting_title")
                        .font(Key.key("minecraft:default"))
                        .decoration(TextDecoration.ITALIC, false)), 5);
        this.plugin = plugin;
        // Gives the bar a zone to draw before the first round starts.
        randomizeGreenZone();
    }

    /**
     * Builds a paper item through the base class helper and sets the given string as its custom
     * model data, which picks the icon's look. Every icon in this GUI goes through here.
     */
    private ItemStack icon(String model, Component name, Component... lore) {
        var item = createGuiItem(Material.PAPER, name, lore);
        var meta = item.getItemMeta();
        var cmdc = meta.getCustomModelDataComponent();
        cmdc.setStrings(List.of(model));
        meta.setCustomModelDataComponent(cmdc);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Looks up a translated message and turns off the italics that item names and lore otherwise
     * show by default.
     */
    private Component msg(String key, TagResolver... p) {
        return plugin.getLanguageManager().get(key, p).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Multi-line form of msg: every lore line from the language manager gets italics turned off.
     */
    private List<Component> msgLore(String key, TagResolver... p) {
        var raw = plugin.getLanguageManager().getLore(key, p);
        var result = new ArrayList<Component>();
        for (var c : raw) result.add(c.decoration(TextDecoration.ITALIC, false));
        return result;
    }

    @Override
    public boolean isInputSlot(int rawSlot) {
        // The input slot counts as input only while no game runs. Once the bar starts, the
        // listener treats it like any other GUI slot and cancels the click.
        return rawSlot == SLOT_INPUT && !gameStarted;
    }

    @Override
    public void onInventoryChanged() {
        // The listener calls this a tick after a native change to the input slot, so the counter
        // shows the new leaf count.
        updateCounter();
    }

    private void randomizeGreenZone() {
        // greenStart is 1 to 4 and greenEnd is 2 to 5, so the zone never touches either bar end
        // and a near position exists on both sides. For greenStart 3 the zone is 3 and 4, and 2
        // and 5 are near.
        greenStart = 1 + random.nextInt(4); // 1-4
        greenEnd = greenStart + 1;
    }

    @Override
    protected void buildGui() {
        var frame = icon("gui_blend_frame", Component.empty());
        var panel = icon("gui_blend_panel", Component.empty());

        // Every slot starts as frame; the steps below overwrite the panel, control and bar slots.
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, frame);

        // Panel background
        for (int slot : new int[]{1, 2, 3, 4, 5, 6, 7,
                11, 13, 15,
                19, 20, 21, 22, 23, 24, 25,
                37, 38, 39, 41, 42, 43})
            inventory.setItem(slot, panel);

        // Info book
        inventory.setItem(SLOT_INFO, icon("gui_blend_info", msg("gui_cutting_info_name"),
                msgLore("gui_cutting_info_lore").toArray(new Component[0])));

        // Input slot
        inventory.setItem(SLOT_INPUT, null);

        // Counter (between input and output)
        updateCounter();

        // Output
        inventory.setItem(SLOT_OUTPUT, icon("gui_blend_empty",
                msg("gui_cutting_results_empty"),
                msg("gui_cutting_results_empty_lore")));

        // Cutting bar
        updateBar();

        // Cut button
        inventory.setItem(SLOT_CUT, icon("gui_cut_knife_idle",
                msg("gui_cutting_cut_idle"),
                msg("gui_cutting_cut_idle_lore")));
    }

    @Override
    public boolean onClick(int slot, boolean leftClick, boolean shiftClick) {
        // Returning false lets the listener pass player-inventory clicks through. Slots that are
        // in neither area are blocked.
        if (isPlayerSlot(slot)) return false;
        if (!isGuiSlot(slot)) return true;

        // Input slot — locked while the game runs
        if (slot == SLOT_INPUT) {
            // False lets the listener hand an idle input click to Bukkit, so leaves can be placed
            // or taken out. True while a game runs refuses the click.
            return gameStarted; // block removal during game
        }

        // Cut button
        if (slot == SLOT_CUT) {
            handleCut();
            return true;
        }

        // Output — collect all at once
        if (slot == SLOT_OUTPUT && !pendingResults.isEmpty()) {
            // Every pending stack goes to the player, and whatever does not fit is dropped at
            // their feet before the list is cleared.
            for (var result : pendingResults) {
                var overflow = player.getInventory().addItem(result);
                for (var item : overflow.values())
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
            pendingResults.clear();
            // Output shows the empty icon again, and the counter's result count drops to zero.
            updateOutputDisplay();
            updateCounter();
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1f);
            return true;
        }

        // Clicks on frames, panels, the bar or an empty output do nothing and stay cancelled.
        return true;
    }

    private void handleCut() {
        var input = inventory.getItem(SLOT_INPUT);
        // These checks run on every press, the stopping press included, so the input is checked
        // again before a round starts or ends.
        if (input == null || !plugin.getItemManager().isTobaccoLeaf(input)) {
            player.sendMessage(msg("gui_cutting_err_no_leaf"));
            return;
        }

        if (!plugin.getItemManager().isDriedTobaccoLeaf(input)) {
            player.sendMessage(msg("gui_cutting_err_not_dried"));
            return;
        }

        // Start/restart game
        if (!gameStarted) {
            // The first press only starts a round with a fresh zone. No leaf is used until the
            // next press.
            gameStarted = true;
            randomizeGreenZone();
            startAnimation();
            inventory.setItem(SLOT_CUT, icon("gui_cut_knife_active",
                    msg("gui_cutting_cut_active"),
                    msg("gui_cutting_cut_active_lore")));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 1f);
            return;
        }

        // Stop bar -> cut!
        stopAnimation();

        // Read metadata BEFORE decrementing
        var type = plugin.getItemManager().getTobaccoType(input);
        boolean isElite = plugin.getItemManager().isEliteLeaf(input);
        var dryingLevel = plugin.getItemManager().getDryingLevel(input);
        int dryingDuration = plugin.getItemManager().getDryingSeconds(input);
        // A leaf with no readable type is cut as VIRGINIA instead of failing.
        if (type == null) type = TobaccoType.VIRGINIA;

        // Consume ONE leaf
        input.setAmount(input.getAmount() - 1);
        // An emptied stack is cleared from the slot, so the counter and the restart check below
        // see no leaf.
        if (input.getAmount() <= 0) inventory.setItem(SLOT_INPUT, null);

        // Quality from bar position
        int quality;
        // Scoring reads the cursor that stopAnimation froze. With greenStart 2 and greenEnd 3,
        // positions 2 and 3 give quality 2. Positions 1 and 4 give 1, and 0, 5 and 6 give -1.
        boolean inGreen = cursorPos >= greenStart && cursorPos <= greenEnd;
        boolean nearGreen = !inGreen && (Math.abs(cursorPos - greenStart) <= 1 || Math.abs(cursorPos - greenEnd) <= 1);

        if (inGreen) {
            quality = 2;
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.5f);
        } else if (nearGreen) {
            quality = 1;
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 0.8f);
        } else {
            quality = -1;
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.3f, 0.5f);
        }

        // Produce one cut tobacco — carries quality, elite, drying as metadata
        var result = plugin.getItemManager().createCutTobacco(type, isElite, dryingLevel, dryingDuration, quality);
        // Each cut adds one stack to the pending list rather than to the output slot, so several
        // cuts can pile up before collection.
        pendingResults.add(result);

        // Announces the cut and its item as a Bukkit event, then gives the player a small mastery
        // gain.
        plugin.getServer().getPluginManager()
                .callEvent(new BrarevikTobaccoEvent(
                        BrarevikTobaccoEvent.Action.CUT, player, player.getLocation(), result));
        plugin.getPlayerDataManager().getData(player.getUniqueId()).addMastery(0.005);

        updateOutputDisplay();
        updateCounter();

        // Auto-restart if more leaves in input
        var remaining = inventory.getItem(SLOT_INPUT);
        // If dried leaves remain, a new round starts at once with a new zone and gameStarted stays
        // true. Otherwise the round ends and the bar is redrawn without a pointer.
        if (remaining != null && plugin.getItemManager().isTobaccoLeaf(remaining)
                && plugin.getItemManager().isDriedTobaccoLeaf(remaining)) {
            randomizeGreenZone();
            startAnimation();
            inventory.setItem(SLOT_CUT, icon("gui_cut_knife_active",
                    msg("gui_cutting_cut_active"),
                    msg("gui_cutting_cut_next_lore")));
        } else {
            gameStarted = false;
            updateBar();
            inventory.setItem(SLOT_CUT, icon("gui_cut_knife_idle",
                    msg("gui_cutting_cut_idle"),
                    msg("gui_cutting_cut_done_lore")));
        }
    }

    private void updateOutputDisplay() {
        // Shows an empty placeholder, or a preview whose name carries the number of pending
        // stacks.
        if (pendingResults.isEmpty()) {
            inventory.setItem(SLOT_OUTPUT, icon("gui_blend_empty",
                    msg("gui_cutting_results_empty"),
                    msg("gui_cutting_results_empty_lore")));
        } else {
            inventory.setItem(SLOT_OUTPUT, icon("gui_blend_preview",
                    msg("gui_cutting_results_ready",
                            Placeholder.unparsed("count",
                                    String.valueOf(pendingResults.size()))),
                    msg("gui_cutting_results_lore")));
        }
    }

    private void updateCounter() {
        var input = inventory.getItem(SLOT_INPUT);
        // Counts the whole input stack when it is a tobacco leaf, dried or not; anything else
        // counts as zero.
        int remaining = (input != null && plugin.getItemManager().isTobaccoLeaf(input)) ? input.getAmount() : 0;
        inventory.setItem(SLOT_COUNTER, icon("gui_cut_counter",
                msg("gui_cutting_counter",
                        Placeholder.unparsed("remaining",
                                String.valueOf(remaining)),
                        Placeholder.unparsed("results",
                                String.valueOf(pendingResults.size())))));
    }

    private void startAnimation() {
        // Each round begins at the left end moving right. Any old task is then cancelled, so only
        // one timer moves the cursor.
        cursorPos = 0;
        movingRight = true;
        stopAnimation();
        // Runs at once and then every 3 ticks. The cursor climbs to 6, turns, and falls back to 0,
        // so a full sweep is 12 steps, or 36 ticks. The first run already moves it to 1.
        animationTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (movingRight) {
                cursorPos++;
                if (cursorPos >= 6) movingRight = false;
            } else {
                cursorPos--;
                if (cursorPos <= 0) movingRight = true;
            }
            updateBar();
        }, 0L, 3L);
    }

    private void stopAnimation() {
        if (animationTask != null) {
            animationTask.cancel();
            // Clearing the field makes repeated calls do nothing.
            animationTask = null;
        }
    }

    private void updateBar() {
        for (int i = 0; i < 7; i++) {
            boolean target = i >= greenStart && i <= greenEnd;
            String model;
            // The pointer is drawn only during a game, so a redraw after a round ends shows just
            // the track and the zone.
            if (i == cursorPos && gameStarted) {
                model = target ? "gui_cut_pointer_target" : "gui_cut_pointer_track";
            } else {
                model = target ? "gui_cut_target" : "gui_cut_track";
            }
            inventory.setItem(BAR_SLOTS[i], icon(model, Component.empty()));
        }
    }

    @Override
    public void onClose() {
        // Stops the timer so it does not keep redrawing the bar after the GUI closes.
        stopAnimation();
        gameStarted = false;

        // Return input item
        var input = inventory.getItem(SLOT_INPUT);
        // Filler is skipped, so only a real stack is handed back. The slot is cleared first so the
        // stack is not also left in the GUI.
        if (input != null && !input.getType().isAir() && !isFiller(input)) {
            inventory.setItem(SLOT_INPUT, null);
            var overflow = player.getInventory().addItem(input);
            for (var item : overflow.values())
                player.getWorld().dropItemNaturally(player.getLocation(), item);
        }

        // Return uncollected results
        for (var result : pendingResults) {
            // Each uncollected cut goes back the same way as on collection, with overflow dropped,
            // before the list is cleared.
            var overflow = player.getInventory().addItem(result);
            for (var item : overflow.values())
                player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
        pendingResults.clear();
    }
}

/*
 * Runs a five-row chest screen where a player places two stacks of cut tobacco in two input slots
 * and combines them into one blended product. The initial build and every input change re-render
 * three status icons (ratio scale, preview and blend button) from the same checks that handleBlend
 * repeats on click. A blend needs two non-blended cut stacks of different effective types whose
 * counts keep each side between 30% and 70%. It consumes both stacks, gives back the same total as
 * blended items, fires a tobacco event and grants progress. On close, whatever is left in the
 * inputs goes back to the player.
 */
package com.brarevik.gui;

import com.brarevik.Brarevik;
import com.brarevik.BrarevikColors;
import com.brarevik.api.BrarevikTobaccoEvent;
import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.BrarevikAchievement;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.TobaccoType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public class BlendingTableGui extends BrarevikGui {

    private final Brarevik plugin;

    // Layout (45 slots): 4 info, 11/15 input labels, 20/24 inputs,
    // 22 ratio, 31 preview, 40 blend button.

    private static final int SLOT_INFO = 4;
    /**
     * Slots count row-major from 0 in rows of 9, so 20 and 24 sit in the third row with the ratio
     * scale at 22 between them, the preview at 31 directly below it and the blend button at 40 in
     * the bottom row.
     */
    private static final int SLOT_INPUT_A = 20;
    private static final int SLOT_INPUT_B = 24;
    private static final int SLOT_PREVIEW = 31;
    private static final int SLOT_RATIO = 22;
    private static final int SLOT_BLEND = 40;

    /**
     * Both bounds are checked with integer cross-multiplication in validRatio, so a side at
     * exactly 30% or 70% is accepted.
     */
    private static final int MIN_RATIO_PCT = 30; // Minimum 30% for either input
    private static final int MAX_RATIO_PCT = 70; // Maximum 70% for either input

    /**
     * Five rows give the 45-slot layout that the slot constants assume.
     */
    public BlendingTableGui(Player player, Brarevik plugin) {
        // The glyph string is drawn in the brarevik:blending font. The localized title is then
        // switched back to the default font so it renders as normal text.
        super(player, Component.text("\uE001\uE000\uE002\uE003", net.kyori.adventure.text.format.NamedTextColor.WHITE)
                .font(net.kyori.adventure.key.Key.key("brarevik:blending"))
                .append(plugin.getLanguageManager().get("gui_blending_title")
                        .font(net.kyori.adventure.key.Key.key("minecraft:default"))
                        .decoration(TextDecoration.ITALIC, false)),
                5);
        this.plugin = plugin;
    }

    /**
     * Every icon is a paper item tagged by createGuiItem, so isFiller recognizes it and returnItem
     * never hands it to the player; the single custom model data string selects its look.
     */
    private ItemStack icon(String model, Component name, Component... lore) {
        ItemStack item = createGuiItem(Material.PAPER, name, lore);
        ItemMeta meta = item.getItemMeta();
        CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
        cmd.setStrings(List.of(model));
        meta.setCustomModelDataComponent(cmd);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Clears italics explicitly because Minecraft draws custom item names and lore in italics by
     * default.
     */
    private Component msg(String key, TagResolver... p) {
        return plugin.getLanguageManager().get(key, p).decoration(TextDecoration.ITALIC, false);
    }

    private List<Component> msgLore(String key, TagResolver... p) {
        List<Component> raw = plugin.getLanguageManager().getLore(key, p);
        List<Component> result = new ArrayList<>();
        for (Component c : raw) {
            result.add(c.decoration(TextDecoration.ITALIC, false));
        }
        return result;
    }

    @Override
    public boolean isInputSlot(int rawSlot) {
        // Only these two slots are reported as input slots; every other GUI slot holds a display
        // icon.
        return rawSlot == SLOT_INPUT_A || rawSlot == SLOT_INPUT_B;
    }

    @Override
    public void onInventoryChanged() {
        // Keeps the ratio, preview and button icons in step with whatever now sits in the inputs.
        refreshDisplays();
    }

    @Override
    protected void buildGui() {
        ItemStack frame = icon("gui_blend_frame", Component.empty());
        ItemStack accent = icon("gui_blend_panel", Component.empty());

        // Fills every slot with the frame first, then overwrites accents, info and labels; slots
        // 22, 31 and 40 keep the frame only until refreshDisplays paints them.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, frame);
        }

        int[] accentSlots = {1, 2, 3, 5, 6, 7, 10, 16, 28, 34, 37, 38, 39, 41, 42, 43};
        for (int s : accentSlots) {
            inventory.setItem(s, accent);
        }

        inventory.setItem(SLOT_INFO, icon("gui_blend_info",
                msg("gui_blending_info_name"),
                msgLore("gui_blending_info_lore").toArray(new Component[0])));

        inventory.setItem(11, icon("gui_blend_input", msg("gui_blending_input_a")));
        inventory.setItem(15, icon("gui_blend_input", msg("gui_blending_input_b")));

        // Needed because the frame loop above also covered the input slots; without this they
        // would start out holding a GUI icon.
        inventory.setItem(SLOT_INPUT_A, null);
        inventory.setItem(SLOT_INPUT_B, null);

        refreshDisplays();
    }

    @Override
    public boolean onClick(int slot, boolean leftClick, boolean shiftClick) {
        if (isPlayerSlot(slot)) return false;
        // Negative raw slots, such as clicks outside the window, also end here and return true.
        if (!isGuiSlot(slot)) return true;

        // False is returned only for the player's own inventory and the two input slots; every
        // other slot, including the blend button once it has run, returns true.
        if (slot == SLOT_INPUT_A || slot == SLOT_INPUT_B) return false;

        if (slot == SLOT_BLEND) {
            handleBlend();
            return true;
        }

        return true;
    }

    private void handleBlend() {
        // The blend button runs this whatever icon it shows, so each condition from
        // updateBlendButton is checked again here in the same order, with a message for the first
        // one that fails.
        ItemStack inputA = inventory.getItem(SLOT_INPUT_A);
        ItemStack inputB = inventory.getItem(SLOT_INPUT_B);

        if (inputA == null || inputB == null || inputA.getType().isAir() || inputB.getType().isAir()) {
            player.sendMessage(msg("gui_blending_err_no_input"));
            return;
        }

        // Both must be cut tobacco (not blended)
        if (!plugin.getItemManager().isCutTobacco(inputA) || !plugin.getItemManager().isCutTobacco(inputB)) {
            player.sendMessage(msg("gui_blending_err_not_cut"));
            return;
        }
        // Blended cut tobacco is refused as input, so a blend cannot itself be blended again.
        if (plugin.getItemManager().isBlendedCutTobacco(inputA) || plugin.getItemManager().isBlendedCutTobacco(inputB)) {
            player.sendMessage(msg("gui_blending_err_reblend"));
            return;
        }

        CigaretteType typeA = getEffectiveType(inputA);
        CigaretteType typeB = getEffectiveType(inputB);
        if (typeA == null || typeB == null) {
            player.sendMessage(msg("gui_blending_err_unknown_type"));
            return;
        }
        // Two stacks resolving to the same cigarette type are refused even if their tobacco types
        // differ.
        if (typeA == typeB) {
            player.sendMessage(msg("gui_blending_err_same_type"));
            return;
        }

        int amountA = inputA.getAmount();
        int amountB = inputB.getAmount();
        int total = amountA + amountB;

        // Ratio based on item count
        double ratioA = (double) amountA / total;

        // Validate ratio range
        int pctA = (int) Math.round(ratioA * 100);
        // Example: 20 and 44 items make 64; 2000 is at least 1920 and at most 4480, so it passes
        // with ratioA 0.3125 and pctA 31. With 10 and 30, 1000 is below 1200 and the blend is
        // refused.
        if (!validRatio(amountA, amountB)) {
            player.sendMessage(msg("gui_blending_err_ratio",
                    Placeholder.unparsed("min", String.valueOf(MIN_RATIO_PCT)),
                    Placeholder.unparsed("max", String.valueOf(MAX_RATIO_PCT))));
            return;
        }

        // Build BlendData
        BlendData blend = new BlendData(typeA, typeB, ratioA,
                plugin.getItemManager().getTobaccoType(inputA), plugin.getItemManager().getTobaccoType(inputB));

        // Combine the properties: elite only if both are, worst drying level, weighted averages
        boolean elite = plugin.getItemManager().isCutElite(inputA) && plugin.getItemManager().isCutElite(inputB);
        DryingLevel dryA = plugin.getItemManager().getDryingLevel(inputA);
        DryingLevel dryB = plugin.getItemManager().getDryingLevel(inputB);
        // Keeps whichever drying level has the lower quality bonus, and A's on a tie.
        DryingLevel drying = (dryA.getQualityBonus() <= dryB.getQualityBonus()) ? dryA : dryB;
        // Quality is the count-weighted mean rounded down: qualities 80 and 50 at 20 and 44 items
        // give (1600 + 2200) / 64 = 59.375, stored as 59.
        int quality = (int) Math.floor(
                ((double) plugin.getItemManager().getCutQuality(inputA) * amountA + (double) plugin.getItemManager().getCutQuality(inputB) * amountB) / total);
        // Products are widened to long before summing so large drying times times item counts
        // cannot overflow int; the long division then truncates toward zero.
        int dryingSeconds = (int) (((long) plugin.getItemManager().getDryingSeconds(inputA) * amountA
                + (long) plugin.getItemManager().getDryingSeconds(inputB) * amountB) / total);

        // Consume both inputs
        inventory.setItem(SLOT_INPUT_A, null);
        // Inputs are emptied before anything is given, so onClose finds nothing left to return if
        // it runs afterwards.
        inventory.setItem(SLOT_INPUT_B, null);
        refreshDisplays();

        // Give the result — batch by 64
        int remaining = total;
        // Hands out the full total in stacks of at most 64, e.g. 100 items become 64 then 36; each
        // batch is a new stack with the same blend properties.
        while (remaining > 0) {
            int batch = Math.min(remaining, 64);
            ItemStack result = plugin.getItemManager().createBlendedCutTobacco(blend, elite, drying, dryingSeconds, quality, batch);
            // addItem returns whatever did not fit, which is dropped at the player's feet instead
            // of being lost.
            java.util.HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(result);
            for (ItemStack drop : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
            remaining -= batch;
        }
        // The event carries its own newly created stack of min(total, 64) items with the same
        // properties, separate from the stacks given to the player.
        plugin.getServer().getPluginManager().callEvent(
                new BrarevikTobaccoEvent(BrarevikTobaccoEvent.Action.BLENDED, player, player.getLocation(),
                        plugin.getItemManager().createBlendedCutTobacco(blend, elite, drying, dryingSeconds, quality, total > 64 ? 64 : total)));
        player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_BREWING_STAND_BREW, 0.8f, 1.0f);
        // pctB is 100 minus the rounded pctA, so the two shown percentages always add up to 100.
        player.sendMessage(msg("gui_blending_success",
                Placeholder.unparsed("pcta", String.valueOf(pctA)),
                Placeholder.unparsed("typea", formatType(typeA)),
                Placeholder.unparsed("pctb", String.valueOf(100 - pctA)),
                Placeholder.unparsed("typeb", formatType(typeB)),
                Placeholder.unparsed("total", String.valueOf(total))));
        plugin.getAchievementManager().grant(player, BrarevikAchievement.BLENDER);
        // Every successful blend adds a fixed 0.008 of mastery, whatever the amounts.
        plugin.getPlayerDataManager().getData(player.getUniqueId()).addMastery(0.008);
    }

    private CigaretteType getEffectiveType(ItemStack item) {
        if (item == null) return null;
        // Prefers the cigarette type stored on the item and otherwise converts its tobacco type;
        // null when neither is present, which every caller treats as an unknown type.
        CigaretteType t = plugin.getItemManager().getCigaretteType(item);
        if (t != null) return t;
        TobaccoType tt = plugin.getItemManager().getTobaccoType(item);
        return tt != null ? plugin.getItemManager().tobaccoToCigaretteType(tt) : null;
    }

    // ---- Display refreshes ----

    private void refreshDisplays() {
        updateRatioDisplay();
        updatePreview();
        updateBlendButton();
    }

    private void updateRatioDisplay() {
        ItemStack a = inventory.getItem(SLOT_INPUT_A);
        ItemStack b = inventory.getItem(SLOT_INPUT_B);

        if (a == null || b == null || a.getType() == Material.AIR || b.getType() == Material.AIR) {
            inventory.setItem(SLOT_RATIO, icon("gui_blend_scales", msg("gui_blending_ratio_empty")));
            return;
        }

        int total = a.getAmount() + b.getAmount();
        // Rounds to whole percent, so 1 and 2 items show 33% and 67%.
        int pctA = (int) Math.round((double) a.getAmount() / total * 100);
        int pctB = 100 - pctA;

        inventory.setItem(SLOT_RATIO, icon("gui_blend_scales",
                msg("gui_blending_ratio", Placeholder.unparsed("pcta", String.valueOf(pctA)), Placeholder.unparsed("pctb", String.valueOf(pctB))),
                msg("gui_blending_ratio_lore", Placeholder.unparsed("amounta", String.valueOf(a.getAmount())), Placeholder.unparsed("amountb", String.valueOf(b.getAmount())), Placeholder.unparsed("total", String.valueOf(total)))));
    }

    private void updatePreview() {
        // Runs the same checks in the same order as handleBlend, but reports a failure as icon
        // lore instead of a chat message.
        ItemStack a = inventory.getItem(SLOT_INPUT_A);
        ItemStack b = inventory.getItem(SLOT_INPUT_B);

        if (a == null || b == null || a.getType() == Material.AIR || b.getType() == Material.AIR) {
            inventory.setItem(SLOT_PREVIEW, icon("gui_blend_empty",
                    msg("gui_blending_preview_empty"),
                    msg("gui_blending_preview_empty_lore")));
            return;
        }

        // If both items pass the cut test, the failure must come from a blended input, so the
        // re-blend text is shown; otherwise the not-cut text.
        if (!plugin.getItemManager().isCutTobacco(a) || !plugin.getItemManager().isCutTobacco(b)
                || plugin.getItemManager().isBlendedCutTobacco(a) || plugin.getItemManager().isBlendedCutTobacco(b)) {
            inventory.setItem(SLOT_PREVIEW, icon("gui_blend_error",
                    msg("gui_blending_preview_invalid"),
                    msg(plugin.getItemManager().isCutTobacco(a) && plugin.getItemManager().isCutTobacco(b)
                            ? "gui_blending_err_reblend" : "gui_blending_err_not_cut")));
            return;
        }

        CigaretteType typeA = getEffectiveType(a);
        CigaretteType typeB = getEffectiveType(b);
        if (typeA == null || typeB == null) {
            inventory.setItem(SLOT_PREVIEW, icon("gui_blend_error",
                    msg("gui_blending_preview_invalid"),
                    msg("gui_blending_preview_unknown_type")));
            return;
        }

        int total = a.getAmount() + b.getAmount();
        int pctA = (int) Math.round((double) a.getAmount() / total * 100);
        int pctB = 100 - pctA;

        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(pctA + "% " + formatType(typeA), BrarevikColors.forType(typeA)).decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text(pctB + "% " + formatType(typeB), BrarevikColors.forType(typeB)).decoration(TextDecoration.ITALIC, false));
        lore.add(Component.empty());

        // Only one reason is shown: a same-type pair reports that even when its ratio is also out
        // of range.
        if (typeA == typeB) {
            lore.add(msg("gui_blending_preview_same_type"));
        } else if (!validRatio(a.getAmount(), b.getAmount())) {
            lore.add(msg("gui_blending_preview_bad_ratio",
                    Placeholder.unparsed("min", String.valueOf(MIN_RATIO_PCT)), Placeholder.unparsed("max", String.valueOf(MAX_RATIO_PCT))));
        } else {
            lore.add(msg("gui_blending_preview_ok"));
        }

        lore.add(msg("gui_blending_units", Placeholder.unparsed("total", String.valueOf(total))));

        // The same two conditions pick the icon model, so the preview uses the error look whenever
        // a reason other than ok was listed.
        boolean canBlend = typeA != typeB && validRatio(a.getAmount(), b.getAmount());
        inventory.setItem(SLOT_PREVIEW, icon(
                canBlend ? "gui_blend_preview" : "gui_blend_error",
                msg("gui_blending_preview_name"),
                lore.toArray(new Component[0])));
    }

    private void updateBlendButton() {
        ItemStack a = inventory.getItem(SLOT_INPUT_A);
        ItemStack b = inventory.getItem(SLOT_INPUT_B);

        // Same chain of checks as handleBlend; && stops at the first failure, so the type lookups
        // run only for non-blended cut inputs.
        boolean valid = a != null && b != null
                && !a.getType().isAir() && !b.getType().isAir()
                && plugin.getItemManager().isCutTobacco(a) && plugin.getItemManager().isCutTobacco(b)
                && !plugin.getItemManager().isBlendedCutTobacco(a) && !plugin.getItemManager().isBlendedCutTobacco(b)
                && getEffectiveType(a) != null && getEffectiveType(b) != null
                && getEffectiveType(a) != getEffectiveType(b)
                && validRatio(a.getAmount(), b.getAmount());

        if (valid) {
            inventory.setItem(SLOT_BLEND, icon("gui_blend_ready",
                    msg("gui_blending_blend_ready"),
                    msg("gui_blending_blend_ready_lore")));
        } else {
            inventory.setItem(SLOT_BLEND, icon("gui_blend_idle",
                    msg("gui_blending_blend_idle"),
                    msg("gui_blending_blend_idle_lore")));
        }
    }

    /** Check that both inputs have at least MIN_RATIO_PCT % (enforced by item count). */
    private boolean validRatio(int amountA, int amountB) {
        int total = amountA + amountB;
        // Only A's share is tested, which is enough because B's share is 100 minus A's and the
        // bounds are symmetric around 50. Cross-multiplying avoids rounding: 3 and 7 give 300
        // against 300 and 700, so exactly 30% is accepted.
        return (amountA * 100) >= (MIN_RATIO_PCT * total) && (amountA * 100) <= (MAX_RATIO_PCT * total);
    }

    private String formatType(CigaretteType type) {
        return plugin.getItemManager().formatTypeName(type);
    }

    @Override
    public void onClose() {
        // Gives both inputs back when the screen closes, so items left unblended are not lost.
        returnItem(SLOT_INPUT_A);
        returnItem(SLOT_INPUT_B);
    }

    private void returnItem(int slot) {
        ItemStack item = inventory.getItem(slot);
        // Skips empty slots and GUI icons; clearing the slot before adding means a second call
        // finds nothing and cannot return the item twice.
        if (item != null && !item.getType().isAir() && !isFiller(item)) {
            inventory.setItem(slot, null);
            java.util.HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(item);
            for (ItemStack drop : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
        }
    }
}

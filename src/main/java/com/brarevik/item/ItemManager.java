/*
 * Builds the plugin's custom items (seeds, leaves, cut tobacco, machines, cigarettes, cigars,
 * pipes, packs and tools) and reads their state back from each item's persistent data container.
 * Most creators follow one pattern: a localized name and lore from the LanguageManager with
 * italics turned off, a custom model data string chosen from the item's state, and an identifier
 * under BRAREVIK_ITEM_KEY plus item-specific keys. The is* checks compare that identifier exactly,
 * and the get* readers return a fixed fallback when a key is missing or holds a name that is not
 * an enum constant. Blended cigarettes and cigars start from the plain creators and then replace
 * the name, insert a blend line and add blend data. Cigarette packs keep their contents as one
 * delimited string, written by serializeCigarettes and turned back into items through the same
 * creators by deserializeCigarettes.
 */
package com.brarevik.item;

import com.brarevik.Brarevik;
import com.brarevik.BrarevikColors;
import com.brarevik.api.BrarevikAPI;
import com.brarevik.config.LanguageManager;
import com.brarevik.data.BlendData;
import com.brarevik.data.CigaretteQuality;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.DryingQuality;
import com.brarevik.data.FlavorHarmony;
import com.brarevik.data.PipeData;
import com.brarevik.data.SmokableType;
import com.brarevik.data.TobaccoType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds every custom item and reads its state back from the persistent data container. All
 * recognition goes through BRAREVIK_ITEM_KEY.
 */
public class ItemManager {

	/**
	 * Source of the LanguageManager used for every name and lore line, and of the config manager
	 * that supplies drying levels and the patch cooldown.
	 */
	private final Brarevik plugin;

	/**
	 * Puff counters are stored as integers on cigarettes, smokescreen cigarettes and raw batches;
	 * getPuffsLeft and getPuffsMax fall back to the quality's puff count when these keys are
	 * absent.
	 */
	public final NamespacedKey PUFFS_LEFT_KEY;
	public final NamespacedKey PUFFS_MAX_KEY;
	/**
	 * The string stored under this key decides which is* check matches. Most items store a fixed
	 * word, while flavor bottles and raw ingredients store a prefix followed by the lowercased
	 * flavor name.
	 */
	public final NamespacedKey BRAREVIK_ITEM_KEY;
	public final NamespacedKey CIGARETTE_TYPE_KEY;
	public final NamespacedKey CIGARETTE_QUALITY_KEY;
	public final NamespacedKey FLAVOR_HARMONY_KEY;
	public final NamespacedKey TOBACCO_TYPE_KEY;
	public final NamespacedKey DRYING_QUALITY_KEY;
	/**
	 * Stored as the integer 1 or 0 on raw batches; isBatchPremiumTobacco accepts only 1.
	 */
	public final NamespacedKey PREMIUM_TOBACCO_KEY;
	/**
	 * Shared by raw batches and both kinds of cut tobacco, always written as 1 or 0.
	 */
	public final NamespacedKey ELITE_LEAF_KEY;
	public final NamespacedKey DRYING_SECONDS_KEY;
	public final NamespacedKey CUT_QUALITY_KEY;
	/**
	 * Holds the whole pack content as one string in the format that serializeCigarettes writes.
	 */
	public final NamespacedKey PACK_CIGARETTES_KEY;
	public final NamespacedKey PACK_COLOR_KEY;
	public final NamespacedKey PACK_COUNT_KEY;
	/**
	 * Written as 3 when fertilizer is created and counted down by useFertilizer.
	 */
	public final NamespacedKey FERTILIZER_USES_KEY;
	public final NamespacedKey DRYING_TIMER_KEY;
	public final NamespacedKey LIGHTER_STATS_KEY;
	public final NamespacedKey TEST_STRIP_KEY;
	public final NamespacedKey PAPER_TYPE_KEY;
	public final NamespacedKey FUEL_PELLETS_KEY;
	public final NamespacedKey AUTO_DRYER_FUEL_KEY;
	public final NamespacedKey AUTO_DRYER_ITEMS_KEY;
	public final NamespacedKey AUTO_DRYER_START_KEY;
	public final NamespacedKey CUTTING_MACHINE_FUEL_KEY;
	public final NamespacedKey CUTTING_MACHINE_ITEM_KEY;
	public final NamespacedKey ROLLING_PRESS_FUEL_KEY;
	public final NamespacedKey ROLLING_PRESS_ITEMS_KEY;
	public final NamespacedKey PACKING_PRESS_ITEMS_KEY;
	public final NamespacedKey SMOKABLE_TYPE_KEY;
	public final NamespacedKey PIPE_DATA_KEY;
	public final NamespacedKey BLEND_DATA_KEY;
	public final NamespacedKey HOOKAH_DATA_KEY;
	public final NamespacedKey SPECIAL_TYPE_KEY;
	/**
	 * Only the presence of a BYTE value under this key is tested; the value itself is never read.
	 */
	public final NamespacedKey EXTINGUISHED_KEY;

	/**
	 * Keys are namespaced to the plugin, so their string parts must stay unchanged for data
	 * already stored on items in inventories and worlds to be found again.
	 */
	public ItemManager(Brarevik plugin) {
		this.plugin = plugin;
		this.BRAREVIK_ITEM_KEY = new NamespacedKey(plugin, "brarevik_item");
		this.CIGARETTE_TYPE_KEY = new NamespacedKey(plugin, "cigarette_type");
		this.CIGARETTE_QUALITY_KEY = new NamespacedKey(plugin, "cigarette_quality");
		this.FLAVOR_HARMONY_KEY = new NamespacedKey(plugin, "flavor_harmony");
		this.TOBACCO_TYPE_KEY = new NamespacedKey(plugin, "tobacco_type");
		this.DRYING_QUALITY_KEY = new NamespacedKey(plugin, "drying_quality");
		this.PREMIUM_TOBACCO_KEY = new NamespacedKey(plugin, "premium_tobacco");
		this.ELITE_LEAF_KEY = new NamespacedKey(plugin, "elite_leaf");
		this.DRYING_SECONDS_KEY = new NamespacedKey(plugin, "drying_seconds");
		this.CUT_QUALITY_KEY = new NamespacedKey(plugin, "cut_quality");
		this.PUFFS_LEFT_KEY = new NamespacedKey(plugin, "puffs_left");
		this.PUFFS_MAX_KEY = new NamespacedKey(plugin, "puffs_max");
		this.PACK_CIGARETTES_KEY = new NamespacedKey(plugin, "pack_cigarettes");
		this.PACK_COLOR_KEY = new NamespacedKey(plugin, "pack_color");
		this.PACK_COUNT_KEY = new NamespacedKey(plugin, "pack_count");
		this.FERTILIZER_USES_KEY = new NamespacedKey(plugin, "fertilizer_uses");
		this.DRYING_TIMER_KEY = new NamespacedKey(plugin, "drying_timer");
		this.LIGHTER_STATS_KEY = new NamespacedKey(plugin, "lighter_stats");
		this.TEST_STRIP_KEY = new NamespacedKey(plugin, "test_strip");
		this.PAPER_TYPE_KEY = new NamespacedKey(plugin, "paper_type");
		this.FUEL_PELLETS_KEY = new NamespacedKey(plugin, "fuel_pellets");
		this.AUTO_DRYER_FUEL_KEY = new NamespacedKey(plugin, "auto_dryer_fuel");
		this.AUTO_DRYER_ITEMS_KEY = new NamespacedKey(plugin, "auto_dryer_items");
		this.AUTO_DRYER_START_KEY = new NamespacedKey(plugin, "auto_dryer_start");
		this.CUTTING_MACHINE_FUEL_KEY = new NamespacedKey(plugin, "cutting_machine_fuel");
		this.CUTTING_MACHINE_ITEM_KEY = new NamespacedKey(plugin, "cutting_machine_item");
		this.ROLLING_PRESS_FUEL_KEY = new NamespacedKey(plugin, "rolling_press_fuel");
		this.ROLLING_PRESS_ITEMS_KEY = new NamespacedKey(plugin, "rolling_press_items");
		this.PACKING_PRESS_ITEMS_KEY = new NamespacedKey(plugin, "packing_press_items");
		this.SMOKABLE_TYPE_KEY = new NamespacedKey(plugin, "smokable_type");
		this.PIPE_DATA_KEY = new NamespacedKey(plugin, "pipe_data");
		this.BLEND_DATA_KEY = new NamespacedKey(plugin, "blend_data");
		this.HOOKAH_DATA_KEY = new NamespacedKey(plugin, "hookah_data");
		this.SPECIAL_TYPE_KEY = new NamespacedKey(plugin, "special_type");
		this.EXTINGUISHED_KEY = new NamespacedKey(plugin, "extinguished");
	}
	/**
	 * The code treats a lookup result equal to the key itself as a missing translation and falls
	 * back to the enum's display name; for VANILLA the key is type_vanilla.
	 */
	public String formatTypeName(CigaretteType type) { String key = "type_" + type.name().toLowerCase(Locale.ROOT); String n = this.lang().getRaw(key); return n.equals(key) ? type.getDisplayName() : n; }
	/**
	 * Same fallback as formatTypeName, with the tobacco_ prefix, so a tobacco without a
	 * translation entry still gets a readable name.
	 */
	public String formatTobaccoTypeName(TobaccoType type) { String key = "tobacco_" + type.name().toLowerCase(Locale.ROOT); String n = this.lang().getRaw(key); return n.equals(key) ? type.getDisplayName() : n; }
	/**
	 * Unlike the type formatters there is no fallback here; whatever getRaw returns for
	 * quality_<name> is shown.
	 */
	public String formatQualityName(CigaretteQuality q) { return this.lang().getRaw("quality_" + q.name().toLowerCase()); }
	public String formatDyeColor(DyeColor d) { return this.lang().getRaw("color_" + d.name().toLowerCase()); }

	/**
	 * A null level is shown with the word_raw text instead of a drying_level_ entry, which lets
	 * cut tobacco without a level still build its lore.
	 */
	public String formatDryingLevelName(DryingLevel lvl) {
		if (lvl == null) return this.lang().getRaw("word_raw");
		return this.lang().getRaw("drying_level_" + lvl.name().toLowerCase());
	}

	/**
	 * Replaces the component's string list with this single id, which is what the resource pack
	 * model selection reads. The change only lands on the item once the caller passes the meta to
	 * setItemMeta, as every creator here does.
	 */
	private void setCMD(ItemMeta meta, String modelId) {
		CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
		cmd.setStrings(List.of(modelId));
		meta.setCustomModelDataComponent(cmd);
	}
	private LanguageManager lang() { return this.plugin.getLanguageManager(); }
	/**
	 * Italic is switched off explicitly because custom names and lore otherwise render in italics
	 * in the client.
	 */
	private Component trans(String key, TagResolver... ph) { return this.lang().get(key, ph).decoration(TextDecoration.ITALIC, false); }
	/**
	 * Applies the same italic override to every line of a multi-line lore entry, returning a new
	 * mutable list that callers may extend.
	 */
	private List<Component> transLore(String key, TagResolver... ph) { List<Component> raw = this.lang().getLore(key, ph); List<Component> result = new ArrayList<>(); for (Component c : raw) result.add(c.decoration(TextDecoration.ITALIC, false)); return result; }

	public ItemStack createTobaccoSeeds(TobaccoType type, int amount) {
		ItemStack item = new ItemStack(Material.WHEAT_SEEDS, amount);
		ItemMeta meta = item.getItemMeta();
		// Growth speed label comes from the tobacco's base growth ticks: below 5000 is fast, below
		// 7000 medium, below 9000 slow, anything else very slow. A tobacco with 6000 ticks fails
		// the first test and passes the second, so it reads medium.
		String speedKey = type.getBaseGrowthTicks() < 5000 ? "seed_speed_fast" : type.getBaseGrowthTicks() < 7000 ? "seed_speed_medium" : type.getBaseGrowthTicks() < 9000 ? "seed_speed_slow" : "seed_speed_very_slow";
		String speedLabel = this.lang().getRaw(speedKey);
		meta.displayName(this.trans("item_tobacco_seeds_name", Placeholder.unparsed("type", formatTobaccoTypeName(type))));
		List<Component> seedLore = new ArrayList<>(this.transLore("item_tobacco_seeds_lore", Placeholder.unparsed("speed", speedLabel)));
		// Caravan seeds get their story lines appended after the normal seed lore.
		if (type == TobaccoType.CARAVAN) seedLore.addAll(this.transLore("item_caravan_seeds_story"));
		meta.lore(seedLore);
		setCMD(meta, "tobacco_seeds_" + type.name().toLowerCase());
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "tobacco_seeds");
		// The tobacco is stored by enum name so getTobaccoType and getProductTobacco can read it
		// back with valueOf.
		pdc.set(this.TOBACCO_TYPE_KEY, PersistentDataType.STRING, type.name());
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Defaults the tobacco to VIRGINIA.
	 */
	public ItemStack createTobaccoSeeds(int amount) { return this.createTobaccoSeeds(TobaccoType.VIRGINIA, amount); }
	public boolean isTobaccoSeeds(ItemStack item) { return this.isBrarevikItem(item, "tobacco_seeds"); }

	/**
	 * The stage number goes straight into the model id without a range check; BURLEY at stage 2
	 * gives tobacco_crop_burley_stage2.
	 */
	public ItemStack createTobaccoCropItem(TobaccoType type, int stage) {
		ItemStack item = new ItemStack(Material.PAPER);
		ItemMeta meta = item.getItemMeta();
		// Crop items get only a model id and no BRAREVIK_ITEM_KEY, so none of the is* checks
		// recognise them. The same applies to the display models and the cigarette butt.
		setCMD(meta, "tobacco_crop_" + type.name().toLowerCase() + "_stage" + stage);
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createTobaccoFertilizer(int amount) {
		ItemStack item = new ItemStack(Material.GREEN_DYE, amount);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_fertilizer_name"));
		meta.lore(this.transLore("item_fertilizer_lore"));
		setCMD(meta, "tobacco_fertilizer");
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "tobacco_fertilizer");
		// Every new fertilizer starts with three uses; getFertilizerUses reads 0 for an item
		// without this key.
		pdc.set(this.FERTILIZER_USES_KEY, PersistentDataType.INTEGER, 3);
		item.setItemMeta(meta);
		return item;
	}
	public boolean isTobaccoFertilizer(ItemStack item) { return this.isBrarevikItem(item, "tobacco_fertilizer"); }
	/**
	 * Returns 0 for anything that is not fertilizer as well as for fertilizer with no stored
	 * count.
	 */
	public int getFertilizerUses(ItemStack item) { if (!this.isTobaccoFertilizer(item)) return 0; Integer u = item.getItemMeta().getPersistentDataContainer().get(this.FERTILIZER_USES_KEY, PersistentDataType.INTEGER); return u != null ? u : 0; }

	/**
	 * Returns the input unchanged if it is not fertilizer, null when the use just taken was the
	 * last one, and otherwise a one-item copy with one use fewer. Counts go 3 to 2, 2 to 1, then 1
	 * to null; a stored count of 0 also gives null. Callers must handle the null result and the
	 * rest of the original stack.
	 */
	public ItemStack useFertilizer(ItemStack item) {
		if (!this.isTobaccoFertilizer(item)) return item;
		int currentUses = this.getFertilizerUses(item);
		if (currentUses <= 1) return null;
		// Cloning leaves the caller's stack untouched, and the amount of 1 means only a single
		// item carries the reduced count.
		ItemStack result = item.clone();
		result.setAmount(1);
		ItemMeta meta = result.getItemMeta();
		meta.getPersistentDataContainer().set(this.FERTILIZER_USES_KEY, PersistentDataType.INTEGER, currentUses - 1);
		result.setItemMeta(meta);
		return result;
	}

	public ItemStack createDryingTimer() {
		ItemStack item = new ItemStack(Material.CLOCK);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_drying_timer_name"));
		meta.lore(this.transLore("item_drying_timer_lore"));
		setCMD(meta, "drying_timer");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "drying_timer");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createLighterOfStats() {
		ItemStack item = new ItemStack(Material.FLINT_AND_STEEL);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_lighter_stats_name"));
		meta.lore(this.transLore("item_lighter_stats_lore"));
		setCMD(meta, "lighter_stats");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "lighter_stats");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createTestStrip(int amount) {
		ItemStack item = new ItemStack(Material.PAPER, amount);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_test_strip_name"));
		meta.lore(this.transLore("item_test_strip_lore"));
		setCMD(meta, "test_strip");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "test_strip");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createCigarettePaper(int amount) {
		ItemStack item = new ItemStack(Material.PAPER, amount);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_paper_name"));
		meta.lore(this.transLore("item_paper_lore"));
		setCMD(meta, "cigarette_paper");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "cigarette_paper");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createCardboard(int amount) {
		ItemStack item = new ItemStack(Material.BROWN_DYE, amount);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_cardboard_name"));
		meta.lore(this.transLore("item_cardboard_lore"));
		setCMD(meta, "cardboard");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "cardboard");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createFuelPellets(int amount) {
		ItemStack item = new ItemStack(Material.BROWN_MUSHROOM, amount);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_pellets_name"));
		meta.lore(this.transLore("item_pellets_lore"));
		setCMD(meta, "fuel_pellets");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "fuel_pellets");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createNicotinePatch(int amount) {
		ItemStack item = new ItemStack(Material.LEATHER, amount);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_patch_name"));
		// The cooldown minutes are read from the config when the patch is created and baked into
		// the lore text, so existing patches keep the old number after the config changes.
		meta.lore(this.transLore("item_patch_lore", Placeholder.unparsed("cooldown", String.valueOf(this.plugin.getConfigManager().getPatchCooldownMinutes()))));
		setCMD(meta, "nicotine_patch");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "nicotine_patch");
		item.setItemMeta(meta);
		return item;
	}

	public ItemStack createCigaretteButt() {
		ItemStack item = new ItemStack(Material.STICK);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_cigarette_butt_name"));
		setCMD(meta, "cigarette_butt");
		item.setItemMeta(meta);
		return item;
	}

	/**
	 * Each check is an exact match on the identifier, so an item carrying another identifier or
	 * none at all returns false.
	 */
	public boolean isDryingTimer(ItemStack item) { return this.isBrarevikItem(item, "drying_timer"); }
	public boolean isLighterOfStats(ItemStack item) { return this.isBrarevikItem(item, "lighter_stats"); }
	public boolean isTestStrip(ItemStack item) { return this.isBrarevikItem(item, "test_strip"); }
	public boolean isCigarettePaper(ItemStack item) { return this.isBrarevikItem(item, "cigarette_paper"); }
	public boolean isCardboard(ItemStack item) { return this.isBrarevikItem(item, "cardboard"); }
	public boolean isFuelPellets(ItemStack item) { return this.isBrarevikItem(item, "fuel_pellets"); }
	public boolean isNicotinePatch(ItemStack item) { return this.isBrarevikItem(item, "nicotine_patch"); }

	/**
	 * Each machine item is a placeable block material carrying a name, lore, model id and
	 * identifier; the block material itself has no bearing on recognition.
	 */
	public ItemStack createAutoDryingRack() {
		ItemStack item = new ItemStack(Material.TUFF);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_auto_dryer_name"));
		meta.lore(this.transLore("item_auto_dryer_lore"));
		setCMD(meta, "auto_drying_rack");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "auto_drying_rack");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createCuttingMachine() {
		ItemStack item = new ItemStack(Material.IRON_BLOCK);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_cutting_machine_name"));
		meta.lore(this.transLore("item_cutting_machine_lore"));
		setCMD(meta, "cutting_machine");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "cutting_machine");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createRollingPress() {
		ItemStack item = new ItemStack(Material.QUARTZ_BLOCK);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_rolling_press_name"));
		meta.lore(this.transLore("item_rolling_press_lore"));
		setCMD(meta, "rolling_press");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "rolling_press");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createPackingPress() {
		ItemStack item = new ItemStack(Material.PACKED_MUD);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_packing_press_name"));
		meta.lore(this.transLore("item_packing_press_lore"));
		setCMD(meta, "packing_press");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "packing_press");
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createDryingRack() {
		ItemStack item = new ItemStack(Material.POLISHED_BLACKSTONE);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_drying_rack_name"));
		meta.lore(this.transLore("item_drying_rack_lore"));
		setCMD(meta, "drying_rack");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "drying_rack");
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Pairs with createDryingRack: the same base block with a model id ending in _3d and no name
	 * or lore. The other _3d creators below follow the same pattern.
	 */
	public ItemStack createDryingRackDisplayModel() {
		ItemStack item = new ItemStack(Material.POLISHED_BLACKSTONE);
		ItemMeta meta = item.getItemMeta();
		setCMD(meta, "drying_rack_3d");
		item.setItemMeta(meta);
		return item;
	}

	public ItemStack createRollingMachine() {
		ItemStack item = new ItemStack(Material.LODESTONE);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_rolling_machine_name"));
		meta.lore(this.transLore("item_rolling_machine_lore"));
		setCMD(meta, "rolling_machine");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "rolling_machine");
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Same base block as createRollingMachine, with only the _3d model id.
	 */
	public ItemStack createRollingMachineDisplayModel() {
		ItemStack item = new ItemStack(Material.LODESTONE);
		ItemMeta meta = item.getItemMeta();
		setCMD(meta, "rolling_machine_3d");
		item.setItemMeta(meta);
		return item;
	}

	public ItemStack createCuttingTable() {
		ItemStack item = new ItemStack(Material.SMOOTH_STONE);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_cutting_table_name"));
		meta.lore(this.transLore("item_cutting_table_lore"));
		setCMD(meta, "cutting_table");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "cutting_table");
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Same base block as createCuttingTable, with only the _3d model id.
	 */
	public ItemStack createCuttingTableDisplayModel() {
		ItemStack item = new ItemStack(Material.SMOOTH_STONE);
		ItemMeta meta = item.getItemMeta();
		setCMD(meta, "cutting_table_3d");
		item.setItemMeta(meta);
		return item;
	}

	public ItemStack createPackingMachine() {
		ItemStack item = new ItemStack(Material.POLISHED_DEEPSLATE);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_packing_machine_name"));
		meta.lore(this.transLore("item_packing_machine_lore"));
		setCMD(meta, "packing_machine");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "packing_machine");
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Same base block as createPackingMachine, with only the _3d model id.
	 */
	public ItemStack createPackingMachineDisplayModel() {
		ItemStack item = new ItemStack(Material.POLISHED_DEEPSLATE);
		ItemMeta meta = item.getItemMeta();
		setCMD(meta, "packing_machine_3d");
		item.setItemMeta(meta);
		return item;
	}

	public ItemStack createInfuser() {
		ItemStack item = new ItemStack(Material.CALCITE);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_infuser_name"));
		meta.lore(this.transLore("item_infuser_lore"));
		setCMD(meta, "infuser");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "infuser");
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Same base block as createInfuser, with only the _3d model id.
	 */
	public ItemStack createInfuserDisplayModel() {
		ItemStack item = new ItemStack(Material.CALCITE);
		ItemMeta meta = item.getItemMeta();
		setCMD(meta, "infuser_3d");
		item.setItemMeta(meta);
		return item;
	}

	public ItemStack createBlendingTable() {
		ItemStack item = new ItemStack(Material.SMITHING_TABLE);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_blending_table_name"));
		meta.lore(this.transLore("item_blending_table_lore"));
		setCMD(meta, "blending_table");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "blending_table");
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Same base block as createBlendingTable, with only the _3d model id.
	 */
	public ItemStack createBlendingTableDisplayModel() {
		ItemStack item = new ItemStack(Material.SMITHING_TABLE);
		ItemMeta meta = item.getItemMeta();
		setCMD(meta, "blending_table_3d");
		item.setItemMeta(meta);
		return item;
	}

	public ItemStack createHookah() {
		ItemStack item = new ItemStack(Material.LIGHTNING_ROD);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_hookah_name"));
		meta.lore(this.transLore("item_hookah_lore"));
		setCMD(meta, "hookah");
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "hookah");
		item.setItemMeta(meta);
		return item;
	}

	/**
	 * Exact identifier checks for the placeable machines built above.
	 */
	public boolean isAutoDryingRack(ItemStack item) { return this.isBrarevikItem(item, "auto_drying_rack"); }
	public boolean isCuttingMachine(ItemStack item) { return this.isBrarevikItem(item, "cutting_machine"); }
	public boolean isRollingPress(ItemStack item) { return this.isBrarevikItem(item, "rolling_press"); }
	public boolean isPackingPress(ItemStack item) { return this.isBrarevikItem(item, "packing_press"); }
	public boolean isDryingRack(ItemStack item) { return this.isBrarevikItem(item, "drying_rack"); }
	public boolean isRollingMachine(ItemStack item) { return this.isBrarevikItem(item, "rolling_machine"); }
	public boolean isCuttingTable(ItemStack item) { return this.isBrarevikItem(item, "cutting_table"); }
	public boolean isPackingMachine(ItemStack item) { return this.isBrarevikItem(item, "packing_machine"); }
	public boolean isInfuser(ItemStack item) { return this.isBrarevikItem(item, "infuser"); }
	public boolean isBlendingTable(ItemStack item) { return this.isBrarevikItem(item, "blending_table"); }
	public boolean isHookah(ItemStack item) { return this.isBrarevikItem(item, "hookah"); }

	/**
	 * Builds a leaf whose drying level comes from the config by drying seconds. Elite leaves get a
	 * gold name with the elite word prefixed, and the stored identifier is elite_leaf instead of
	 * tobacco_leaf. The model id depends on drying state first and eliteness second, and the
	 * tobacco, seconds and level are all stored for later steps.
	 */
	public ItemStack createTobaccoLeaf(TobaccoType tobaccoType, boolean elite, int dryingSeconds) {
		ItemStack item = new ItemStack(Material.KELP);
		ItemMeta meta = item.getItemMeta();
		// The level is dereferenced below for its color and name, so the config must return a
		// level for every seconds value, including 0.
		DryingLevel dl = this.plugin.getConfigManager().getDryingLevel(dryingSeconds);
		String prefix = elite ? this.lang().getRaw("word_elite") + " " : "";
		TextColor nameColor = elite ? BrarevikColors.GOLD : BrarevikColors.DARK;
		meta.displayName(this.trans("item_leaf_name", Placeholder.styling("color", nameColor), Placeholder.unparsed("prefix", prefix), Placeholder.unparsed("type", formatTobaccoTypeName(tobaccoType))));
		String eliteText = elite ? this.lang().getRaw("word_elite") : "";
		List<Component> leafLore = new ArrayList<>(this.transLore("item_leaf_lore", Placeholder.unparsed("type", formatTobaccoTypeName(tobaccoType)), Placeholder.unparsed("elite_text", eliteText), Placeholder.styling("level_color", dl.getColor()), Placeholder.unparsed("level_name", formatDryingLevelName(dl))));
		// As with seeds, Caravan leaves get extra story lines after the normal lore.
		if (tobaccoType == TobaccoType.CARAVAN) leafLore.addAll(this.transLore("item_caravan_leaf_story"));
		meta.lore(leafLore);
		// Both tests must pass for the dried model: a level other than RAW and a positive second
		// count. An elite ORIENTAL leaf with 0 seconds gets elite_leaf_oriental, while a dried one
		// gets tobacco_leaf_dried_oriental whether it is elite or not.
		boolean isDried = dl != DryingLevel.RAW && dryingSeconds > 0;
		String modelId;
		if (isDried) { modelId = "tobacco_leaf_dried_" + tobaccoType.name().toLowerCase(); } else { modelId = elite ? "elite_leaf_" + tobaccoType.name().toLowerCase() : "tobacco_leaf_" + tobaccoType.name().toLowerCase(); }
		setCMD(meta, modelId);
		String pdcId = elite ? "elite_leaf" : "tobacco_leaf";
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, pdcId);
		pdc.set(this.TOBACCO_TYPE_KEY, PersistentDataType.STRING, tobaccoType.name());
		pdc.set(this.DRYING_SECONDS_KEY, PersistentDataType.INTEGER, dryingSeconds);
		// DRYING_QUALITY_KEY holds a DryingLevel name here, while createDriedTobacco stores a
		// DryingQuality name under the same key. getDryingLevel and getDryingQuality each return
		// their fallback when the stored name is not a constant of their own enum.
		pdc.set(this.DRYING_QUALITY_KEY, PersistentDataType.STRING, dl.name());
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Shorthand for a leaf that has not been dried, which gets the RAW-level model unless the
	 * config maps 0 seconds to another level.
	 */
	public ItemStack createTobaccoLeaf(TobaccoType tobaccoType, boolean elite) { return this.createTobaccoLeaf(tobaccoType, elite, 0); }
	public ItemStack createTobaccoLeaf(boolean elite) { return this.createTobaccoLeaf(TobaccoType.VIRGINIA, elite, 0); }
	/**
	 * Regular and elite leaves both count as leaves; isEliteLeaf separates them.
	 */
	public boolean isTobaccoLeaf(ItemStack item) { return this.isBrarevikItem(item, "tobacco_leaf") || this.isBrarevikItem(item, "elite_leaf"); }
	public boolean isEliteLeaf(ItemStack item) { return this.isBrarevikItem(item, "elite_leaf"); }
	/**
	 * Dryness is judged by stored seconds only, not by the stored level, so any positive count
	 * counts as dried.
	 */
	public boolean isDriedTobaccoLeaf(ItemStack item) { if (!this.isTobaccoLeaf(item)) return false; Integer dryingSec = item.getItemMeta().getPersistentDataContainer().get(this.DRYING_SECONDS_KEY, PersistentDataType.INTEGER); return dryingSec != null && dryingSec > 0; }
	/**
	 * No identifier check: this reads the key from any item that carries it, such as leaves, cut
	 * tobacco and blended cut tobacco, and returns 0 otherwise.
	 */
	public int getDryingSeconds(ItemStack item) { if (item == null || !item.hasItemMeta()) return 0; Integer val = item.getItemMeta().getPersistentDataContainer().get(this.DRYING_SECONDS_KEY, PersistentDataType.INTEGER); return val != null ? val : 0; }
	/**
	 * Falls back to RAW for a null item, a missing key, or a stored name that DryingLevel does not
	 * define.
	 */
	public DryingLevel getDryingLevel(ItemStack item) { if (item == null || !item.hasItemMeta()) return DryingLevel.RAW; String val = item.getItemMeta().getPersistentDataContainer().get(this.DRYING_QUALITY_KEY, PersistentDataType.STRING); if (val == null) return DryingLevel.RAW; try { return DryingLevel.valueOf(val); } catch (IllegalArgumentException e) { return DryingLevel.RAW; } }

	/**
	 * Builds single-type cut tobacco whose tier comes from the cut quality: 2 or more is perfect,
	 * 1 good, 0 rough, below 0 bad. The tier picks the label, the color and the model id suffix;
	 * the raw number is stored as well so later steps can use it.
	 */
	public ItemStack createCutTobacco(TobaccoType tobaccoType, boolean elite, DryingLevel dryingLevel, int dryingSeconds, int cutQuality) {
		ItemStack item = new ItemStack(Material.DRIED_KELP);
		ItemMeta meta = item.getItemMeta();
		// A cut quality of 3 still reads perfect and -1 reads bad, because each test is a lower
		// bound checked from the top.
		String cutK = cutQuality >= 2 ? "cut_quality_perfect" : cutQuality >= 1 ? "cut_quality_good" : cutQuality >= 0 ? "cut_quality_rough" : "cut_quality_bad";
		String cutLabel = this.lang().getRaw(cutK);
		TextColor cutColor = cutQuality >= 2 ? BrarevikColors.PERFECT : cutQuality >= 1 ? BrarevikColors.GOLDEN : cutQuality >= 0 ? BrarevikColors.SMOKE : BrarevikColors.EMBER;
		TextColor nameColor = elite ? BrarevikColors.GOLD : BrarevikColors.DARK;
		String prefix = elite ? this.lang().getRaw("word_elite") + " " : "";
		String eliteText = elite ? this.lang().getRaw("word_elite") : "";
		meta.displayName(this.trans("item_cut_tobacco_name", Placeholder.styling("color", nameColor), Placeholder.unparsed("prefix", prefix), Placeholder.unparsed("type", formatTobaccoTypeName(tobaccoType))));
		// A null drying level shows in ASH with the word_raw label, and is stored as RAW below so
		// getDryingLevel reads it consistently.
		TextColor levelColor = dryingLevel != null ? dryingLevel.getColor() : BrarevikColors.ASH;
		String levelName = formatDryingLevelName(dryingLevel);
		meta.lore(this.transLore("item_cut_tobacco_lore", Placeholder.unparsed("type", formatTobaccoTypeName(tobaccoType)), Placeholder.styling("level_color", levelColor), Placeholder.unparsed("level_name", levelName), Placeholder.styling("cut_color", cutColor), Placeholder.unparsed("cut_label", cutLabel), Placeholder.unparsed("elite_text", eliteText)));
		String qualityId = cutQuality >= 2 ? "perfect" : cutQuality >= 1 ? "good" : cutQuality >= 0 ? "rough" : "bad";
		// The model id combines tobacco and tier; VIRGINIA cut at quality 1 gives
		// cut_tobacco_virginia_good.
		setCMD(meta, "cut_tobacco_" + tobaccoType.name().toLowerCase() + "_" + qualityId);
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "cut_tobacco");
		pdc.set(this.TOBACCO_TYPE_KEY, PersistentDataType.STRING, tobaccoType.name());
		pdc.set(this.DRYING_QUALITY_KEY, PersistentDataType.STRING, dryingLevel != null ? dryingLevel.name() : DryingLevel.RAW.name());
		pdc.set(this.DRYING_SECONDS_KEY, PersistentDataType.INTEGER, dryingSeconds);
		pdc.set(this.CUT_QUALITY_KEY, PersistentDataType.INTEGER, cutQuality);
		// Eliteness is kept as 1 or 0 because cut tobacco has a single identifier for both;
		// isCutElite reads it.
		pdc.set(this.ELITE_LEAF_KEY, PersistentDataType.INTEGER, elite ? 1 : 0);
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Blended cut tobacco also passes, so code using this check must not assume a single tobacco
	 * type is stored.
	 */
	public boolean isCutTobacco(ItemStack item) { return this.isBrarevikItem(item, "cut_tobacco") || this.isBrarevikItem(item, "blended_cut_tobacco"); }
	/**
	 * A missing key reads as 0, which the tier rules treat as rough.
	 */
	public int getCutQuality(ItemStack item) { if (item == null || !item.hasItemMeta()) return 0; Integer val = item.getItemMeta().getPersistentDataContainer().get(this.CUT_QUALITY_KEY, PersistentDataType.INTEGER); return val != null ? val : 0; }
	/**
	 * Only a stored 1 counts as elite; a missing key or 0 does not.
	 */
	public boolean isCutElite(ItemStack item) { if (item == null || !item.hasItemMeta()) return false; Integer val = item.getItemMeta().getPersistentDataContainer().get(this.ELITE_LEAF_KEY, PersistentDataType.INTEGER); return val != null && val == 1; }

	/**
	 * Returns null instead of a default for a null item, a missing key, or a stored name that is
	 * not a DryingQuality constant, such as a DryingLevel name written on leaves.
	 */
	public DryingQuality getDryingQuality(ItemStack item) { if (item == null || !item.hasItemMeta()) return null; String val = item.getItemMeta().getPersistentDataContainer().get(this.DRYING_QUALITY_KEY, PersistentDataType.STRING); if (val == null) return null; try { return DryingQuality.valueOf(val); } catch (IllegalArgumentException e) { return null; } }

	/**
	 * Builds a potion-based bottle for one flavor. The identifier is flavor_ plus the lowercased
	 * type, and the type name is also stored under CIGARETTE_TYPE_KEY for getFlavorType.
	 */
	public ItemStack createFlavorBottle(CigaretteType type) {
		ItemStack item = new ItemStack(Material.POTION);
		ItemMeta meta = item.getItemMeta();
		// Clearing the base potion type leaves a potion with no vanilla effect; the check guards
		// the cast in case the meta is not a PotionMeta.
		if (meta instanceof PotionMeta) { PotionMeta pm = (PotionMeta)meta; pm.setBasePotionType(null); }
		meta.displayName(this.trans("item_flavor_bottle_name", Placeholder.styling("flavor_color", type.getColor()), Placeholder.unparsed("type", formatTypeName(type))));
		meta.lore(this.transLore("item_flavor_bottle_lore"));
		setCMD(meta, "flavor_bottle_" + type.name().toLowerCase());
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "flavor_" + type.name().toLowerCase());
		meta.getPersistentDataContainer().set(this.CIGARETTE_TYPE_KEY, PersistentDataType.STRING, type.name());
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Raw ingredients keep the flavor only inside their identifier, raw_ingredient_ plus the
	 * lowercased type, and getRawIngredientType parses it back from there.
	 */
	public ItemStack createRawIngredient(CigaretteType type) {
		ItemStack item = new ItemStack(type.getRawMaterial());
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_raw_ingredient_name", Placeholder.styling("flavor_color", type.getColor()), Placeholder.unparsed("type", formatTypeName(type))));
		meta.lore(this.transLore("item_raw_ingredient_lore"));
		setCMD(meta, "raw_ingredient_" + type.name().toLowerCase());
		meta.getPersistentDataContainer().set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "raw_ingredient_" + type.name().toLowerCase());
		item.setItemMeta(meta);
		return item;
	}
	/**
	 * Matches by prefix, so any identifier starting with flavor_ counts, whatever follows it.
	 */
	public boolean isFlavorItem(ItemStack item) { if (item != null && item.hasItemMeta()) { String val = item.getItemMeta().getPersistentDataContainer().get(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING); return (val != null && val.startsWith("flavor_")); }  return false; }

	/**
	 * Prefers the type stored under CIGARETTE_TYPE_KEY and otherwise strips the flavor_ prefix
	 * from the identifier, then uppercases with the root locale. An identifier of flavor_mint with
	 * no type key gives MINT; an unknown name gives null.
	 */
	public CigaretteType getFlavorType(ItemStack item) { if (!this.isFlavorItem(item)) return null; PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer(); String raw = pdc.get(this.CIGARETTE_TYPE_KEY, PersistentDataType.STRING); if (raw == null) raw = pdc.get(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING); if (raw == null) return null; String typeName = raw.startsWith("flavor_") ? raw.substring("flavor_".length()) : raw; try { return CigaretteType.valueOf(typeName.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { return null; }  }
	public boolean isRawIngredient(ItemStack item) { if (item != null && item.hasItemMeta()) { String val = item.getItemMeta().getPersistentDataContainer().get(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING); return (val != null && val.startsWith("raw_ingredient_")); }  return false; }

	/**
	 * Removes the raw_ingredient_ prefix and uppercases the rest, so raw_ingredient_coffee gives
	 * COFFEE; a name CigaretteType does not define gives null.
	 */
	public CigaretteType getRawIngredientType(ItemStack item) { if (!this.isRawIngredient(item)) return null; String val = item.getItemMeta().getPersistentDataContainer().get(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING); if (val == null) return null; String typeName = val.replace("raw_ingredient_", "").toUpperCase(); try { return CigaretteType.valueOf(typeName); } catch (IllegalArgumentException e) { return null; }  }
	public Material getRawIngredientMaterial(CigaretteType type) { return type.getRawMaterial(); }

	/**
	 * A raw batch always starts at STANDARD quality with full STANDARD puffs; the premium and
	 * elite flags are kept separately as 1 or 0 for the rolling step.
	 */
	public ItemStack createRawBatch(CigaretteType type, boolean premiumTobacco, boolean eliteLeaf) {
		ItemStack item = new ItemStack(Material.PAPER);
		ItemMeta meta = item.getItemMeta();
		TextColor color = BrarevikColors.forType(type);
		// Both flags give the two-star prefix, neither gives no prefix, and exactly one gives one
		// star.
		String qualityLabel = premiumTobacco && eliteLeaf ? "★★ " : (!premiumTobacco && !eliteLeaf) ? "" : "★ ";
		meta.displayName(this.trans("item_raw_batch_name", Placeholder.styling("color", color), Placeholder.unparsed("prefix", qualityLabel), Placeholder.unparsed("type", formatTypeName(type))));
		List<Component> lore = new ArrayList<>();
		// Lore is built from single-line entries: optional premium and elite lines, then the hint,
		// in that order.
		if (premiumTobacco) lore.add(this.trans("item_raw_batch_premium"));
		if (eliteLeaf) lore.add(this.trans("item_raw_batch_elite"));
		lore.add(this.trans("item_raw_batch_hint"));
		meta.lore(lore);
		setCMD(meta, "raw_batch_" + type.name().toLowerCase());
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "raw_batch");
		pdc.set(this.CIGARETTE_TYPE_KEY, PersistentDataType.STRING, type.name());
		pdc.set(this.CIGARETTE_QUALITY_KEY, PersistentDataType.STRING, CigaretteQuality.STANDARD.name());
		int standardPuffs = CigaretteQuality.STANDARD.getPuffs();
		pdc.set(this.PUFFS_LEFT_KEY, PersistentDataType.INTEGER, standardPuffs);
		pdc.set(this.PUFFS_MAX_KEY, PersistentDataType.INTEGER, standardPuffs);
		pdc.set(this.PREMIUM_TOBACCO_KEY, PersistentDataType.INTEGER, premiumTobacco ? 1 : 0);
		pdc.set(this.ELITE_LEAF_KEY, PersistentDataType.INTEGER, eliteLeaf ? 1 : 0);
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createRawBatch(CigaretteType type) { return this.createRawBatch(type, false, false); }
	public boolean isRawBatch(ItemStack item) { return this.isBrarevikItem(item, "raw_batch"); }
	/**
	 * Only a raw batch with a stored 1 reports premium tobacco; other items return false even if
	 * they carry the key.
	 */
	public boolean isBatchPremiumTobacco(ItemStack item) { if (!this.isRawBatch(item)) return false; Integer val = item.getItemMeta().getPersistentDataContainer().get(this.PREMIUM_TOBACCO_KEY, PersistentDataType.INTEGER); return val != null && val == 1; }
	/**
	 * Same rule as isBatchPremiumTobacco for the elite flag, limited to raw batches even though
	 * cut tobacco uses the same key.
	 */
	public boolean isBatchEliteLeaf(ItemStack item) { if (!this.isRawBatch(item)) return false; Integer val = item.getItemMeta().getPersistentDataContainer().get(this.ELITE_LEAF_KEY, PersistentDataType.INTEGER); return val != null && val == 1; }

	/**
	 * A fresh cigarette with full puffs and neutral harmony.
	 */
	public ItemStack createCigarette(CigaretteType type, CigaretteQuality quality, int amount) { int maxPuffs = quality.getPuffs(); return this.createCigarette(type, quality, amount, maxPuffs, maxPuffs, FlavorHarmony.NEUTRAL); }
	public ItemStack createCigarette(CigaretteType type, CigaretteQuality quality, int amount, int puffsLeft, int puffsMax) { return this.createCigarette(type, quality, amount, puffsLeft, puffsMax, FlavorHarmony.NEUTRAL); }

	/**
	 * Builds a cigarette whose lore, status and model id all come from the puff counts. A
	 * cigarette with fewer puffs left than its maximum counts as used: it is forced to amount 1
	 * and a stack size of 1. Fresh cigarettes keep the requested amount and may stack to 10. Type,
	 * quality, puffs and any non-neutral harmony are stored for reading back.
	 */
	public ItemStack createCigarette(CigaretteType type, CigaretteQuality quality, int amount, int puffsLeft, int puffsMax, FlavorHarmony harmony) {
		boolean isUsed = puffsLeft < puffsMax;
		// Any requested amount is dropped to one for a used cigarette, since each partly smoked
		// cigarette has its own puff count.
		if (isUsed) amount = 1;
		ItemStack item = new ItemStack(Material.STICK, amount);
		ItemMeta meta = item.getItemMeta();
		String qualityName = this.formatQualityName(quality);
		String typeName = this.formatTypeName(type);
		TextColor qualityColor = BrarevikColors.forQuality(quality);
		TextColor typeColor = BrarevikColors.forType(type);
		meta.displayName(this.trans("item_cigarette_name", Placeholder.styling("quality_color", qualityColor), Placeholder.unparsed("quality", qualityName), Placeholder.unparsed("type", typeName)));
		List<Component> lore = new ArrayList<>();
		// First lore line shows type and quality in their own colors; createBlendedCigarette
		// inserts the blend line above it at index 0.
		lore.add(Component.text(typeName).color(typeColor).append(Component.text(" · ").color(BrarevikColors.ASH)).append(Component.text(qualityName).color(qualityColor)).decoration(TextDecoration.ITALIC, false));
		lore.add(Component.empty());
		String puffBar = this.buildPuffLore(puffsLeft, puffsMax);
		TextColor puffColor; String statusKey;
		// With integer division on the half mark, a six-puff cigarette reads fresh at 6, half at 5
		// or 4 (above 3), almost done at 3 or 2, and last drag at 1 or 0.
		if (puffsLeft == puffsMax) { puffColor = BrarevikColors.SUCCESS; statusKey = "cig_status_fresh"; } else if (puffsLeft > puffsMax / 2) { puffColor = BrarevikColors.WARNING; statusKey = "cig_status_half"; } else if (puffsLeft > 1) { puffColor = BrarevikColors.EMBER; statusKey = "cig_status_almost_done"; } else { puffColor = BrarevikColors.ERROR; statusKey = "cig_status_last_drag"; }
		lore.add(Component.text(puffBar).color(puffColor).decoration(TextDecoration.ITALIC, false));
		// The "(left/max)" suffix is what setExtinguished looks for when replacing this line
		lore.add(Component.text(this.lang().getRaw(statusKey) + " (" + puffsLeft + "/" + puffsMax + ")").color(BrarevikColors.ASH).decoration(TextDecoration.ITALIC, false));
		lore.add(Component.empty());
		lore.add(this.trans(isUsed ? "item_cigarette_lore_used" : "item_cigarette_lore_fresh"));
		meta.lore(lore);
		// The smoke state from the puff counts is appended to the model id, e.g.
		// cigarette_vanilla_unlit for a fresh vanilla cigarette.
		String smokeState = this.getSmokeState(puffsLeft, puffsMax);
		setCMD(meta, "cigarette_" + type.name().toLowerCase() + "_" + smokeState);
		meta.setMaxStackSize(isUsed ? 1 : 10);
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "cigarette");
		pdc.set(this.CIGARETTE_TYPE_KEY, PersistentDataType.STRING, type.name());
		pdc.set(this.CIGARETTE_QUALITY_KEY, PersistentDataType.STRING, quality.name());
		pdc.set(this.PUFFS_LEFT_KEY, PersistentDataType.INTEGER, puffsLeft);
		pdc.set(this.PUFFS_MAX_KEY, PersistentDataType.INTEGER, puffsMax);
		// Neutral harmony is not written, so for such a cigarette getFlavorHarmony passes null to
		// FlavorHarmony.fromName.
		if (harmony != null && harmony != FlavorHarmony.NEUTRAL) pdc.set(this.FLAVOR_HARMONY_KEY, PersistentDataType.STRING, harmony.name());
		item.setItemMeta(meta);
		return item;
	}

	/**
	 * Cigar with neutral harmony.
	 */
	public ItemStack createCigar(CigaretteType type, CigaretteQuality quality, int amount) { return this.createCigar(type, quality, amount, FlavorHarmony.NEUTRAL); }

	/**
	 * Cigars carry no puff keys and always use the cigar_unlit model, so getPuffsLeft and
	 * getPuffsMax on a cigar fall back to its quality's puff count. Cigars stack to 8 and store
	 * their smokable type explicitly.
	 */
	public ItemStack createCigar(CigaretteType type, CigaretteQuality quality, int amount, FlavorHarmony harmony) {
		ItemStack item = new ItemStack(Material.BLAZE_ROD, amount);
		ItemMeta meta = item.getItemMeta();
		String qualityName = this.formatQualityName(quality);
		String typeName = this.formatTypeName(type);
		TextColor qualityColor = BrarevikColors.forQuality(quality);
		TextColor typeColor = BrarevikColors.forType(type);
		meta.displayName(this.trans("item_cigar_name", Placeholder.styling("quality_color", qualityColor), Placeholder.unparsed("quality", qualityName), Placeholder.unparsed("type", typeName)));
		meta.lore(this.transLore("item_cigar_lore", Placeholder.styling("type_color", typeColor), Placeholder.unparsed("type", typeName), Placeholder.styling("quality_color", qualityColor), Placeholder.unparsed("quality", qualityName)));
		setCMD(meta, "cigar_unlit");
		meta.setMaxStackSize(8);
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "cigar");
		pdc.set(this.SMOKABLE_TYPE_KEY, PersistentDataType.STRING, SmokableType.CIGAR.getId());
		pdc.set(this.CIGARETTE_TYPE_KEY, PersistentDataType.STRING, type.name());
		pdc.set(this.CIGARETTE_QUALITY_KEY, PersistentDataType.STRING, quality.name());
		if (harmony != null && harmony != FlavorHarmony.NEUTRAL) pdc.set(this.FLAVOR_HARMONY_KEY, PersistentDataType.STRING, harmony.name());
		item.setItemMeta(meta);
		return item;
	}

	public boolean isCigar(ItemStack item) { return this.isBrarevikItem(item, "cigar"); }
	/**
	 * The primary share is rounded to a whole percent and the secondary gets the rest, so the two
	 * always add up to 100: a ratio of 0.666 shows 67% and 33%.
	 */
	private Component blendLoreLine(BlendData blend) {
		int pct = (int)Math.round(blend.getPrimaryRatio() * 100.0);
		return Component.text(pct + "% " + formatTypeName(blend.getPrimary())).color(BrarevikColors.forType(blend.getPrimary()))
				.append(Component.text(" + ").color(BrarevikColors.ASH))
				.append(Component.text((100 - pct) + "% " + formatTypeName(blend.getSecondary())).color(BrarevikColors.forType(blend.getSecondary())))
				.decoration(TextDecoration.ITALIC, false);
	}
	public ItemStack createBlendedCigarette(BlendData blend, CigaretteQuality quality, int amount, int puffsLeft, int puffsMax) { return this.createBlendedCigarette(blend, quality, amount, puffsLeft, puffsMax, FlavorHarmony.NEUTRAL); }

	/**
	 * Starts from a plain cigarette of the blend's primary type, so the stored type, model id and
	 * puff handling are those of the primary. It then swaps in the blended name, puts the blend
	 * line at the top of the lore and stores the serialized blend, which getBlendData and the pack
	 * code read.
	 */
	public ItemStack createBlendedCigarette(BlendData blend, CigaretteQuality quality, int amount, int puffsLeft, int puffsMax, FlavorHarmony harmony) {
		ItemStack item = this.createCigarette(blend.getPrimary(), quality, amount, puffsLeft, puffsMax, harmony);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_blended_cigarette_name", Placeholder.styling("quality_color", BrarevikColors.forQuality(quality)), Placeholder.unparsed("quality", this.formatQualityName(quality))));
		// The existing lore is copied into a new list, with an empty one when no lore is set, so
		// the insert below works on a mutable list.
		List<Component> lore = new ArrayList<>(Objects.<List<Component>>requireNonNullElseGet(meta.lore(), ArrayList::new));
		lore.add(0, this.blendLoreLine(blend));
		meta.lore(lore);
		meta.getPersistentDataContainer().set(this.BLEND_DATA_KEY, PersistentDataType.STRING, blend.serialize());
		item.setItemMeta(meta);
		return item;
	}

	public ItemStack createBlendedCigar(BlendData blend, CigaretteQuality quality, int amount) { return this.createBlendedCigar(blend, quality, amount, FlavorHarmony.NEUTRAL); }

	/**
	 * Same steps as createBlendedCigarette, applied to a cigar of the blend's primary type.
	 */
	public ItemStack createBlendedCigar(BlendData blend, CigaretteQuality quality, int amount, FlavorHarmony harmony) {
		ItemStack item = this.createCigar(blend.getPrimary(), quality, amount, harmony);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(this.trans("item_blended_cigar_name", Placeholder.styling("quality_color", BrarevikColors.forQuality(quality)), Placeholder.unparsed("quality", this.formatQualityName(quality))));
		List<Component> lore = new ArrayList<>(Objects.<List<Component>>requireNonNullElseGet(meta.lore(), ArrayList::new));
		lore.add(0, this.blendLoreLine(blend));
		meta.lore(lore);
		meta.getPersistentDataContainer().set(this.BLEND_DATA_KEY, PersistentDataType.STRING, blend.serialize());
		item.setItemMeta(meta);
		return item;
	}

	/**
	 * A fresh smokescreen cigarette with the STANDARD quality's puff count.
	 */
	public ItemStack createSmokescreenCigarette(int amount) { int maxPuffs = this.getMaxPuffs(CigaretteQuality.STANDARD); return this.createSmokescreenCigarette(amount, maxPuffs, maxPuffs); }

	/**
	 * Builds a cigarette variant stored with the plain cigarette identifier, the SHADOW type,
	 * STANDARD quality and a special type of smokescreen. Its status has no half stage: full puffs
	 * read fresh, more than one reads smoldering, and one or none reads last drag.
	 */
	public ItemStack createSmokescreenCigarette(int amount, int puffsLeft, int puffsMax) {
		boolean isUsed = puffsLeft < puffsMax;
		if (isUsed) amount = 1;
		ItemStack item = new ItemStack(Material.STICK, amount);
		ItemMeta meta = item.getItemMeta();
		String puffBar = this.buildPuffLore(puffsLeft, puffsMax);
		TextColor puffColor = (puffsLeft == puffsMax) ? BrarevikColors.SUCCESS : (puffsLeft > 1) ? BrarevikColors.WARNING : BrarevikColors.ERROR;
		String statusKey = (puffsLeft == puffsMax) ? "cig_status_fresh" : (puffsLeft > 1) ? "cig_status_smoldering" : "cig_status_last_drag";
		String statusText = this.lang().getRaw(statusKey);
		meta.displayName(this.trans("item_smokescreen_name"));
		meta.lore(this.transLore("item_smokescreen_lore", Placeholder.styling("puff_color", puffColor), Placeholder.unparsed("puff_bar", puffBar), Placeholder.unparsed("status", statusText), Placeholder.unparsed("left", String.valueOf(puffsLeft)), Placeholder.unparsed("max", String.valueOf(puffsMax))));
		// Uses the same smoke states as regular cigarettes, but under a smokescreen_ model id,
		// which does not include the type.
		String smokeState = this.getSmokeState(puffsLeft, puffsMax);
		setCMD(meta, "smokescreen_" + smokeState);
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		// Sharing the cigarette identifier makes isCigarette, isUsedCigarette and isFreshCigarette
		// treat it like any cigarette; the special type is what tells it apart, including inside
		// packs.
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "cigarette");
		pdc.set(this.CIGARETTE_TYPE_KEY, PersistentDataType.STRING, CigaretteType.SHADOW.name());
		pdc.set(this.CIGARETTE_QUALITY_KEY, PersistentDataType.STRING, CigaretteQuality.STANDARD.name());
		pdc.set(this.PUFFS_LEFT_KEY, PersistentDataType.INTEGER, puffsLeft);
		pdc.set(this.PUFFS_MAX_KEY, PersistentDataType.INTEGER, puffsMax);
		pdc.set(this.SPECIAL_TYPE_KEY, PersistentDataType.STRING, "smokescreen");
		// As for cigarettes: a partly smoked one never merges, and fresh ones stack up to 10.
		meta.setMaxStackSize(isUsed ? 1 : 10);
		item.setItemMeta(meta);
		return item;
	}

	/**
	 * A new pipe gets a PipeData built from DEFAULT_MAX_DURABILITY for both constructor arguments.
	 */
	public ItemStack createPipe() { return this.createPipeItem(new PipeData(PipeData.DEFAULT_MAX_DURABILITY, PipeData.DEFAULT_MAX_DURABILITY)); }

	/**
	 * Renders a pipe from its PipeData: name color by state, content and charges when loaded, a
	 * durability line, state-specific hints, and a model for empty, loaded or burning. The whole
	 * PipeData is serialized into the item, so getPipeData can rebuild it and pass it back here
	 * after each change.
	 */
	public ItemStack createPipeItem(PipeData data) {
		ItemStack item = new ItemStack(Material.WOODEN_HOE);
		ItemMeta meta = item.getItemMeta();
		boolean loaded = data.isLoaded();
		boolean broken = data.isBroken();
		// Broken takes priority over loaded when choosing the name color: ASH for broken, EMBER
		// for loaded, DARK otherwise.
		TextColor nameColor = broken ? BrarevikColors.ASH : (loaded ? BrarevikColors.EMBER : BrarevikColors.DARK);
		meta.displayName(this.trans("item_pipe_name", Placeholder.styling("color", nameColor)));
		List<Component> lore = new ArrayList<>();
		if (loaded) {
			String contentName; TextColor contentColor;
			// A blended load shows both shares in GOLD using the same rounding as blendLoreLine; a
			// single load shows its type in that type's color.
			if (data.isBlend()) { BlendData blend = data.getBlendData(); int pct = (int)Math.round(blend.getPrimaryRatio() * 100.0); contentName = pct + "% " + formatTypeName(blend.getPrimary()) + " / " + (100 - pct) + "% " + formatTypeName(blend.getSecondary()); contentColor = BrarevikColors.GOLD; } else { contentName = formatTypeName(data.getLoadedType()); contentColor = BrarevikColors.forType(data.getLoadedType()); }
			lore.add(Component.text(contentName).color(contentColor).decoration(TextDecoration.ITALIC, false));
			lore.add(this.trans("item_pipe_charges", Placeholder.unparsed("left", String.valueOf(data.getChargesLeft())), Placeholder.unparsed("max", String.valueOf(data.getMaxCharges()))));
		} else { String statusKey = broken ? "item_pipe_status_broken" : "item_pipe_status_empty"; lore.add(this.trans(statusKey)); }
		lore.add(Component.empty());
		// The cast to double keeps the division from truncating to 0; durability 30 of 100 gives
		// 30, which is over 20 but not over 50 and so shows in the warning color.
		int durPct = (int)((double)data.getDurability() / data.getMaxDurability() * 100.0);
		TextColor durColor = durPct > 50 ? BrarevikColors.SUCCESS : durPct > 20 ? BrarevikColors.WARNING : BrarevikColors.ERROR;
		lore.add(this.trans("item_pipe_durability", TagResolver.resolver("color", Tag.styling(durColor)), Placeholder.unparsed("current", String.valueOf(data.getDurability())), Placeholder.unparsed("max", String.valueOf(data.getMaxDurability()))));
		// Exactly one hint block is added, checked in order broken, empty, loaded.
		if (broken) lore.addAll(this.transLore("item_pipe_lore_broken")); else if (!loaded) lore.addAll(this.transLore("item_pipe_lore_empty")); else lore.addAll(this.transLore("item_pipe_lore_loaded"));
		meta.lore(lore);
		String cmdState = "pipe_empty";
		// A loaded pipe shows as burning once any charge has been used and as loaded while all
		// charges remain; an unloaded pipe always uses pipe_empty.
		if (loaded) cmdState = (data.getChargesLeft() < data.getMaxCharges()) ? "pipe_burning" : "pipe_loaded";
		setCMD(meta, cmdState);
		meta.setMaxStackSize(1);
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "pipe");
		pdc.set(this.SMOKABLE_TYPE_KEY, PersistentDataType.STRING, SmokableType.PIPE.getId());
		pdc.set(this.PIPE_DATA_KEY, PersistentDataType.STRING, data.serialize());
		item.setItemMeta(meta);
		return item;
	}
	public boolean isPipe(ItemStack item) { return this.isBrarevikItem(item, "pipe"); }

	/**
	 * Returns null for anything that is not a pipe; otherwise hands the stored string, which may
	 * be null, to PipeData.deserialize.
	 */
	public PipeData getPipeData(ItemStack item) {
		if (!this.isPipe(item)) return null;
		String data = item.getItemMeta().getPersistentDataContainer().get(this.PIPE_DATA_KEY, PersistentDataType.STRING);
		return PipeData.deserialize(data);
	}

	/**
	 * Charges follow the cut tiers: perfect gives 5, good 4, and rough or bad 3.
	 */
	public int getPipeCharges(int cutQuality) {
		if (cutQuality >= 2) return 5;
		if (cutQuality >= 1) return 4;
		return 3;
	}

	/**
	 * Builds blended cut tobacco with its lore made line by line in code instead of from one
	 * language lore entry. Unlike createCutTobacco it takes an amount, and its model id carries
	 * only the cut tier because a blend has no single tobacco. The serialized blend is stored in
	 * place of a tobacco type.
	 */
	public ItemStack createBlendedCutTobacco(BlendData blend, boolean elite, DryingLevel dryingLevel, int dryingSeconds, int cutQuality, int amount) {
		ItemStack item = new ItemStack(Material.DRIED_KELP, amount);
		ItemMeta meta = item.getItemMeta();
		int pct = (int)Math.round(blend.getPrimaryRatio() * 100.0);
		String primaryName = formatTypeName(blend.getPrimary());
		String secondaryName = formatTypeName(blend.getSecondary());
		TextColor nameColor = elite ? BrarevikColors.GOLD : BrarevikColors.DARK;
		String prefix = elite ? this.lang().getRaw("word_elite") + " " : "";
		meta.displayName(this.trans("item_blended_cut_name", Placeholder.styling("color", nameColor), Placeholder.unparsed("prefix", prefix)));
		List<Component> lore = new ArrayList<>();
		lore.add(Component.text(pct + "% " + primaryName).color(BrarevikColors.forType(blend.getPrimary()))
				.append(Component.text(" + ").color(BrarevikColors.ASH))
				.append(Component.text((100 - pct) + "% " + secondaryName).color(BrarevikColors.forType(blend.getSecondary())))
				.decoration(TextDecoration.ITALIC, false));
		// A null drying level leaves out the level line, though the stored level below still reads
		// as RAW.
		if (dryingLevel != null) {
			lore.add(Component.text(formatDryingLevelName(dryingLevel)).color(dryingLevel.getColor())
					.decoration(TextDecoration.ITALIC, false));
		}
		// Same four tiers as in createCutTobacco: 2 or more perfect, 1 good, 0 rough, below 0 bad.
		String cutK = cutQuality >= 2 ? "cut_quality_perfect" : cutQuality >= 1 ? "cut_quality_good" : cutQuality >= 0 ? "cut_quality_rough" : "cut_quality_bad";
		String cutLabel = this.lang().getRaw(cutK);
		TextColor cutColor = cutQuality >= 2 ? BrarevikColors.PERFECT : cutQuality >= 1 ? BrarevikColors.GOLDEN : cutQuality >= 0 ? BrarevikColors.SMOKE : BrarevikColors.EMBER;
		lore.add(Component.text(cutLabel).color(cutColor)
				.decoration(TextDecoration.ITALIC, false));
		if (elite) {
			lore.add(Component.text(this.lang().getRaw("word_elite")).color(BrarevikColors.GOLD)
					.decoration(TextDecoration.ITALIC, false));
		}
		lore.add(Component.empty());
		lore.add(this.trans("item_blended_cut_hint"));
		meta.lore(lore);
		// Perfect blended cut tobacco uses the model id blended_cut_tobacco_perfect, whatever the
		// blend's types.
		setCMD(meta, "blended_cut_tobacco_" + (cutQuality >= 2 ? "perfect" : cutQuality >= 1 ? "good" : cutQuality >= 0 ? "rough" : "bad"));
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "blended_cut_tobacco");
		pdc.set(this.BLEND_DATA_KEY, PersistentDataType.STRING, blend.serialize());
		pdc.set(this.DRYING_QUALITY_KEY, PersistentDataType.STRING, dryingLevel != null ? dryingLevel.name() : DryingLevel.RAW.name());
		pdc.set(this.DRYING_SECONDS_KEY, PersistentDataType.INTEGER, dryingSeconds);
		pdc.set(this.CUT_QUALITY_KEY, PersistentDataType.INTEGER, cutQuality);
		pdc.set(this.ELITE_LEAF_KEY, PersistentDataType.INTEGER, elite ? 1 : 0);
		item.setItemMeta(meta);
		return item;
	}
	public boolean isBlendedCutTobacco(ItemStack item) { return this.isBrarevikItem(item, "blended_cut_tobacco"); }

	/**
	 * No identifier check: any item with blend data returns it, which is how the pack code spots
	 * blended cigarettes. The stored string, which may be null, is passed to
	 * BlendData.deserialize.
	 */
	public BlendData getBlendData(ItemStack item) {
		if (item == null || !item.hasItemMeta()) return null;
		String data = item.getItemMeta().getPersistentDataContainer().get(this.BLEND_DATA_KEY, PersistentDataType.STRING);
		return BlendData.deserialize(data);
	}

	/**
	 * The pack starts as a plain book and gets all its name, lore and data from updatePackMeta.
	 */
	public ItemStack createCigarettePack(List<ItemStack> cigarettes, DyeColor dyeColor) {
		ItemStack item = new ItemStack(Material.BOOK);
		this.updatePackMeta(item, cigarettes, dyeColor);
		return item;
	}

	/**
	 * Rewrites the pack's name, lore, model, stack size and stored contents from the given list
	 * and color. The same call serves creating a pack and saving later changes to it. The dye
	 * color is dereferenced for the lookup and the model id, so it must not be null.
	 */
	public void updatePackMeta(ItemStack item, List<ItemStack> cigarettes, DyeColor dyeColor) {
		ItemMeta meta = item.getItemMeta();
		String colorName = this.formatDyeColor(dyeColor);
		TextColor color = this.dyeToTextColor(dyeColor);
		meta.displayName(this.trans("item_pack_name", Placeholder.styling("color", color), Placeholder.unparsed("color_name", colorName)));
		List<Component> lore = new ArrayList<>();
		// The 20 in this count line is display text only; the list size is shown as given.
		lore.add(Component.text(cigarettes.size() + "/20").color(cigarettes.isEmpty() ? BrarevikColors.ASH : BrarevikColors.SMOKE).decoration(TextDecoration.ITALIC, false));
		lore.add(Component.empty());
		if (cigarettes.isEmpty()) { lore.addAll(this.transLore("item_pack_lore_empty")); } else {
			// Group identical cigarettes into "Nx name" lines, keeping first-seen order
			Map<String, Integer> contents = new LinkedHashMap<>();
			// Each cigarette gets a display name: the blend shares when it has blend data,
			// otherwise type plus quality, otherwise the unknown word. Identical names are counted
			// together, so two cigarettes of one type and quality plus one blend give a 2x line
			// and a 1x line.
			for (ItemStack cig : cigarettes) { CigaretteType type = this.getCigaretteType(cig); CigaretteQuality quality = this.getCigaretteQuality(cig); BlendData blend = this.getBlendData(cig); String cName; if (blend != null) { int pct = (int)Math.round(blend.getPrimaryRatio() * 100.0); cName = pct + "% " + formatTypeName(blend.getPrimary()) + " / " + (100 - pct) + "% " + formatTypeName(blend.getSecondary()); } else if (type != null && quality != null) { cName = formatTypeName(type) + " " + formatQualityName(quality); } else { cName = this.lang().getRaw("word_unknown_cigarette"); }  contents.merge(cName, 1, Integer::sum); }
			for (Map.Entry<String, Integer> entry : contents.entrySet()) lore.add(Component.text("  " + String.valueOf(entry.getValue()) + "x " + entry.getKey()).color(BrarevikColors.SMOKE).decoration(TextDecoration.ITALIC, false));
		}
		lore.addAll(this.transLore("item_pack_lore_controls"));
		meta.lore(lore);
		// The dye name picks the model, e.g. cigarettepack_red for a red pack.
		setCMD(meta, "cigarettepack_" + dyeColor.name().toLowerCase());
		meta.setMaxStackSize(1);
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, "cigarette_pack");
		pdc.set(this.PACK_COLOR_KEY, PersistentDataType.STRING, dyeColor.name());
		// The count is stored apart from the content string; getPackCount reads this number, while
		// getPackCigarettes rebuilds the items from the string.
		pdc.set(this.PACK_COUNT_KEY, PersistentDataType.INTEGER, cigarettes.size());
		pdc.set(this.PACK_CIGARETTES_KEY, PersistentDataType.STRING, this.serializeCigarettes(cigarettes));
		item.setItemMeta(meta);
	}
	public boolean isCigarettePack(ItemStack item) { return this.isBrarevikItem(item, "cigarette_pack"); }

	/**
	 * Falls back to WHITE for a non-pack item, a missing color or a name DyeColor does not define.
	 */
	public DyeColor getPackColor(ItemStack item) { if (!this.isCigarettePack(item)) return DyeColor.WHITE; String val = item.getItemMeta().getPersistentDataContainer().get(this.PACK_COLOR_KEY, PersistentDataType.STRING); if (val == null) return DyeColor.WHITE; try { return DyeColor.valueOf(val); } catch (IllegalArgumentException e) { return DyeColor.WHITE; }  }

	/**
	 * Each call builds new cigarette items from the stored string, so changing the returned list
	 * or items has no effect on the pack until updatePackMeta writes them back.
	 */
	public List<ItemStack> getPackCigarettes(ItemStack item) { if (!this.isCigarettePack(item)) return new ArrayList<>(); String data = item.getItemMeta().getPersistentDataContainer().get(this.PACK_CIGARETTES_KEY, PersistentDataType.STRING); return (data != null && !data.isEmpty()) ? this.deserializeCigarettes(data) : new ArrayList<>(); }

	/**
	 * Returns the stored count, or 0 for a non-pack item or a missing key.
	 */
	public int getPackCount(ItemStack item) { if (!this.isCigarettePack(item)) return 0; Integer val = item.getItemMeta().getPersistentDataContainer().get(this.PACK_COUNT_KEY, PersistentDataType.INTEGER); return (val != null) ? val : 0; }

	// Entries are separated by ';' and have the form type:quality:left:max:special:blend:harmony:t=tobacco
	private String serializeCigarettes(List<ItemStack> cigarettes) {
		// One entry per cigarette in list order. A missing type or quality is written as MINT or
		// STANDARD, and a missing special type or blend as none. Colons inside the serialized
		// blend become '+', so the entry still splits on ':' into its eight fields. A cigarette
		// with 5 of 6 puffs might give VANILLA:STANDARD:5:6:none:none:NEUTRAL:t=VIRGINIA.
		StringBuilder sb = new StringBuilder();
		for (ItemStack cig : cigarettes) {
			CigaretteType type = this.getCigaretteType(cig); CigaretteQuality quality = this.getCigaretteQuality(cig);
			int puffsLeft = this.getPuffsLeft(cig); int puffsMax = this.getPuffsMax(cig);
			String special = this.getSpecialType(cig); if (special == null) special = "none";
			BlendData blend = this.getBlendData(cig); String blendField = (blend != null) ? blend.serialize().replace(':', '+') : "none";
			// The separator goes only between entries, so a single cigarette has no ';' and an
			// empty list gives an empty string.
			if (!sb.isEmpty()) sb.append(";");
			sb.append((type != null) ? type.name() : "MINT").append(":").append((quality != null) ? quality.name() : "STANDARD").append(":").append(puffsLeft).append(":").append(puffsMax).append(":").append(special).append(":").append(blendField).append(":").append(this.getFlavorHarmony(cig).name()).append(":t=").append(this.getProductTobacco(cig) != null ? this.getProductTobacco(cig).name() : "none");
		}
		return sb.toString();
	}

	/**
	 * Rebuilds one cigarette per entry through the creators with amount 1, so lore and models are
	 * regenerated from the stored values. Entries with fewer than four fields are skipped, and so
	 * is any entry whose parsing or rebuilding throws, such as an unknown enum name or a
	 * non-numeric puff count.
	 */
	private List<ItemStack> deserializeCigarettes(String data) {
		List<ItemStack> list = new ArrayList<>();
		if (data == null || data.isEmpty()) return list;
		String[] entries = data.split(";");
		for (String entry : entries) {
			String[] parts = entry.split(":");
			if (parts.length >= 4) {
				try {
					CigaretteType type = CigaretteType.valueOf(parts[0]);
					CigaretteQuality quality = CigaretteQuality.valueOf(parts[1]);
					int puffsLeft = Integer.parseInt(parts[2]);
					int puffsMax = Integer.parseInt(parts[3]);
					// A missing fifth field is treated as no special type.
					String special = (parts.length >= 5) ? parts[4] : "none";
					// Older entries carry a blend description in field 5 and no "t=" tobacco field
					boolean legacy = parts.length >= 8 && !parts[7].startsWith("t=");
					// Harmony is read from field 6 only for entries in the t= format; all other
					// entries get neutral harmony.
					FlavorHarmony harmony = !legacy && parts.length >= 7 ? FlavorHarmony.fromName(parts[6]) : FlavorHarmony.NEUTRAL;
					BlendData blend = legacy ? this.parseLegacyBlend(parts[5]) : null;
					// Turns '+' back into ':' to restore the blend's own serialized form before
					// BlendData.deserialize parses it.
					if (!legacy && parts.length >= 6 && !parts[5].equals("none")) blend = BlendData.deserialize(parts[5].replace('+', ':'));
					ItemStack cig;
					// Smokescreen wins over blend, and blend over a plain cigarette; a smokescreen
					// rebuild ignores the stored type, quality, blend and harmony.
					if ("smokescreen".equals(special)) { cig = this.createSmokescreenCigarette(1, puffsLeft, puffsMax); } else if (blend != null) { cig = this.createBlendedCigarette(blend, quality, 1, puffsLeft, puffsMax, harmony); } else { cig = this.createCigarette(type, quality, 1, puffsLeft, puffsMax, harmony); }
					// The origin tobacco is restored only from a t= field. An origin name
					// TobaccoType does not define throws inside the try, and the whole entry is
					// dropped.
					if (!legacy && parts.length >= 8 && parts[7].startsWith("t=")) {
						String origin = parts[7].substring(2);
						if (!origin.equals("none")) this.setProductTobacco(cig, TobaccoType.valueOf(origin));
					}
					list.add(cig);
				} catch (Exception exception) {}
			}
		}
		return list;
	}
	/**
	 * Reads a two-part blend written as TYPE|ratio/TYPE|ratio. It normalizes the separators,
	 * checks for exactly two pairs, and turns the ratios into a primary share. Case and
	 * surrounding spaces in the type names are ignored, and a comma decimal point is accepted. Any
	 * malformed part gives null.
	 */
	private BlendData parseLegacyBlend(String blendField) {
		if (blendField == null || blendField.isEmpty() || blendField.equals("none")) return null;
		String normalized = blendField.replace("|", ":").replace("/", ";");
		String[] entries = normalized.split(";");
		if (entries.length != 2) return null;
		try {
			String[] first = entries[0].split(":");
			String[] second = entries[1].split(":");
			if (first.length != 2 || second.length != 2) return null;
			CigaretteType primary = CigaretteType.valueOf(first[0].trim().toUpperCase(Locale.ROOT));
			CigaretteType secondary = CigaretteType.valueOf(second[0].trim().toUpperCase(Locale.ROOT));
			double primaryRatio = Double.parseDouble(first[1].trim().replace(",", "."));
			double secondaryRatio = Double.parseDouble(second[1].trim().replace(",", "."));
			// Ratios need not add up to 1: vanilla|3/mint|1 gives VANILLA with 3 / (3 + 1) = 0.75.
			// A zero or negative ratio rejects the blend, which also rules out dividing by a zero
			// total.
			if (primaryRatio <= 0.0 || secondaryRatio <= 0.0) return null;
			double total = primaryRatio + secondaryRatio;
			return new BlendData(primary, secondary, primaryRatio / total);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Builds dried tobacco, with a premium prefix and gold name when premium. The drying quality
	 * is optional: when it is null the lore stays empty and nothing is stored under
	 * DRYING_QUALITY_KEY. The identifier doubles as the model id.
	 */
	public ItemStack createDriedTobacco(boolean premium, DryingQuality dryQuality) {
		ItemStack item = new ItemStack(Material.DRIED_KELP);
		ItemMeta meta = item.getItemMeta();
		TextColor nameColor = premium ? BrarevikColors.GOLD : BrarevikColors.DARK;
		String prefix = premium ? this.lang().getRaw("word_premium") + " " : "";
		meta.displayName(this.trans("item_dried_tobacco_name", Placeholder.styling("color", nameColor), Placeholder.unparsed("prefix", prefix)));
		List<Component> lore = new ArrayList<>();
		if (dryQuality != null) {
			// Each drying quality has a fixed color and symbol for the lore line: perfect a check
			// mark, underdried and overdried triangles pointing up and down, ruined a cross.
			TextColor dryColor = switch (dryQuality) { case PERFECT -> BrarevikColors.PERFECT; case UNDERDRIED -> BrarevikColors.WARNING; case OVERDRIED -> BrarevikColors.GOLDEN; case RUINED -> BrarevikColors.ERROR; };
			String drySymbol = switch (dryQuality) { case PERFECT -> "✔ "; case UNDERDRIED -> "△ "; case OVERDRIED -> "▽ "; case RUINED -> "✘ "; };
			String qualityName = this.lang().getRaw("drying_quality_" + dryQuality.name().toLowerCase());
			lore.add(this.trans("item_dried_tobacco_lore", Placeholder.styling("quality_color", dryColor), Placeholder.unparsed("symbol", drySymbol), Placeholder.unparsed("quality_name", qualityName)));
		}
		meta.lore(lore);
		String pdcId = premium ? "premium_dried_tobacco" : "dried_tobacco";
		setCMD(meta, pdcId);
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING, pdcId);
		if (dryQuality != null) pdc.set(this.DRYING_QUALITY_KEY, PersistentDataType.STRING, dryQuality.name());
		item.setItemMeta(meta);
		return item;
	}
	public ItemStack createDriedTobacco(boolean premium) { return this.createDriedTobacco(premium, null); }
	/**
	 * Calling equals on the id handles a missing key, since equals(null) is false; the id argument
	 * itself must not be null.
	 */
	public boolean isBrarevikItem(ItemStack item, String id) {
		if (item == null || !item.hasItemMeta()) return false;
		String val = item.getItemMeta().getPersistentDataContainer().get(this.BRAREVIK_ITEM_KEY, PersistentDataType.STRING);
		return id.equals(val);
	}
	public boolean isCigarette(ItemStack item) { return this.isBrarevikItem(item, "cigarette"); }

	/**
	 * No identifier check: raw batches, flavor bottles, cigars and cigarettes all answer. Null
	 * comes back for a missing key or a name CigaretteType does not define.
	 */
	public CigaretteType getCigaretteType(ItemStack item) {
		if (item == null || !item.hasItemMeta()) return null;
		String val = item.getItemMeta().getPersistentDataContainer().get(this.CIGARETTE_TYPE_KEY, PersistentDataType.STRING);
		if (val == null) return null;
		try { return CigaretteType.valueOf(val); } catch (IllegalArgumentException e) { return null; }
	}
	public CigaretteQuality getCigaretteQuality(ItemStack item) {
		if (item == null || !item.hasItemMeta()) return null;
		String val = item.getItemMeta().getPersistentDataContainer().get(this.CIGARETTE_QUALITY_KEY, PersistentDataType.STRING);
		if (val == null) return null;
		try { return CigaretteQuality.valueOf(val); } catch (IllegalArgumentException e) { return null; }
	}
	/**
	 * Returns null when no tobacco is stored, unlike getTobaccoType, which defaults to VIRGINIA.
	 */
	public TobaccoType getProductTobacco(ItemStack item) {
		if (item == null || !item.hasItemMeta()) return null;
		String id = item.getItemMeta().getPersistentDataContainer().get(this.TOBACCO_TYPE_KEY, PersistentDataType.STRING);
		if (id == null) return null;
		try { return TobaccoType.valueOf(id); } catch (IllegalArgumentException e) { return null; }
	}
	/**
	 * Writes the tobacco onto an existing item and leaves a null item or null type untouched;
	 * deserializeCigarettes uses it to restore a cigarette's origin tobacco.
	 */
	public void setProductTobacco(ItemStack item, TobaccoType type) {
		if (item == null || type == null) return;
		ItemMeta meta = item.getItemMeta();
		meta.getPersistentDataContainer().set(this.TOBACCO_TYPE_KEY, PersistentDataType.STRING, type.name());
		item.setItemMeta(meta);
	}
	/**
	 * Returns null only for a null item or an item with no meta; a missing or unknown tobacco name
	 * gives VIRGINIA.
	 */
	public TobaccoType getTobaccoType(ItemStack item) { if (item == null || !item.hasItemMeta()) return null; String val = item.getItemMeta().getPersistentDataContainer().get(this.TOBACCO_TYPE_KEY, PersistentDataType.STRING); if (val == null) return TobaccoType.VIRGINIA; try { return TobaccoType.valueOf(val); } catch (IllegalArgumentException e) { return TobaccoType.VIRGINIA; }  }

	/**
	 * A missing key falls back to the puff count of the stored quality, or STANDARD when there is
	 * none, so an item without puff keys such as a cigar reads as full. A null item reads 0.
	 */
	public int getPuffsLeft(ItemStack item) {
		if (item == null || !item.hasItemMeta()) return 0;
		Integer val = item.getItemMeta().getPersistentDataContainer().get(this.PUFFS_LEFT_KEY, PersistentDataType.INTEGER);
		return val != null ? val : this.getMaxPuffs(this.getCigaretteQuality(item));
	}

	/**
	 * A null item reads the STANDARD puff count, so with getPuffsLeft returning 0 for it, the pair
	 * reads as empty instead of fresh.
	 */
	public int getPuffsMax(ItemStack item) {
		if (item == null || !item.hasItemMeta()) return CigaretteQuality.STANDARD.getPuffs();
		Integer val = item.getItemMeta().getPersistentDataContainer().get(this.PUFFS_MAX_KEY, PersistentDataType.INTEGER);
		return val != null ? val : this.getMaxPuffs(this.getCigaretteQuality(item));
	}

	/**
	 * Limited to items with the cigarette identifier, which includes smokescreen cigarettes.
	 */
	public boolean isUsedCigarette(ItemStack item) {
		if (!this.isCigarette(item)) return false;
		return this.getPuffsLeft(item) < this.getPuffsMax(item);
	}

	/**
	 * The exact opposite of isUsedCigarette for cigarettes, provided puffs left never exceeds
	 * puffs max; anything that is not a cigarette is neither fresh nor used.
	 */
	public boolean isFreshCigarette(ItemStack item) {
		if (!this.isCigarette(item)) return false;
		return this.getPuffsLeft(item) == this.getPuffsMax(item);
	}

	/**
	 * A null quality counts as STANDARD.
	 */
	public int getMaxPuffs(CigaretteQuality quality) { if (quality == null) return CigaretteQuality.STANDARD.getPuffs(); return quality.getPuffs(); }
	/**
	 * The stored name, or null when absent, goes to FlavorHarmony.fromName; only a null item or
	 * one without meta returns NEUTRAL directly.
	 */
	public FlavorHarmony getFlavorHarmony(ItemStack item) { if (item != null && item.hasItemMeta()) { String val = item.getItemMeta().getPersistentDataContainer().get(this.FLAVOR_HARMONY_KEY, PersistentDataType.STRING); return FlavorHarmony.fromName(val); }  return FlavorHarmony.NEUTRAL; }

	/**
	 * Returns the raw stored string, or null when none is set; only smokescreen cigarettes write
	 * it here.
	 */
	public String getSpecialType(ItemStack item) { if (item != null && item.hasItemMeta()) { return item.getItemMeta().getPersistentDataContainer().get(this.SPECIAL_TYPE_KEY, PersistentDataType.STRING); }  return null; }

	/**
	 * With no stored type, a cigarette-identified item reads as CIGARETTE, which covers cigarettes
	 * and smokescreens, and anything else gives null. A stored value is first matched as an
	 * uppercased enum name and then against the lowercase ids cigarette, cigar, pipe and hookah;
	 * anything else gives null.
	 */
	public SmokableType getSmokableType(ItemStack item) { if (item == null || !item.hasItemMeta()) return null; String val = item.getItemMeta().getPersistentDataContainer().get(this.SMOKABLE_TYPE_KEY, PersistentDataType.STRING); if (val == null) return this.isCigarette(item) ? SmokableType.CIGARETTE : null; try { return SmokableType.valueOf(val.toUpperCase()); } catch (IllegalArgumentException e) { SmokableType type; switch (val) {
		case "cigarette" -> { type = SmokableType.CIGARETTE; }
		case "cigar" -> { type = SmokableType.CIGAR; }
		case "pipe" -> { type = SmokableType.PIPE; }
		case "hookah" -> { type = SmokableType.HOOKAH; }
		default -> { type = null; }
	}  return type; }  }

	/**
	 * The six built-in tobaccos map to fixed flavors. Any other tobacco uses a flavor registered
	 * through BrarevikAPI, or MINT if none is registered.
	 */
	public CigaretteType tobaccoToCigaretteType(TobaccoType tobacco) { if (tobacco == TobaccoType.VIRGINIA) return CigaretteType.VANILLA; if (tobacco == TobaccoType.BURLEY) return CigaretteType.COFFEE; if (tobacco == TobaccoType.ORIENTAL) return CigaretteType.SPICE; if (tobacco == TobaccoType.DARK_FIRED) return CigaretteType.SHADOW; if (tobacco == TobaccoType.ANCIENT) return CigaretteType.HERBAL; if (tobacco == TobaccoType.CARAVAN) return CigaretteType.CARAMEL; CigaretteType registered = BrarevikAPI.getRegisteredTobaccoFlavor(tobacco); if (registered != null) return registered; return CigaretteType.MINT; }

	/**
	 * Reverses the six fixed pairs of tobaccoToCigaretteType. Any other flavor, including MINT and
	 * flavors registered for other tobaccos, gives null.
	 */
	public TobaccoType cigaretteTypeToTobaccoType(CigaretteType type) { if (type == CigaretteType.VANILLA) return TobaccoType.VIRGINIA; if (type == CigaretteType.COFFEE) return TobaccoType.BURLEY; if (type == CigaretteType.SPICE) return TobaccoType.ORIENTAL; if (type == CigaretteType.SHADOW) return TobaccoType.DARK_FIRED; if (type == CigaretteType.HERBAL) return TobaccoType.ANCIENT; if (type == CigaretteType.CARAMEL) return TobaccoType.CARAVAN; return null; }

	/**
	 * Averages the two tobaccos' quality bonuses weighted by the blend ratios. Explicit tobaccos
	 * on the blend take priority over ones derived from the flavors, and a side with no tobacco
	 * adds 0. A primary bonus of 0.2 at ratio 0.75 with a secondary bonus of 0 gives 0.15.
	 */
	public double getBlendLeafQualityBonus(BlendData blend) { if (blend == null) return 0.0; TobaccoType primaryTobacco = (blend.getPrimaryTobacco() != null) ? blend.getPrimaryTobacco() : cigaretteTypeToTobaccoType(blend.getPrimary()); TobaccoType secondaryTobacco = (blend.getSecondaryTobacco() != null) ? blend.getSecondaryTobacco() : cigaretteTypeToTobaccoType(blend.getSecondary()); double primaryBonus = (primaryTobacco != null) ? primaryTobacco.getQualityBonus() : 0.0; double secondaryBonus = (secondaryTobacco != null) ? secondaryTobacco.getQualityBonus() : 0.0; return primaryBonus * blend.getPrimaryRatio() + secondaryBonus * blend.getSecondaryRatio(); }

	/**
	 * Only the presence of a BYTE value under the key matters, matching what setExtinguished
	 * writes and removes.
	 */
	public boolean isExtinguished(ItemStack item) { if (item != null && item.hasItemMeta()) { return item.getItemMeta().getPersistentDataContainer().has(this.EXTINGUISHED_KEY, PersistentDataType.BYTE); }  return false; }

	// Marking as extinguished replaces the "(left/max)" status line of the lore
	public void setExtinguished(ItemStack item, boolean state) { if (item == null || !item.hasItemMeta()) return;  ItemMeta meta = item.getItemMeta(); if (state) { meta.getPersistentDataContainer().set(this.EXTINGUISHED_KEY, PersistentDataType.BYTE, (byte) 1); List<Component> lore = meta.lore(); if (lore != null) { for (int i = 0; i < lore.size(); i++) { String plain = PlainTextComponentSerializer.plainText().serialize(lore.get(i)); if (plain.matches(".*\\(\\d+/\\d+\\).*")) { lore.set(i, this.trans("cig_status_extinguished", Placeholder.unparsed("left", String.valueOf(this.getPuffsLeft(item))), Placeholder.unparsed("max", String.valueOf(this.getPuffsMax(item))))); break; }  }  meta.lore(lore); }  } else { meta.getPersistentDataContainer().remove(this.EXTINGUISHED_KEY); }  item.setItemMeta(meta); }

	/**
	 * Each dye constant maps to its own fixed RGB value for the pack name color; the switch names
	 * all sixteen DyeColor constants.
	 */
	private TextColor dyeToTextColor(DyeColor dye) { return switch (dye) { case WHITE -> TextColor.color(15790320); case ORANGE -> TextColor.color(14188339); case MAGENTA -> TextColor.color(11685080); case LIGHT_BLUE -> TextColor.color(6724056); case YELLOW -> TextColor.color(15066419); case LIME -> TextColor.color(8375321); case PINK -> TextColor.color(15892389); case GRAY -> TextColor.color(5000268); case LIGHT_GRAY -> TextColor.color(10066329); case CYAN -> TextColor.color(5013401); case PURPLE -> TextColor.color(8339378); case BLUE -> TextColor.color(3361970); case BROWN -> TextColor.color(6704179); case GREEN -> TextColor.color(6717235); case RED -> TextColor.color(10040115); case BLACK -> TextColor.color(1644825); }; }

	/**
	 * Draws one block per maximum puff, filled for puffs left and shaded for the rest: 2 left of 5
	 * gives two filled and three shaded. Puffs left above the maximum just fill every block.
	 */
	private String buildPuffLore(int left, int max) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < max; i++) sb.append((i < left) ? "▌" : "░");  return sb.toString(); }

	/**
	 * Equal counts always mean unlit; otherwise the thresholds depend on the maximum. With 6 or
	 * more, 5 left is full, 3 or 4 mid, fewer low. With 5, 4 is full and 2 or 3 mid. With 4 and
	 * below, 3 is full and 2 mid. So 4 of 6 is mid, but 4 of 5 is full.
	 */
	private String getSmokeState(int puffsLeft, int puffsMax) { if (puffsLeft == puffsMax) return "unlit"; if (puffsMax >= 6) return (puffsLeft >= 5) ? "full" : (puffsLeft >= 3) ? "mid" : "low"; if (puffsMax == 5) return (puffsLeft >= 4) ? "full" : (puffsLeft >= 2) ? "mid" : "low"; if (puffsMax == 4) return (puffsLeft >= 3) ? "full" : (puffsLeft >= 2) ? "mid" : "low"; return (puffsLeft >= 3) ? "full" : (puffsLeft >= 2) ? "mid" : "low"; }
}

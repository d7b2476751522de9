/*
 * Reads the plugin's configuration file into typed fields, falling back to a default for every
 * missing key, and serves the cached values through getters. Load must run before any getter is
 * used; until then the numeric fields are zero and the language is null. Reload re-reads the file
 * from disk and then repeats load, so the values change only at those points. Smoke effect entries
 * are parsed from map lists into SmokeEffect objects. Effects registered through BrarevikAPI
 * override the configured effects for the same cigarette type.
 */
package com.brarevik.config;

import com.brarevik.Brarevik;
import com.brarevik.api.BrarevikAPI;
import com.brarevik.data.CigaretteType;
import com.brarevik.data.DryingLevel;
import com.brarevik.data.SmokeEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.potion.PotionEffectType;

public class ConfigManager {

    private final Brarevik plugin;
    /**
     * Assigned by load. parseEffectList reads from it, so it must be set before loadSmokeEffects
     * runs.
     */
    private FileConfiguration config;

    // Drying thresholds (in seconds)
    private int dryingDampThreshold;
    private int dryingDriedThreshold;
    private int dryingPerfectThreshold;
    private int dryingOverdriedThreshold;

    // Tobacco farming
    private int withdrawalGraceMinutes;
    private boolean showPlantMessages;
    private boolean showHarvestMessages;
    /**
     * Chance values are kept exactly as read from the file, with no clamping to the range 0 to 1.
     */
    private double seedDropChance;
    private double eliteLeafChance;
    private boolean boneMealEnabled;

    // Gameplay flavor drop chances
    private double cherryDropChance;
    private double spiceDropChance;
    private double herbalDropChance;
    private double shadowDropChance;
    private double mintDropChance;
    private double coffeeDropChance;
    private double caramelDropChance;
    private double vanillaDropChance;

    // Rolling
    private int rollingTimeSeconds;
    private int cigarettesPerBatch;

    // Smoking
    private long puffCooldownMs;
    private int cigaretteAnimationTicks;
    private int cigarLightingTicks;
    private int sessionTimeoutSeconds;

    // Global
    private String language;

    // Smoke effects per cigarette type
    private final Map<CigaretteType, List<SmokeEffect>> smokeEffects = new HashMap<>();

    // Bad smoke debuffs
    private List<SmokeEffect> badSmokeDebuffs = new ArrayList<>();

    /**
     * Unlike smokeEffects, this list and badSmokeDebuffs are replaced with newly parsed lists on
     * every load.
     */
    private List<SmokeEffect> catastrophicSmokeDebuffs = new ArrayList<>();

    // Addiction thresholds
    private int stage1Threshold;
    private int stage2Threshold;
    private int stage3Threshold;
    private int stage4Threshold;
    private int withdrawalCheckSeconds;
    private int quitTimeHours;
    private double tolerancePerSmoke;
    private double toleranceDecayPerHour;

    // Medicine
    private int patchCooldownMinutes;

    // Lung damage thresholds (total smokes)
    private int lungDamageStage1;
    private int lungDamageStage2;
    private int lungDamageStage3;

    // Lung recovery
    private boolean lungRecoveryEnabled;
    private int lungRecoveryDaysPerHeart;

    /**
     * Stores only the plugin; nothing is read from the configuration until load is called.
     */
    public ConfigManager(Brarevik plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // saveDefaultConfig writes the bundled config.yml only when no file exists yet, so
        // existing edits are kept.
        plugin.saveDefaultConfig();
        config = plugin.getConfig();

        // Tobacco farming
        seedDropChance = config.getDouble("tobacco.seed-drop-chance", 0.005);
        showPlantMessages = config.getBoolean("messages.show-plant-messages", true);
        showHarvestMessages = config.getBoolean("messages.show-harvest-messages", true);

        // Language
        language = config.getString("language", "en_us");

        // Gameplay flavor drop chances
        cherryDropChance = config.getDouble("flavors.cherry-drop-chance", 0.06);
        spiceDropChance = config.getDouble("flavors.spice-drop-chance", 0.05);
        herbalDropChance = config.getDouble("flavors.herbal-drop-chance", 0.05);
        shadowDropChance = config.getDouble("flavors.shadow-drop-chance", 0.03);

        withdrawalGraceMinutes = config.getInt("addiction.withdrawal-grace-minutes", 25);
        eliteLeafChance = config.getDouble("tobacco.elite-leaf-chance", 0.03);
        boneMealEnabled = config.getBoolean("tobacco.bone-meal-enabled", true);

        // Drying thresholds
        dryingDampThreshold = config.getInt("drying.thresholds.damp", 60);
        dryingDriedThreshold = config.getInt("drying.thresholds.dried", 180);
        dryingPerfectThreshold = config.getInt("drying.thresholds.perfect", 300);
        dryingOverdriedThreshold = config.getInt("drying.thresholds.overdried", 420);

        // Rolling
        rollingTimeSeconds = config.getInt("rolling.time-seconds", 30);
        cigarettesPerBatch = config.getInt("rolling.cigarettes-per-batch", 10);

        // Smoking
        puffCooldownMs = config.getLong("smoking.puff-cooldown-ms", 2500);
        cigaretteAnimationTicks = config.getInt("smoking.cigarette-animation-ticks", 16);
        cigarLightingTicks = config.getInt("smoking.cigar-lighting-ticks", 60);
        sessionTimeoutSeconds = config.getInt("smoking.session-timeout-seconds", 30);

        // Bonus flavor drop chances
        mintDropChance = config.getDouble("flavors.mint-drop-chance", 0.08);
        coffeeDropChance = config.getDouble("flavors.coffee-drop-chance", 0.08);
        caramelDropChance = config.getDouble("flavors.caramel-drop-chance", 0.08);
        vanillaDropChance = config.getDouble("flavors.vanilla-drop-chance", 0.08);

        // Addiction
        stage1Threshold = config.getInt("addiction.stage1-threshold", 5);
        stage2Threshold = config.getInt("addiction.stage2-threshold", 15);
        stage3Threshold = config.getInt("addiction.stage3-threshold", 35);
        stage4Threshold = config.getInt("addiction.stage4-threshold", 70);
        // Clamped to at least 1, so a configured value of 0 or a negative number becomes 1 second.
        withdrawalCheckSeconds = Math.max(1, config.getInt("addiction.withdrawal-check-seconds", 60));
        quitTimeHours = config.getInt("addiction.quit-time-hours", 4);
        tolerancePerSmoke = config.getDouble("tolerance.per-smoke", 0.08);
        toleranceDecayPerHour = config.getDouble("tolerance.decay-per-hour", 0.01);
        patchCooldownMinutes = config.getInt("medical.patch-cooldown-minutes", 40);

        // Lung damage
        lungDamageStage1 = config.getInt("medical.lung-damage.stage1-smokes", 500);
        lungDamageStage2 = config.getInt("medical.lung-damage.stage2-smokes", 1000);
        lungDamageStage3 = config.getInt("medical.lung-damage.stage3-smokes", 1500);
        lungRecoveryEnabled = config.getBoolean("medical.lung-recovery.enabled", true);
        // Clamped to at least one day, which keeps getLungRecoverySecondsPerHeart at 1200 or more.
        lungRecoveryDaysPerHeart = Math.max(1, config.getInt("medical.lung-recovery.clean-days-per-heart", 5));

        // Runs last, after config is assigned, because parseEffectList reads from that field.
        loadSmokeEffects();

        plugin.getLogger().info("Config loaded.");
    }

    public void reload() {
        // reloadConfig discards the cached FileConfiguration, so the getConfig call inside load
        // returns freshly read values.
        plugin.reloadConfig();
        load();
    }

    // ── Drying ──

    public DryingLevel getDryingLevel(int seconds) {
        // Checked from the highest threshold down, so the first match is the highest level
        // reached. With the defaults 60, 180, 300 and 420, 250 seconds fails the overdried and
        // perfect checks and returns DRIED. The result is only monotonic while the thresholds stay
        // in ascending order.
        if (seconds >= dryingOverdriedThreshold) return DryingLevel.OVERDRIED;
        if (seconds >= dryingPerfectThreshold) return DryingLevel.PERFECT;
        if (seconds >= dryingDriedThreshold) return DryingLevel.DRIED;
        if (seconds >= dryingDampThreshold) return DryingLevel.DAMP;
        return DryingLevel.RAW;
    }

    // ── Smoke effects ──

    private void loadSmokeEffects() {
        // All three collections are emptied so that entries from a previous load do not survive a
        // reload.
        smokeEffects.clear();
        badSmokeDebuffs.clear();
        catastrophicSmokeDebuffs.clear();

        for (CigaretteType type : CigaretteType.values()) {
            String key = "effects." + type.name().toLowerCase();
            List<?> effectList = config.getList(key);
            // getList serves only as a presence check here. A missing key logs a warning and maps
            // the type to an empty list, so every type still gets an entry.
            if (effectList == null) {
                smokeEffects.put(type, new ArrayList<>());
                plugin.getLogger().warning("No effects configured for: " + type.name());
                continue;
            }
            List<SmokeEffect> effects = parseEffectList(key);
            smokeEffects.put(type, effects);
        }

        // These keys log no warning when missing; getMapList then yields an empty list, so both
        // debuff lists simply stay empty.
        badSmokeDebuffs = parseEffectList("bad-smoke-debuffs");
        catastrophicSmokeDebuffs = parseEffectList("catastrophic-smoke-debuffs");
        plugin.getLogger().info("Loaded smoke effects for " + smokeEffects.size() + " types.");
    }

    private List<SmokeEffect> parseEffectList(String configPath) {
        List<SmokeEffect> result = new ArrayList<>();
        // getMapList returns only the entries of the list that are maps, so other entries are not
        // iterated.
        List<Map<?, ?>> list = config.getMapList(configPath);
        for (Map<?, ?> entry : list) {
            String typeName = String.valueOf(entry.get("type"));
            String normalized = typeName.toLowerCase(Locale.ROOT);
            // A name containing a colon is parsed as a full key, such as minecraft:speed.
            // Otherwise the minecraft namespace is assumed, so SPEED becomes minecraft:speed.
            // fromString returns null for an unparsable key, which is handled like an unknown
            // effect.
            NamespacedKey effectKey = normalized.contains(":")
                    ? NamespacedKey.fromString(normalized)
                    : NamespacedKey.minecraft(normalized);
            PotionEffectType effectType = effectKey == null ? null : Registry.EFFECT.get(effectKey);
            // An unknown or unparsable effect logs a warning and skips only that entry; the rest
            // of the list still loads.
            if (effectType == null) {
                plugin.getLogger().warning("Unknown potion effect: " + typeName + " in " + configPath);
                continue;
            }
            // Absent keys fall back to a duration of 60, an amplifier of 0 and a favorite bonus of
            // 0.
            int duration = entry.containsKey("duration") ? ((Number) entry.get("duration")).intValue() : 60;
            int amplifier = entry.containsKey("amplifier") ? ((Number) entry.get("amplifier")).intValue() : 0;
            int favoriteBonus = entry.containsKey("favorite-bonus-amplifier") ? ((Number) entry.get("favorite-bonus-amplifier")).intValue() : 0;
            // Accepts either a YAML boolean or a string. String.valueOf plus parseBoolean turns
            // true, True and "true" into true, and every other value into false.
            boolean sideEffect = entry.containsKey("is-side-effect") && Boolean.parseBoolean(String.valueOf(entry.get("is-side-effect")));
            result.add(new SmokeEffect(effectType, duration, amplifier, favoriteBonus, sideEffect));
        }
        return result;
    }

    // ── Getters ──

    public int getThresholdStart(DryingLevel level) {
        // RAW starts at 0 because getDryingLevel returns it for everything below the damp
        // threshold. The switch expression must name every DryingLevel constant.
        return switch (level) {
            case RAW -> 0;
            case DAMP -> dryingDampThreshold;
            case DRIED -> dryingDriedThreshold;
            case PERFECT -> dryingPerfectThreshold;
            case OVERDRIED -> dryingOverdriedThreshold;
        };
    }

    public boolean isShowPlantMessages() {
        return showPlantMessages;
    }

    public boolean isShowHarvestMessages() {
        return showHarvestMessages;
    }

    public int getWithdrawalGraceMinutes() {
        return withdrawalGraceMinutes;
    }

    public double getCherryDropChance() {
        return cherryDropChance;
    }

    public double getSpiceDropChance() {
        return spiceDropChance;
    }

    public double getHerbalDropChance() {
        return herbalDropChance;
    }

    public double getShadowDropChance() {
        return shadowDropChance;
    }

    public double getEliteLeafChance() {
        return eliteLeafChance;
    }

    public boolean isBoneMealEnabled() {
        return boneMealEnabled;
    }

    public int getRollingTimeSeconds() {
        return rollingTimeSeconds;
    }

    public int getCigarettesPerBatch() {
        return cigarettesPerBatch;
    }

    public long getPuffCooldownMs() {
        return puffCooldownMs;
    }

    public int getCigaretteAnimationTicks() {
        return cigaretteAnimationTicks;
    }

    public int getCigarLightingTicks() {
        return cigarLightingTicks;
    }

    public int getSessionTimeoutSeconds() {
        return sessionTimeoutSeconds;
    }

    public double getSeedDropChance() {
        return seedDropChance;
    }

    public List<SmokeEffect> getSmokeEffects(CigaretteType type) {
        // Whenever BrarevikAPI returns a non-null list for this type, that list is used instead of
        // the configured one.
        List<SmokeEffect> addon = BrarevikAPI.getRegisteredFlavorEffects(type);
        if (addon != null)
            return addon;
        // An unknown type gets a new empty list that is not stored in the map.
        return smokeEffects.getOrDefault(type, new ArrayList<>());
    }

    public String getLanguage() {
        return language;
    }

    public List<SmokeEffect> getBadSmokeDebuffs() {
        // Returns the live list. loadSmokeEffects clears it before assigning a new one, so a
        // caller still holding it sees it emptied after a reload.
        return badSmokeDebuffs;
    }

    public List<SmokeEffect> getCatastrophicSmokeDebuffs() {
        return catastrophicSmokeDebuffs;
    }

    public int getDryingDampThreshold() {
        return dryingDampThreshold;
    }

    public int getDryingDriedThreshold() {
        return dryingDriedThreshold;
    }

    public int getDryingPerfectThreshold() {
        return dryingPerfectThreshold;
    }

    public int getDryingOverdriedThreshold() {
        return dryingOverdriedThreshold;
    }

    public double getMintDropChance() {
        return mintDropChance;
    }

    public double getCoffeeDropChance() {
        return coffeeDropChance;
    }

    public double getCaramelDropChance() {
        return caramelDropChance;
    }

    public double getVanillaDropChance() {
        return vanillaDropChance;
    }

    public int getStage1Threshold() {
        return stage1Threshold;
    }

    public int getStage2Threshold() {
        return stage2Threshold;
    }

    public int getStage3Threshold() {
        return stage3Threshold;
    }

    public int getStage4Threshold() {
        return stage4Threshold;
    }

    public int getWithdrawalCheckSeconds() {
        return withdrawalCheckSeconds;
    }

    public int getQuitTimeHours() {
        return quitTimeHours;
    }

    public double getTolerancePerSmoke() {
        return tolerancePerSmoke;
    }

    public double getToleranceDecayPerHour() {
        return toleranceDecayPerHour;
    }

    public int getPatchCooldownMinutes() {
        return patchCooldownMinutes;
    }

    public int getLungDamageStage1() {
        return lungDamageStage1;
    }

    public int getLungDamageStage2() {
        return lungDamageStage2;
    }

    public int getLungDamageStage3() {
        return lungDamageStage3;
    }

    public boolean isLungRecoveryEnabled() {
        return lungRecoveryEnabled;
    }

    public int getLungRecoveryDaysPerHeart() {
        return lungRecoveryDaysPerHeart;
    }

    /** Lung recovery interval derived from {@link #lungRecoveryDaysPerHeart}; 24 000 game ticks = 1 Minecraft day, 20 ticks/s. */
    public long getLungRecoverySecondsPerHeart() {
        // With the default of 5 days this gives 5 * 1200 = 6000 seconds. The long literal makes
        // the multiplication use long arithmetic.
        return lungRecoveryDaysPerHeart * 1200L;
    }
}

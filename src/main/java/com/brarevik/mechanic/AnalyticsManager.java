/*
 * Keeps server-wide counters for cigarettes, cigars, hookah puffs, lung damage cases and patches
 * used, plus a smoke count per flavor. The counters are read from analytics_report.yml when the
 * manager is built and stay in memory while record calls increment them. They are only written
 * back by save(), which is also called after the console report is printed.
 */
package com.brarevik.mechanic;

import com.brarevik.Brarevik;
import com.brarevik.data.CigaretteType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Tracks aggregated smoking statistics.
 * Stores the report in analytics_report.yml.
 */
public class AnalyticsManager {

    private final Brarevik plugin;
    private final File file;
    private YamlConfiguration config;

    private int totalCigarettes = 0;
    private int totalCigars = 0;
    private int totalHookahPuffs = 0;
    private int lungDamageCases = 0;
    private int patchesUsed = 0;

    /**
     * Flavor counts are keyed by the enum constant's name, matching the keys read from and written
     * under the flavors section.
     */
    private final Map<String, Integer> flavorPopularity = new HashMap<>();

    public AnalyticsManager(Brarevik plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "analytics_report.yml");
        load();
    }

    private void load() {
        // A missing file is created empty, and creation failures are ignored; loading then yields
        // an empty configuration, and every counter starts at 0.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ignored) {}
        }
        config = YamlConfiguration.loadConfiguration(file);
        totalCigarettes = config.getInt("stats.total_cigarettes", 0);
        totalCigars = config.getInt("stats.total_cigars", 0);
        totalHookahPuffs = config.getInt("stats.total_hookah_puffs", 0);
        lungDamageCases = config.getInt("stats.lung_damage_cases", 0);
        patchesUsed = config.getInt("stats.patches_used", 0);
        
        if (config.getConfigurationSection("flavors") != null) {
            for (String key : config.getConfigurationSection("flavors").getKeys(false)) {
                flavorPopularity.put(key, config.getInt("flavors." + key));
            }
        }
    }

    public void save() {
        config.set("stats.total_cigarettes", totalCigarettes);
        config.set("stats.total_cigars", totalCigars);
        config.set("stats.total_hookah_puffs", totalHookahPuffs);
        config.set("stats.lung_damage_cases", lungDamageCases);
        config.set("stats.patches_used", patchesUsed);

        // Only flavors present in the map are written, so a flavor key already in the file but
        // never counted keeps its old value.
        for (Map.Entry<String, Integer> entry : flavorPopularity.entrySet()) {
            config.set("flavors." + entry.getKey(), entry.getValue());
        }

        // Write failures are ignored, so the counters are only lost if the server stops before a
        // later save succeeds.
        try {
            config.save(file);
        } catch (IOException ignored) {}
    }

    public void recordSmoke(String type, CigaretteType flavor) {
        // Type strings are matched exactly and are case-sensitive; any other string increments
        // none of the totals, but its flavor is still counted when non-null.
        if (type.equals("cigarette")) totalCigarettes++;
        if (type.equals("cigar")) totalCigars++;
        if (type.equals("hookah")) totalHookahPuffs++;

        if (flavor != null) {
            flavorPopularity.put(flavor.name(), flavorPopularity.getOrDefault(flavor.name(), 0) + 1);
        }
    }

    public void recordLungDamage() {
        lungDamageCases++;
    }

    public void recordPatchUsed() {
        patchesUsed++;
    }

    public void printReportToConsole() {
        plugin.getLogger().info("=== BRAREVIK ANALYTICS REPORT ===");
        plugin.getLogger().info("Total Cigarettes Smoked: " + totalCigarettes);
        plugin.getLogger().info("Total Cigars Smoked: " + totalCigars);
        plugin.getLogger().info("Total Hookah Puffs: " + totalHookahPuffs);
        plugin.getLogger().info("Lung Damage Occurrences: " + lungDamageCases);
        plugin.getLogger().info("Nicotine Patches Used: " + patchesUsed);
        plugin.getLogger().info("- Flavor Popularity -");
        // Flavors are logged from most to least smoked; equal counts keep no defined order.
        flavorPopularity.entrySet().stream()
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .forEach(e -> plugin.getLogger().info("  " + e.getKey() + ": " + e.getValue()));
        plugin.getLogger().info("===============================");
        save();
    }
}

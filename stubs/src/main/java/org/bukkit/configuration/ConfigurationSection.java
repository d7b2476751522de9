// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths ("a.b.c"). Getters without an explicit default fall back
 * to the root's defaults (e.g. the jar's config.yml); getters given a default return it when the
 * section itself lacks a value of the right kind.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    /** Full dotted path of this section from the root ("" for the root). */
    String getCurrentPath();

    boolean contains(String path);
    boolean isSet(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);

    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    List<?> getList(String path);
    List<?> getList(String path, List<?> def);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
    ConfigurationSection getConfigurationSection(String path);

    boolean isList(String path);
    boolean isString(String path);
    boolean isConfigurationSection(String path);
}

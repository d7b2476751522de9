// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.configuration;

import java.util.Set;

/**
 * A tree of values addressed by dotted paths ("a.b.c"). Getters without an explicit default fall back
 * to the root's defaults (e.g. the jar's config.yml); getters given a default return it when the
 * section itself lacks a value of the right kind.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Object get(String path);
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.attribute;

import org.bukkit.Keyed;
import standin.StandinAttribute;

/** An entity attribute kind. */
public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = new StandinAttribute("MAX_HEALTH", "max_health");
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.attribute;

import java.util.Collection;
import net.kyori.adventure.key.Key;

/** An attribute of one entity: a base value and modifiers. */
public interface AttributeInstance {
    Collection<AttributeModifier> getModifiers();
    /** Throws IllegalArgumentException when a modifier with the same key is already there. */
    void addModifier(AttributeModifier modifier);
    void removeModifier(Key key);
    /** The base value with every modifier applied. */
    double getValue();
}

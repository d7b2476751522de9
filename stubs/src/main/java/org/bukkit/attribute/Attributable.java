// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.attribute;

/** Something that has attributes. */
public interface Attributable {
    /** The instance of the attribute, or null when this object does not have it. */
    AttributeInstance getAttribute(Attribute attribute);
}

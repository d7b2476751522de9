// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.block.data;

import org.bukkit.Material;

/** The state of a block: its material plus properties such as age or lit. */
public interface BlockData extends Cloneable {
    Material getMaterial();

    /** Text form, e.g. minecraft:wheat[age=7]. */
    String getAsString();

    BlockData clone();
}

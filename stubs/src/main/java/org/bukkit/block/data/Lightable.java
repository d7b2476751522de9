// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.block.data;

/** Block data that can be lit (campfires, furnaces, candles, redstone ore...). */
public interface Lightable extends BlockData {
    boolean isLit();

    void setLit(boolean lit);
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** Shows a block. */
public interface BlockDisplay extends Display {
    void setBlock(BlockData block);
}

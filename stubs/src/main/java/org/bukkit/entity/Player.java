// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.WorldBorder;
import org.bukkit.block.data.BlockData;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();
    @Override
    Location getLocation();

    boolean isSneaking();
    boolean isSprinting();

    void playSound(Location location, Sound sound, float volume, float pitch);
    /** Shows the player a block that is not really there (only this client). */
    void sendBlockChange(Location location, BlockData data);
    void setWorldBorder(WorldBorder border);
    void updateInventory();
}

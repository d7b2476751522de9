// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** True on the server's main (tick) thread. */
    boolean isPrimaryThread();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** The online player with exactly this name (case-insensitive), or null. */
    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(String name);

    World getWorld(UUID uid);

    List<World> getWorlds();

    /** A valid entity (or online player) with this id in a loaded chunk, or null. */
    Entity getEntity(UUID uuid);

    /** Registers a keyed recipe; false when its key is already taken. */
    boolean addRecipe(Recipe recipe);

    Inventory createInventory(InventoryHolder owner, int size, Component title) throws IllegalArgumentException;

    BlockData createBlockData(Material material);

    WorldBorder createWorldBorder();

    /** A plug-in command by name, alias or "plugin:name" (case-insensitive), or null. */
    PluginCommand getPluginCommand(String name);
}

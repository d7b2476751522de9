// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the current Server (set by the server when it starts). */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Makes this the current server (null clears it). */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    private static Server server() {
        Server s = server;
        // Throws IllegalStateException, whereas Bukkit's static calls hit a NullPointerException.
        if (s == null) throw new IllegalStateException("No server is running");
        return s;
    }

    public static BukkitScheduler getScheduler() { return server().getScheduler(); }
    public static boolean isPrimaryThread() { return server().isPrimaryThread(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server().getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server().getPlayer(id); }
    public static Player getPlayerExact(String name) { return server().getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server().getOfflinePlayer(id); }
    public static BlockData createBlockData(Material material) { return server().createBlockData(material); }
    public static WorldBorder createWorldBorder() { return server().createWorldBorder(); }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) throws IllegalArgumentException {
        return server().createInventory(owner, size, title);
    }
}

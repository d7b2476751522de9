// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player known only by UUID (and name, when the server has seen it). */
public class StandinOfflinePlayer implements OfflinePlayer {
    private final UUID uuid;
    private final String name;

    public StandinOfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public Player getPlayer() { return Bukkit.getServer() == null ? null : Bukkit.getPlayer(uuid); }
    @Override public boolean isOnline() { return getPlayer() != null; }

    @Override
    public boolean equals(Object o) { return o instanceof OfflinePlayer p && !(o instanceof Player) && uuid.equals(p.getUniqueId()); }

    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "StandinOfflinePlayer{" + uuid + "," + name + "}"; }
}

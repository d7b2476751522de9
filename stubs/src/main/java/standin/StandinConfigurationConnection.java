// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.connection.PlayerConfigurationConnection;

/** A connection in the configuration phase for the given profile. */
public record StandinConfigurationConnection(PlayerProfile profile) implements PlayerConfigurationConnection {
    @Override public PlayerProfile getProfile() { return profile; }
}

// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.connection.PlayerLoginConnection;

/** A connection in the login phase, already authenticated as the given profile. */
public record StandinLoginConnection(PlayerProfile profile) implements PlayerLoginConnection {
    @Override public PlayerProfile getAuthenticatedProfile() { return profile; }
}

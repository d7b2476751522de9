// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;

/** A fixed profile: the player's id. */
public record StandinProfile(UUID id) implements PlayerProfile {
    @Override public UUID getId() { return id; }
}

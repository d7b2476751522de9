// Stand-in for the Paper server API, written for this project (not Paper's code).
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

/** A connection in the configuration phase. */
public interface PlayerConfigurationConnection extends PlayerConnection {
    PlayerProfile getProfile();
}

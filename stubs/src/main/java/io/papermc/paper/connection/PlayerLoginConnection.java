// Stand-in for the Paper server API, written for this project (not Paper's code).
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

/** A connection in the login phase. */
public interface PlayerLoginConnection extends PlayerConnection {
    /** The profile the client authenticated as (null before authentication). */
    PlayerProfile getAuthenticatedProfile();
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** A player's game profile: id and name. */
public interface PlayerProfile {
    UUID getId();
}

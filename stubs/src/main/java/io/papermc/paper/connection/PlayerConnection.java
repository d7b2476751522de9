// Stand-in for the Paper server API, written for this project (not Paper's code).
package io.papermc.paper.connection;

/** A client's connection to the server. */
public interface PlayerConnection {
}

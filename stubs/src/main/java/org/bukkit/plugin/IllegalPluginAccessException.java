// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.plugin;

/** Thrown when a disabled plug-in tries to schedule tasks or register listeners. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.configuration;

/** The text given to a configuration is not valid for it (e.g. broken YAML). */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

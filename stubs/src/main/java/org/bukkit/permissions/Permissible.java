// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.permissions;

/** Something that can hold permissions. */
public interface Permissible {
    boolean hasPermission(String name);
}

// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.event;

/** An event whose default action can be prevented. */
public interface Cancellable {
    boolean isCancelled();
}

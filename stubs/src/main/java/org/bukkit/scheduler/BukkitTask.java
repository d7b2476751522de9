// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    int getTaskId();

    void cancel();
}

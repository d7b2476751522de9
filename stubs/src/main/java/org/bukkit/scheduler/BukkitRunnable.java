// Stand-in for the Paper server API, written for this project (not Paper's code).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A Runnable that schedules itself and can cancel itself (e.g. from run()). */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitRunnable() {
    }

    public synchronized void cancel() throws IllegalStateException {
        scheduled().cancel();
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) throws IllegalArgumentException, IllegalStateException {
        unscheduled();
        return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    private BukkitTask scheduled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task;
    }

    private void unscheduled() {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
    }
}

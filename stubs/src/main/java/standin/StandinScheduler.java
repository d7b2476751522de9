// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks wait for their due tick and run in StandinServer.tick(), ordered by due tick then id.
 * Async tasks run on a small pool of worker threads: at once when their delay is 0, else when
 * their due tick comes. A sync task scheduled with delay 0 runs on the next tick; periods under 1
 * count as 1.
 */
public final class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> live = new ConcurrentHashMap<>();
    private final List<Task> waiting = new ArrayList<>(); // guarded by itself
    private final Object asyncLock = new Object();
    private int asyncInFlight; // guarded by asyncLock
    private final ExecutorService workers;

    StandinScheduler(StandinServer server) {
        this.server = server;
        AtomicInteger n = new AtomicInteger();
        // At most four async tasks run at once here and the rest queue, whereas Bukkit's async
        // executor starts more threads as needed.
        this.workers = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-async-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** A scheduled task. */
    final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private volatile long due;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelTask(id); }

        long due() { return due; }

        void execute() {
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " v"
                        + owner.getPluginMeta().getVersion() + " generated an exception", t);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(ids.incrementAndGet(), plugin, body, sync, period);
        live.put(task.id, task);
        long now = server.currentTick();
        if (!sync && delay <= 0) {
            if (period > 0) enqueue(task, now + period);
            submit(task);
        } else {
            enqueue(task, now + Math.max(1, delay));
        }
        return task;
    }

    private void enqueue(Task task, long due) {
        task.due = due;
        synchronized (waiting) {
            waiting.add(task);
        }
    }

    private void submit(Task task) {
        synchronized (asyncLock) {
            asyncInFlight++;
        }
        try {
            workers.execute(() -> {
                try {
                    if (!task.cancelled) task.execute();
                } finally {
                    if (task.period <= 0) live.remove(task.id);
                    synchronized (asyncLock) {
                        asyncInFlight--;
                        asyncLock.notifyAll();
                    }
                }
            });
        } catch (RuntimeException e) { // pool shut down
            synchronized (asyncLock) {
                asyncInFlight--;
                asyncLock.notifyAll();
            }
        }
    }

    /** Runs (sync) or hands to the workers (async) every task due at this tick; called by the server's tick. */
    void runDue(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (waiting) {
            for (Task t : waiting) {
                if (t.due <= tick) due.add(t);
            }
        }
        due.sort(Comparator.comparingLong(Task::due).thenComparingInt(Task::getTaskId));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) {
                t.due = tick + t.period;
            } else {
                synchronized (waiting) {
                    waiting.remove(t);
                }
                if (t.sync) live.remove(t.id);
            }
            if (t.sync) t.execute(); else submit(t);
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }

    @Override
    public void cancelTask(int taskId) {
        Task t = live.remove(taskId);
        if (t == null) return;
        t.cancelled = true;
        synchronized (waiting) {
            waiting.remove(t);
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(live.values())) {
            if (t.owner == plugin) cancelTask(t.id);
        }
    }

    /**
     * Waits until every async task handed to the workers (including ones they start meanwhile) has
     * finished. Async tasks still waiting for their due tick are not waited for.
     * @throws IllegalStateException after 60 seconds
     */
    public void awaitAsync() {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        synchronized (asyncLock) {
            while (asyncInFlight > 0) {
                long left = end - System.nanoTime();
                if (left <= 0) throw new IllegalStateException(asyncInFlight + " async task(s) still running after 60 s");
                try {
                    TimeUnit.NANOSECONDS.timedWait(asyncLock, left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Cancels every task and stops the workers (waiting up to 5 s for running ones). */
    void shutdown() {
        for (Task t : new ArrayList<>(live.values())) cancelTask(t.id);
        workers.shutdown();
        try {
            if (!workers.awaitTermination(5, TimeUnit.SECONDS)) workers.shutdownNow();
        } catch (InterruptedException e) {
            workers.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}

// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Main-thread tasks wait for the tick they are due at (20 ticks a second; the soonest is the next
 * tick); asynchronous tasks run at once on a pool of daemon threads.
 */
public final class BukkitScheduler {
    private final List<BukkitTask> pending = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler Async Thread");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1L);
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay));
        pending.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, -1L);
        async.execute(() -> run(scheduled));
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        pending.stream().filter(task -> task.getOwner() == plugin).forEach(BukkitTask::cancel);
    }

    /** Host only: one tick, running the main-thread tasks now due in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            due = pending.stream().filter(task -> task.due() <= currentTick).toList();
            pending.removeAll(due);
        }
        due.forEach(this::run);
    }

    /** Host only: the ticks run so far. */
    public synchronized long currentTick() {
        return currentTick;
    }

    private void run(BukkitTask task) {
        try {
            task.run();
        } catch (RuntimeException | LinkageError exception) {
            Bukkit.getServer().getLogger().log(Level.WARNING, "Task of " + task.getOwner().getName() + " generated an exception", exception);
        }
    }
}

// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task handed to the scheduler; due is the tick it runs at, or -1 when it runs off the main thread. */
public final class BukkitTask {
    private final Plugin owner;
    private final Runnable runnable;
    private final long due;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long due) {
        this.owner = owner;
        this.runnable = runnable;
        this.due = due;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    long due() {
        return due;
    }

    void run() {
        if (!cancelled && owner.isEnabled()) {
            runnable.run();
        }
    }
}

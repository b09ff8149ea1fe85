// Stand-in of the Bukkit API: a task that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    // kept by BukkitScheduler
    long next;
    long period;
    boolean cancelled;

    public void runTaskAsynchronously(Plugin plugin) {
        new Thread(this).start();
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getScheduler().schedule(this, delay, period);
    }

    /**
     * Unlike Bukkit, never throws when unscheduled.
     */
    public void cancel() {
        cancelled = true;
    }
}

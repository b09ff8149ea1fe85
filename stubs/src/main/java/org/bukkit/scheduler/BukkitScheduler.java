// Stand-in of the Bukkit API: the scheduler, which the server stand-in runs one tick at a time.
// Tasks may be added from any thread; they run on the ticking thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    /**
     * The plugin is ignored and nothing is returned; Bukkit checks the plugin and returns a
     * BukkitTask.
     */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(new BukkitRunnable() {
            @Override
            public void run() {
                task.run();
            }
        }, delay, 0);
    }

    // A delay below one tick runs the task at the next tick; a period of 0 runs it once.
    synchronized void schedule(BukkitRunnable task, long delay, long period) {
        task.next = currentTick + Math.max(1, delay);
        task.period = period;
        tasks.add(task);
    }

    // Runs the tasks that are due at the next tick. A task that throws is logged, as a server does.
    public void tick() {
        List<BukkitRunnable> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.next <= currentTick).toList();
        }
        for (BukkitRunnable task : due) {
            if (!task.cancelled) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger.getLogger("Scheduler").log(Level.WARNING, "Task generated an exception", e);
                }
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.next += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}

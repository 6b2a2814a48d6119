// Stand-in for the Paper server API: runs plug-in tasks on server ticks; any thread may schedule.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long dueTick;
        private volatile boolean cancelled;

        private Task(int id, Plugin plugin, Runnable runnable, long dueTick, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 1, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(1, period));
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /**
     * A delay below one tick runs on the next tick; a disabled plug-in may not schedule.
     */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /**
     * Advances one tick and runs the tasks due, in the order they were scheduled. A task that
     * throws is reported and the others still run; a repeating one is due again a period later.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.dueTick <= currentTick) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                System.err.println("Task " + task.id + " of " + task.plugin.getName() + " failed: " + exception);
                exception.printStackTrace();
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.dueTick = currentTick + task.period;
                } else {
                    task.cancelled = true;
                }
            }
        }
    }
}

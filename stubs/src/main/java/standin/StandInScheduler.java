// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks run on the main thread when the server ticks; a disabled plug-in's tasks are dropped. */
final class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period of zero or below becomes one, so a negative period repeats every tick here.
        // Bukkit treats a negative period as a task that runs only once.
        return schedule(plugin, task, Math.max(1, delay), Math.max(1, period));
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // A disabled plug-in gets IllegalStateException here, where Bukkit throws
        // IllegalPluginAccessException. A null plug-in fails on this call, not on an argument
        // check as in Bukkit.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        Task task = new Task(plugin, runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    /** Runs every task due at the next tick, in the order they were scheduled. */
    void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.nextRun <= currentTick).toList();
        }
        for (Task task : due) {
            if (task.isCancelled() || !task.plugin.isEnabled()) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable failure) {
                logger.log(Level.WARNING, "Task for " + task.plugin.getName() + " generated an exception", failure);
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;

        private Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }

        @Override
        public boolean isCancelled() {
            synchronized (StandInScheduler.this) {
                return !tasks.contains(this);
            }
        }
    }
}

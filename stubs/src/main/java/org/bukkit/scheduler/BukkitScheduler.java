/*
 * Stand-in for the Paper API: org.bukkit.scheduler.BukkitScheduler (standin.paper.PaperScheduler);
 * sync tasks run on server ticks, async ones on background threads.
 */
package org.bukkit.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    void cancelTasks(Plugin plugin);
}

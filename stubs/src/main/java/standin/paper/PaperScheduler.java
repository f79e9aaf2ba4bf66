/*
 * Stand-in server: the scheduler. Sync tasks run when the console ticks the server (tick()), in
 * the order they fall due; async tasks run at once on background threads, and await() waits for them.
 */
package standin.paper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class PaperScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final Queue<Future<?>> background = new ConcurrentLinkedQueue<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Consumer<? super BukkitTask> body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Consumer<? super BukkitTask> body, long due, long period) {
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        void run() {
            try {
                body.accept(this);
            } catch (Throwable e) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", e);
                e.printStackTrace();
            }
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private synchronized Task add(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period) {
        Task task = new Task(plugin, body, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, t -> task.run(), 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, t -> task.run(), delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, t -> task.run(), delay, Math.max(1, period)); }
    @Override public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) { add(plugin, task, delay, Math.max(1, period)); }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, x -> task.run(), tick, 0);
        background.add(threads.submit(() -> {
            if (!t.cancelled) t.run();
            t.cancelled = true;
        }));
        return t;
    }

    /**
     * Only sync tasks are cancelled; async tasks not yet started still run, unlike Bukkit, which
     * cancels a plugin's pending async tasks too.
     */
    @Override public synchronized void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); }); }

    /** One server tick: runs every sync task that is due, a timer again after its period. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(t -> t.due <= tick).sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            t.run();
            synchronized (this) {
                if (t.period > 0) t.due = tick + t.period; else t.cancelled = true;
            }
        }
        synchronized (this) { tasks.removeIf(t -> t.cancelled); }
    }

    /** Waits until every async task started so far (and any they start) has finished. */
    public void await() {
        for (Future<?> f; (f = background.poll()) != null; ) {
            try {
                f.get();
            } catch (Exception ignored) {
                // the task logged its own failure
            }
        }
    }
}

// Stand-in for the Bukkit/Spigot server API (not served by any registry): only the members this project calls.
package org.bukkit.scheduler;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

// Runs tasks on the server's one main thread, counted in ticks of 50 ms.
public final class BukkitScheduler {
    private static final long TICK_MILLIS = 50L;
    private final ScheduledExecutorService mainThread;

    public BukkitScheduler(ScheduledExecutorService mainThread) {
        this.mainThread = mainThread;
    }

    // On the next tick.
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return cancelling(mainThread.schedule(task, TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return cancelling(mainThread.scheduleAtFixedRate(task, delayTicks * TICK_MILLIS, periodTicks * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    private static BukkitTask cancelling(Future<?> future) {
        return () -> future.cancel(false);
    }
}

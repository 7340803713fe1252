/*
 * runOnUIDelayed posts to the main looper through a new Handler on each call. scheduleTask queues
 * onto one shared scheduler thread, so tasks run one at a time and a long task delays the ones
 * after it.
 */
package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work later: on the main looper, or on one background scheduler thread.
 */
public class AsyncManager {

    private static final ScheduledExecutorService sScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsyncManager");
        // As a daemon, the scheduler thread does not keep the JVM running.
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnUIDelayed(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    public static Future<?> scheduleTask(Runnable runnable, long delay, TimeUnit unit) {
        // The returned Future can cancel the task before it runs.
        return sScheduler.schedule(runnable, delay, unit);
    }
}

package app.connection.retry;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs an action again after a delay that grows exponentially: the n-th schedule() since the last
 * cancel() waits initialDelay * factor^n seconds. The action runs on the executor; the wait runs
 * on it too when it is a ScheduledExecutorService, else on a shared timer thread.
 */
public class RetryScheduler {

    /**
     * A daemon thread, so a pending retry never keeps the JVM from exiting; shared by every
     * scheduler whose executor cannot schedule.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "retry-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private final Runnable action;
    private final double factor;
    private final double initialDelay;
    private final Executor executor;
    private int scheduled = 0;
    private int generation = 0;
    private boolean pending = false;

    public RetryScheduler(Runnable action, double factor, double initialDelay, Executor executor) {
        this.action = action;
        this.factor = factor;
        this.initialDelay = initialDelay;
        this.executor = executor;
    }

    /** Arms the next run; does nothing while a run is armed. */
    public synchronized void schedule() {
        if (pending) return;
        pending = true;
        // Example: initialDelay 1 and factor 2 give waits of 1000, 2000 and 4000 ms for the first
        // three schedules.
        long delay = Math.round(initialDelay * Math.pow(factor, scheduled++) * 1000);
        // A run armed before the latest cancel() finds another generation in fire() and is
        // dropped.
        final int armed = generation;
        ScheduledExecutorService timer = executor instanceof ScheduledExecutorService
                ? (ScheduledExecutorService) executor : TIMER;
        timer.schedule(() -> fire(armed), delay, TimeUnit.MILLISECONDS);
    }

    /** Drops the armed run and starts the delays over. */
    public synchronized void cancel() {
        generation++;
        pending = false;
        scheduled = 0;
    }

    /**
     * The lock is released before the action runs, so the action may call schedule() again.
     */
    private void fire(int armed) {
        synchronized (this) {
            if (armed != generation) return;
            pending = false;
        }
        executor.execute(action);
    }
}

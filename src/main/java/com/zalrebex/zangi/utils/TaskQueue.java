package com.zalrebex.zangi.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks handed to it one after another on its own background thread, named after the
 * queue.
 */
public class TaskQueue {
    private final ExecutorService executor;

    public TaskQueue(final String name) {
        // A single thread: tasks run in the order added and never two at once.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            // Daemon, so waiting tasks do not hold the process open.
            thread.setDaemon(true);
            return thread;
        });
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}

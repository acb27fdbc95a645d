package com.zalrebex.zangi.managers

import com.zalrebex.zangi.MainApplication

/**
 * Starts the app's worker threads with the application, so the first background tasks (the
 * engine start among them) do not wait for threads to be made.
 */
object ThreadManager {
    fun start() {
        // Only the core threads are started; any extra threads still come as load needs them.
        MainApplication.getMainExecutor().prestartAllCoreThreads()
    }
}

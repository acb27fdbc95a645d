/*
 * Application subclass that runs the base setup first, then initializes Fresco and ThreadManager
 * on the main thread, then runs engine startup on a new background thread. Startup prepares the
 * engine and contacts, starts the engine services only for a logged-in user, runs the StartupTasks
 * steps in a fixed order and ends with push registration.
 */
package com.zalrebex.zangi

import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.managers.RegistrationManager
import com.zalrebex.zangi.managers.ThreadManager
import com.zalrebex.zangi.managers.startup.StartupTasks
import com.zalrebex.zangi.utils.PushRegistrationHelper
import com.facebook.drawee.backends.pipeline.Fresco

class MainApp : MainApplication() {
    internal object EngineStartTask : Runnable {

        override fun run() {
            Engine.prepare()
            ContactManager.init()
            AppLogger.logInfo(TAG, "MainApplication want to start engine")
            Engine.getInstance().contactService.isActive()
            AppLogger.logInfo(TAG, "Z_ENGINE TRY TO START")
            // Full engine start only for a logged-in user
            if (RegistrationManager.isLoggedIn) {
                AppLogger.logInfo(TAG, "Z_ENGINE USER WAS LOGGED IN STARTING FULL ENGINE")
                // Both service starts run in this order and are skipped when the user is not
                // logged in, while the StartupTasks calls below run in either case.
                Engine.getInstance().startServices()
                Engine.getInstance().startServices2()
            } else {
                AppLogger.logInfo(TAG, "Z_ENGINE USER WAS NOT LOGGED IN, PARTIAL START")
            }
            StartupTasks.initDatabase()
            StartupTasks.initContacts()
            StartupTasks.initNotifications()
            StartupTasks.initMedia()
            StartupTasks.initNetwork()
            // Waits for the sign-in if there is none yet, then gives the server this device's push token.
            PushRegistrationHelper.registerForPush(getAppContext())
            com.bumptech.glide.Glide.with(getAppContext())
            Engine.getInstance().servicesR.isActive()
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.logInfo(TAG, "MainApplication on create")
        Fresco.initialize(getAppContext())
        ThreadManager.start()
        // A plain new thread is used instead of the shared executor, so onCreate returns without
        // waiting for engine startup.
        val thread = Thread(EngineStartTask)
        thread.start()
    }
}

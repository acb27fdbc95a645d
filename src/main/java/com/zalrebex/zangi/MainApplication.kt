/*
 * Base Application whose companion holds process-wide state: weak references to the current and
 * application contexts, the theme storage service, a shared thread pool and a main-thread Handler
 * created on first use. The instance init block fills the contexts and the service while the
 * application object is built. attachBaseContext then wraps the base context in the chosen locale.
 * onCreate initializes the service, registers for foreground changes and installs a crash handler
 * ahead of the existing one.
 */
package com.zalrebex.zangi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.multidex.MultiDexApplication
import androidx.appcompat.app.AppCompatDelegate
import com.zalrebex.zangi.core.managers.AudioRecordManager
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.services.ThemeService
import com.zalrebex.zangi.core.services.impl.DatabaseService
import com.zalrebex.zangi.core.util.ActivityLifecycleTracker
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Notifications
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

open class MainApplication : MultiDexApplication() {

    private val backgroundListener = ForegroundListener()

    companion object {
        // Also used as the log tag by MainApp.
        val TAG = MainApplication::class.java.canonicalName

        private var mainContext: WeakReference<Context>? = null
        private var appContext: WeakReference<Context>? = null
        private var commonStorageService: ThemeService? = null
        private val mainExecutor: ThreadPoolExecutor
        private var mainHandler: Handler? = null

        init {
            // The core pool has 4 threads and the maximum is at least 6, so 8 processors give a
            // maximum of 15 and 2 processors give 6. Threads above the core count end after 500 ms
            // idle.
            mainExecutor = ThreadPoolExecutor(4, 6.coerceAtLeast(Runtime.getRuntime().availableProcessors() * 2 - 1), 500L,
                    TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(), PriorityThreadFactory)
        }

        fun getCommonStorageService(): ThemeService? {
            return commonStorageService
        }

        fun getMainExecutor(): ThreadPoolExecutor {
            return mainExecutor
        }

        // Prefers the context set via setMainContext, falls back to the application
        fun getAppContext(): Context {
            // Both references start as the application itself. The fallback is used once a context
            // from setMainContext has been collected, and the !! calls throw if no application
            // instance has been built yet.
            return if (mainContext?.get() == null) {
                appContext!!.get()!!
            } else {
                mainContext!!.get()!!
            }
        }

        // Callers also reach the same context as getMainContext() and getContext().
        fun getMainContext(): Context = getAppContext()

        fun getContext(): Context = getAppContext()

        fun getExecutor(): ThreadPoolExecutor = mainExecutor

        fun setMainContext(context :Context) {
            mainContext = WeakReference(context)
        }

        // Built on the first call and reused afterwards, and always bound to the main looper
        // whichever thread asks for it.
        fun getMainHandler() = mainHandler ?: run {
            Handler(Looper.getMainLooper()).also {
                mainHandler = it
            }
        }
    }


    /**
     * Runs during construction, before attachBaseContext and onCreate, so the companion getters
     * already work in those callbacks. DatabaseService is only built here and is initialized later
     * in onCreate.
     */
    init {
        AppLogger.logInfo(MainApplication.TAG, "MAIN APPLICATION START")
        mainContext = WeakReference(this)
        appContext = WeakReference(this)
        commonStorageService = DatabaseService()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onCreate() {
        super.onCreate()
        ActivityLifecycleTracker.getInstance(this)
                .addListener(backgroundListener)
        commonStorageService?.init()
        // Keeps whatever handler was installed before this one, so CrashHandler can pass the crash
        // on to it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        val handler = CrashHandler(defaultHandler)
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    // Applies the saved language, or the system one when none was chosen
    override fun attachBaseContext(base: Context?) {
        // Reads the stored language code, where the "default" value means none was chosen.
        var lang = base?.getSharedPreferences("com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE)?.
                getString(AppConstants.languageCodeKey, "default")
        var context: Context? = null
        if (lang != "default") {
            context = SystemServiceManager.setLocale(base, lang!!)
        } else {
            // Reads the device locale from system resources, not from a locale already applied to
            // this app, so a French device gives "fr".
            val loc = Resources.getSystem().configuration.locale
            lang = loc.language
            context = SystemServiceManager.setLocale(base, lang)
        }
        super.attachBaseContext(context)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        sendBroadcast(Intent("com.pcglobalco.bingotelapp.APPLICATION_LOW_MEMORY"))
    }

    /**
     * Registered in onCreate. Going to the foreground clears the engine's background mode, and
     * going to the background sets it.
     */
    internal class ForegroundListener : ActivityLifecycleTracker.BackgroundListener {

        override fun onBecameForeground(activity: Activity) {
            AppLogger.logInfo(TAG, "onBecameForeground()")
            Engine.getInstance().setBackgroundMode(false)
        }

        override fun onBecameBackground(activity: Activity) {
            AppLogger.logInfo(TAG, "onBecameBackground()")
            Engine.getInstance().setBackgroundMode(true)
        }
    }

    // Logs the crash and releases audio before passing it to the previous handler
    internal class CrashHandler(private val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler  {

        override fun uncaughtException(t: Thread?, e: Throwable?) {
            AppLogger.logError(TAG, "\n!!!!!!!!!!Crash!!!!!!!!!\n")
            AppLogger.logError(TAG, e?.toString())
            AppLogger.logError(TAG, e?.message)
            // Logs each stack frame as its class, method and line number.
            for (element in e?.stackTrace!!) {
                AppLogger.logError(TAG, "${element.className} ${element.methodName} ${element.lineNumber}\n")
            }
            AudioRecordManager.releaseAudioTracks()
            Notifications.postNotification(Notifications.NotificationId.CRASH, null)
            // Passing the crash on keeps the earlier handler's behavior after the logging, the
            // audio release and the crash notification.
            defaultHandler!!.uncaughtException(t, e)
        }
    }

    /**
     * Makes the threads for mainExecutor, and each one runs at normal priority.
     */
    internal object PriorityThreadFactory : ThreadFactory {

        override fun newThread(r: Runnable?): Thread {
            val thread = Thread(r)
            thread.priority = Thread.NORM_PRIORITY
            return thread
        }
    }

}

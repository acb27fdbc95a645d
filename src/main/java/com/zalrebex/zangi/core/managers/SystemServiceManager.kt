package com.zalrebex.zangi.core.managers

import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.PowerManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import java.util.Locale

/**
 * The Android system services the app reads, looked up on the application context, and the
 * device state derived from them.
 */
object SystemServiceManager {
    val TAG: String = SystemServiceManager::class.java.canonicalName ?: "SystemServiceManager"

    /**
     * Looked up on each access rather than cached, so it always follows the application context
     * current at that moment.
     */
    private val context: Context
        get() = MainApplication.getAppContext()

    val notificationManager: NotificationManager?
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    val audioManager: AudioManager?
        get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    /** The number of processors, which picks the codecs a call may use. */
    val computingPower: Int
        get() = Runtime.getRuntime().availableProcessors()

    /** True while no screen of the app is in the foreground. */
    val isAppInBackground: Boolean
        get() = Engine.getInstance()?.isBackgroundMode ?: true

    /**
     * False when the power service cannot be obtained.
     */
    val isDeviceScreenOn: Boolean
        get() = (context.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.isInteractive ?: false

    /**
     * False when there is no connectivity service or no active network.
     */
    val isNetworkConnected: Boolean
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo?.isConnected ?: false

    /** A context of base whose resources use the given language. */
    fun setLocale(base: Context?, language: String): Context? {
        if (base == null) return null
        val locale = Locale(language)
        // This also changes the process-wide default locale, so later Locale.getDefault() calls
        // (such as the contact list's letter upper-casing) use this language too.
        Locale.setDefault(locale)
        // A copy, so the configuration of base itself is left unchanged.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}

/*
 * Sets the notification flag to false for every number in the list, under the key NOTIFICATION
 * followed by the number, and is run on a separate thread.
 */
package com.zalrebex.zangi.screens.contacts

import com.zalrebex.zangi.core.services.impl.SettingsService
import java.lang.ref.WeakReference

/**
 * Runnable for disabling notifications
 */
internal class DisableNotificationsRunnable(
    private val keys: ArrayList<String>,
    private val listener: NotificationPreferenceListener,
    private val reference: WeakReference<SettingsService>
) : Runnable {
    override fun run() {
        for (key in keys) {
            // When the settings service has been collected, get() returns null and that write is
            // skipped.
            reference.get()?.putBoolean("NOTIFICATION$key", false)
        }
    }
}

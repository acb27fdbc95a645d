/*
 * Removes the notification flag for every number in the list, under the key NOTIFICATION followed
 * by the number, and is run on a separate thread.
 */
package com.zalrebex.zangi.screens.contacts

import com.zalrebex.zangi.core.services.impl.SettingsService
import java.lang.ref.WeakReference

/**
 * Runnable for resetting notifications
 */
internal class ResetNotificationsRunnable(
    private val keys: ArrayList<String>,
    private val listener: NotificationPreferenceListener,
    private val reference: WeakReference<SettingsService>
) : Runnable {
    override fun run() {
        for (key in keys) {
            // A collected settings service makes get() return null, so that removal is skipped.
            reference.get()?.remove("NOTIFICATION$key")
        }
    }
}

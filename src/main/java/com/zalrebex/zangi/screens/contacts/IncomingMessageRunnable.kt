/*
 * Runs on a background thread with a broadcast intent and checks whether its instant message
 * concerns the shown contact. If it does, an OnlineStatusRunnable is posted to the main thread to
 * refresh the screen.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.util.PhoneUtils

/**
 * Runnable for handling incoming instant messages
 */
internal class IncomingMessageRunnable(
    val receiver: ContactsChangeReceiver,
    private val intent: Intent
) : Runnable {
    override fun run() {
        // A missing extra gives null, and the run ends with no effect.
        val instantMessage = intent.getSerializableExtra("com.pcglobalco.bingotelapp.INST_MESSAGE_OBJECT") as InstantMessage?
        if (instantMessage != null) {
            // Only a message whose sender, with the domain stripped, status and last activity
            // match the screen's contact goes on to update the UI.
            if (receiver.screen.matchesContactStatus(receiver.screen.getContact(),
                    PhoneUtils.stripDomain(instantMessage.from),
                    instantMessage.status,
                    instantMessage.lastActivity
                )
            ) {
                // A null activity means the screen is detached, so nothing is posted.
                val activity = receiver.screen.activity
                activity?.let {
                    val onlineStatusRunnable =
                        OnlineStatusRunnable(it, this, instantMessage)
                    // Views may only be changed on the main thread, so the update is posted to the
                    // main looper rather than run here.
                    Handler(Looper.getMainLooper())
                        .post(onlineStatusRunnable)
                }
            }
        }
    }
}

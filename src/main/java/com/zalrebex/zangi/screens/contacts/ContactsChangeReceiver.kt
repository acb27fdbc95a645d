/*
 * Receives broadcasts for the contact info screen and hands each intent to an
 * IncomingMessageRunnable on a new thread.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ContactsChangeReceiver(val screen: ContactInfoScreen) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts arriving while the screen is detached are dropped.
        if (!screen.isAdded()) {
            return
        }
        val incomingMessageRunnable = IncomingMessageRunnable(this, intent)
        Thread(incomingMessageRunnable).start()
    }
}

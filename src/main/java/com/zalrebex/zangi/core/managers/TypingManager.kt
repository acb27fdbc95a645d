package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.util.Notifications

/**
 * Who is typing right now (null when nobody is): set when a typing event arrives or the chat
 * screen clears it, and announced to the screens with SHOW_TYPING.
 */
object TypingManager {
    /**
     * Volatile so that a value set on one thread is seen by the next post made from another.
     */
    @Volatile
    var typingObject: TypingObject? = null

    fun notifyForTyping() {
        // Posts the value as it stands, including null when nobody is typing.
        Notifications.postNotification(Notifications.NotificationId.SHOW_TYPING, typingObject)
    }
}

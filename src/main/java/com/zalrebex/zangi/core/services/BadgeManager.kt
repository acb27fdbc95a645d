package com.zalrebex.zangi.core.services

import android.content.Intent
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.util.Notifications

/**
 * The two badge counts of the home screen: the missed calls not yet seen (kept in the settings,
 * cleared when the recent tab is opened) and the unread incoming messages (counted in the
 * database).
 */
object BadgeManager {

    /**
     * The count is stored under this key. Changing it loses any count saved under the old one.
     */
    private const val STORED_COUNT_KEY = "com.pcglobalco.bingotelapp.MISSED_CALLS_BADGE_COUNT"

    /**
     * 0 when nothing has been stored yet.
     */
    fun getStoredCount(): Int = Engine.getInstance().servicesH.getInt(STORED_COUNT_KEY, 0)

    fun setStoredCount(count: Int) {
        Engine.getInstance().servicesH.putInt(STORED_COUNT_KEY, count, true)
    }

    /**
     * Counted in the database on every call, so avoid calling it once per list row.
     */
    fun getUnreadCount(): Int = Engine.getInstance().servicesR.countAllMessageRows()

    /** Tells the observers of the conversation badges to read the counts again. */
    fun refresh() {
        Notifications.postNotification(Notifications.NotificationId.CONVERSATION_BADGES_CHANGED, null)
    }

    /** Same, naming the conversation whose unread count changed (the chat list reads its c_jid extra). */
    fun sendBadgeBroadcast(jid: String?) {
        // jid may be null, which puts a null extra.
        Notifications.postNotification(Notifications.NotificationId.CONVERSATION_BADGES_CHANGED,
                Intent().putExtra("com.pcglobalco.bingotelapp.c_jid", jid))
    }
}

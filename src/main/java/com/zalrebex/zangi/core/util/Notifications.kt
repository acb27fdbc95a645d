/*
 * Routes app-wide events, identified by NotificationId, to registered observer callbacks.
 * Observers register per id through addObserver or addObservers, stored in a SparseArray keyed by
 * the enum's ordinal, with at most one entry per observer object per id. postNotification delivers
 * on the main thread, while sendNotification delivers at once on the calling thread. Delivery
 * walks a copy of the id's list and calls each non-null callback with the payload.
 */
package com.zalrebex.zangi.core.util

import android.os.Handler
import android.os.Looper
import android.util.SparseArray

object Notifications {

    /**
     * Lookups never read the code number passed to each constant; they key on ordinal, so
     * constants that share a code still get separate observer lists.
     */
    enum class NotificationId private constructor(private val code: Int) {
        MUTE_CHANGED(0),
        PROFILE_CHANGED(1),
        CONVERSATION_BADGES_CHANGED(2),
        CONVERSATION_DELETED(3),
        GROUP_AVATAR_CHANGED(4),
        GROUP_IMAGE_CHANGED(5),
        GROUP_CHANGED(6),
        CONVERSATION_CHANGED(7),
        UPDATE_ALL_CONVERSATIONS(8),
        MISSED_NOTIFICATION(9),
        ACTION_UI_EVENT(10),
        REMOVE_BITMAP_FROM_CACHE(11),
        CALL_CLOSED(12),
        GIF_OPENED(13),
        CONTACT_LIST_CHANGED(14),
        REGISTRATION_SUCCESS(15),
        REGISTRATION_FAILURE(16),
        UNREGISTRATION_SUCCESS(17),
        CONNECTION_STATUS_CHANGED(18),
        BACKGROUND_TASK_FINISH(19),
        UPDATE_RECENT_ITEM(20),
        CONTACT_CHANGED(21),
        ADD_FAVORITE(22),
        CREATE_TRANSFER_ID(23),
        FILE_DOWNLOAD_COMPLETE(24),
        REGISTRATION_EVENT(25),
        BECOME_BACKGROUND(26),
        STICKER_DOWNLOAD_COMPLETE(26),
        STICKER_DOWNLOAD_PROGRESS(27),
        FILE_DELETED(28),
        CRASH(29),
        SEND_LOGIN_ACTION(30),
        UPDATE_GALLERY(31),
        GROUP_ROOM_SETTINGS_TIMER_FIRED(32),
        GROUP_ROOM_SETTINGS_RESPONSE(33),
        GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT(34),
        BACKGROUND_MODE_CHANGED(35),
        MESSAGE_STATUS_CHANGED(36),
        MESSAGE_STATUS_CHANGED_LIST(37),
        INVITE_IMAGE_BROWSER_TO_DELETE_ITEM(38),
        MEDIA_FILE_UPLOADING_PROGRESS(39),
        MEDIA_FILE_UPLOADING_FAILD(40),
        MEDIA_FILE_UPLOADING_COMPLETED(41),
        MEDIA_FILE_COMPRESS(42),
        GROUP_KICK(43),
        SHOW_TYPING(44),
        CALL_FORGROUND_NOTIFICATION(45);

        companion object {

            private val allValues = NotificationId.values()

        }
    }

    private val TAG = Notifications::class.java.canonicalName

    private val observers = SparseArray<ArrayList<ObserverEntry>>()

    fun postNotification(id: NotificationId, obj: Any?) {
        // Off the main thread, a Handler bound to the main Looper queues the delivery and the
        // caller returns before any observer runs; on the main thread, observers run before this
        // call returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { notifyObservers(id, obj) }
        } else {
            notifyObservers(id, obj)
        }
    }

    fun sendNotification(id: NotificationId, obj: Any?) {
        notifyObservers(id, obj)
    }

    private fun notifyObservers(id: NotificationId, obj: Any?) {
        val objects = observers.get(id.ordinal)
        if (objects != null && !objects.isEmpty()) {
            // This holds a copy of the list, so a callback may add or remove observers for this
            // id during delivery.
            val collectionsCopy = ArrayList(objects)
            for (objectReference in collectionsCopy) {
                val callback = objectReference.callback
                callback?.invoke(obj)
            }
        }
    }

    fun addObservers(observer: Any, handler: ((Any?) -> Unit)?, vararg ids: NotificationId) {
        for (id in ids) {
            addObserver(observer, id, handler)
        }
    }

    /**
     * An observer already present for this id keeps its first callback, and a second registration
     * with a different callback is ignored.
     */
    fun addObserver(observer: Any, id: NotificationId, callback: ((Any?) -> Unit)?) {
        val observerEntry = ObserverEntry(observer, callback)
        var objects = observers.get(id.ordinal)
        if (objects == null) {
            objects = ArrayList()
            observers.put(id.ordinal, objects)
        }
        var checkAdd = true
        for (entry in objects) {
            if (entry.observer == observer) {
                checkAdd = false
                break
            }
        }
        if (!checkAdd) return
        objects.add(observerEntry)
    }

    fun removeObserver(observer: Any, id: NotificationId) {
        val observerEntryArrayList = observers.get(id.ordinal)
        if (observerEntryArrayList != null) {
            // The entry is removed inside the loop and the loop exits at once through break, so
            // the iterator never advances over the changed list; only the first match is removed.
            for (entry in observerEntryArrayList) {
                if (entry.observer == observer) {
                    observerEntryArrayList.remove(entry)
                    break
                }
            }
        }
    }

    fun removeObserverFromAll(observer: Any) {
        // Removes at most one entry for the observer from each id's list.
        for (index in 0 until observers.size()) {
            val key = observers.keyAt(index)
            val objects = observers.get(key)
            for (entry in objects) {
                if (entry.observer == observer) {
                    objects?.remove(entry)
                    break
                }
            }
        }
    }

    /** The object itself, as Java callers name it (`Notifications.instance`). */
    @JvmField
    val instance = this
}

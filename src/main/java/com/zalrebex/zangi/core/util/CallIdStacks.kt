/*
 * Keeps a small bounded record of recent call ids, each stored as a map holding the id and its
 * CallStatus, ordered from oldest to newest. Adds and status updates all go through
 * addCallIdInternal, which appends an entry and, once the counter passes maxCallIds, drops the
 * oldest entry before appending. updateCallIdStatus removes the id's entry and adds it again at
 * the end, so an updated id becomes the newest. The public methods share one lock, and
 * addCallIdWithoutSync is the entry point for code already inside it.
 */
package com.zalrebex.zangi.core.util

object CallIdStacks {
    enum class CallStatus {
        IN_CALL,
        CALL_FINISHED
    }

    private var callIdKey = "callId"
    private var statusKey = "status"
    /**
     * Mirrors the number of entries in callIdStack: every append increments it and every removal
     * decrements it.
     */
    private var callIdCount = 0
    private val TAG = CallIdStacks::class.java.canonicalName
    private var maxCallIds = 5
    private val callIdStack = ArrayList<HashMap<String, Any>>()
    private var lock = Any()


    fun addCallId(callId: String?, status: CallStatus) {
        AppLogger.logInfo(TAG, "CallId Stacks -> addCallId Waiting for synchronized")
        synchronized(lock) {
            addCallIdInternal(callId, status)
        }
    }

    /**
     * Runs without taking lock; the overflow branch and updateCallIdStatus call it while already
     * inside synchronized(lock).
     */
    fun addCallIdWithoutSync(callId: String?, status: CallStatus) {
        AppLogger.logInfo(TAG, "CallIdStacks -> addCallIdWOSync")
        addCallIdInternal(callId, status)
    }

    private fun addCallIdInternal(callId: String?, status: CallStatus) {
        if (callId == null) {
            AppLogger.logInfo(TAG, "CallIdStacks -> addCallId callId is null")
            return
        }
        AppLogger.logInfo(TAG, "CallIdStacks -> addCallId callId $callId status $status")
        // The check admits an add while the counter is 0 through 5, so with maxCallIds 5 the list
        // grows to six entries; after that each add drops one entry and appends one, keeping it at
        // six.
        if (callIdCount <= maxCallIds) {
            val hash = HashMap<String, Any>()
            hash[statusKey] = status
            hash[callIdKey] = callId
            callIdStack.add(hash)
            callIdCount++
        } else {
            // On overflow the oldest entry, at the start of the list, is dropped, and the add is
            // retried through the path that does not lock again.
            callIdCount--
            if (callIdStack.size > 0) {
                callIdStack.removeAt(0)
            }
            // The counter has just been lowered to maxCallIds, so the retry takes the append
            // branch and the recursion ends after one level.
            addCallIdWithoutSync(callId, status)
        }
    }

    fun updateCallIdStatus(callId: String?, status: CallStatus) {
        if (callId == null) {
            AppLogger.logInfo(TAG, "CallIdStacks -> updateCallIdStatus callId is null")
            return
        }
        AppLogger.logInfo(TAG, "CallIdStacks -> updateCallIdStatus Waiting for synchronized")
        synchronized(lock) {
            AppLogger.logInfo(TAG, "CallIdStacks -> updateCallIdStatus callId $callId status $status")
            // Only the first entry with a matching id is removed; if none matches, the id is
            // simply added as a new entry, so this also serves as an insert.
            for (itemMap in callIdStack) {
                if (itemMap[callIdKey] == callId) {
                    callIdCount--
                    callIdStack.remove(itemMap)
                    break
                }
            }
            addCallIdWithoutSync(callId, status)
        }
    }

    /**
     * Looks only at the first entry for the id: true if its status equals the given one, false if
     * the status differs, the id is absent or the id is null.
     */
    fun checkStatus(callId: String?, status: CallStatus): Boolean {
        if (callId == null) {
            AppLogger.logInfo(TAG, "CallIdStacks -> checkStatus callId is null")
            return false
        }
        AppLogger.logInfo(TAG, "CallIdStacks -> checkStatus Waiting for synchronized")
        synchronized(lock) {
            AppLogger.logInfo(TAG, "CallIdStacks -> checkStatus callId $callId status $status")
            for (itemMap in callIdStack) {
                if (itemMap[callIdKey] == callId) {
                    if (itemMap[statusKey] == status) {
                        AppLogger.logInfo(TAG, "CallIdStacks -> checkStatus CallId's status $status already exist  $callId")
                        return true
                    } else {
                        AppLogger.logInfo(TAG, "CallIdStacks -> checkStatus CallId's status $status not exist  $callId")
                        return false
                    }
                }
            }
        }
        return false
    }

    fun checkCallId(callId: String?): Boolean {
        if (callId == null) {
            AppLogger.logInfo(TAG, "CallIdStacks -> checkStatus callId is null")
            return false
        }
        AppLogger.logInfo(TAG, "CallIdStacks -> checkCallId Waiting for synchronized")
        synchronized(lock) {
            AppLogger.logInfo(TAG, "CallIdStacks -> checkCallId callId $callId")
            // The stored Any is compared with the String through equals, so ids match by content,
            // not by reference.
            for (itemMap in callIdStack) {
                if (itemMap[callIdKey] == callId) {
                    AppLogger.logInfo(TAG, "CallIdStacks -> checkCallId CallId already exist $callId")
                    return true
                }
            }
        }
        AppLogger.logInfo(TAG, "CallIdStacks -> checkCallId CallId not exist $callId")
        return false
    }

    /** The object itself, as Java callers name it (`CallIdStacks.instance`). */
    @JvmField
    val instance = this
}

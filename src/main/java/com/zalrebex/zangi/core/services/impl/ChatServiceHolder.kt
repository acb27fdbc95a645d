package com.zalrebex.zangi.core.services.impl

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the objects the chat service shares with its helpers (the service itself, the stores it
 * uses and its context), each once.
 */
object ChatServiceHolder {
    /**
     * A copy-on-write list, so threads can register without a lock.
     */
    private val registered = CopyOnWriteArrayList<Any>()

    fun register(item: Any?) {
        if (item != null) {
            // addIfAbsent keeps each object once, compared by equals.
            registered.addIfAbsent(item)
        }
    }
}

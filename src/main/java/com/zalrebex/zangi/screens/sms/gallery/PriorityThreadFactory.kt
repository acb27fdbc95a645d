/*
 * Creates each thumbnail-pool thread with priority MIN_PRIORITY + 4, that is 1 + 4 = 5.
 */
package com.zalrebex.zangi.screens.sms.gallery

import java.util.concurrent.ThreadFactory

internal object PriorityThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        val thread = Thread(runnable)
        thread.priority = Thread.MIN_PRIORITY + 4
        return thread
    }
}

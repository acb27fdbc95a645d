/*
 * Holds Timestamped items and hands each one to the delegate FinishListener once timeoutSeconds
 * have passed since it was last added. A Timer, started by addItem, wakes every second and removes
 * expired items under the object's lock. It then reports them outside the lock, on the timer
 * thread. The timer stops itself when the queue empties, and the next addItem creates a new one.
 */
package com.zalrebex.zangi.core.util

import java.util.Timer
import java.util.TimerTask

class TimeoutQueue(private val delegate: FinishListener) : FinishListener {
    val items = ArrayList<Timestamped>()
    private val tag = TimeoutQueue::class.java.canonicalName
    private var timer: Timer? = null
    private var timeoutSeconds: Long = 5

    val size: Int
        get() = items.size

    @Synchronized
    fun addItem(obj: Timestamped) {
        startTimer()
        var isNew = true
        for (item in items) {
            // Items are matched with equals, so adding an equal item again refreshes its timestamp
            // instead of adding a duplicate.
            if (item == obj) {
                item.createTime = System.currentTimeMillis() / 1000
                isNew = false
            }
        }

        if (isNew) {
            obj.createTime = System.currentTimeMillis() / 1000
            items.add(obj)
        }
    }

    fun setTimeout(seconds: Long) {
        timeoutSeconds = seconds
    }

    @Synchronized
    fun clear() {
        stopTimer()
        items.clear()
    }

    private fun startTimer() {
        if (timer != null) {
            return
        }
        AppLogger.logInfo(tag, "init timer")

        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                expireItems()
            }
        }, 1000, 1000)
    }

    private fun stopTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    private fun expireItems() {
        val currentTime = System.currentTimeMillis() / 1000
        val expiredItems = ArrayList<Timestamped>()

        synchronized(this) {
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                // Times are whole seconds: with a timeout of 5, an item stamped at 100 expires on
                // the first tick where the clock reads 105 or later.
                if (item.createTime + timeoutSeconds <= currentTime) {
                    expiredItems.add(item)
                    iterator.remove()
                }
            }

            if (items.size == 0) {
                stopTimer()
            }
        }

        for (item in expiredItems) {
            onFinish(item)
        }
    }

    override fun onFinish(obj: Timestamped) {
        delegate.onFinish(obj)
    }
}

/*
 * Callback that TimeoutQueue invokes with each item whose timeout has passed.
 */
package com.zalrebex.zangi.core.util

interface FinishListener {
    fun onFinish(obj: Timestamped)
}

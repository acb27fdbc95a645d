/*
 * Shares a main-thread Handler and a single-thread executor at top level, and copies a source
 * array's leading bytes over a ByteArray.
 */
package com.zalrebex.zangi.screens.widget.AudioWaveView

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val mainHandler = Handler(Looper.getMainLooper())
val executor: ExecutorService = Executors.newSingleThreadExecutor()

fun ByteArray.fillFrom(array: ByteArray): ByteArray {
    // An empty receiver yields a new empty array; otherwise [1,2,3] filled from [9] becomes
    // [9,2,3].
    if (this.isEmpty())
        return ByteArray(0)

    // overwrites this array in place with the overlapping part of array
    this.forEachIndexed { index, value ->
        this[index] = if (index in 0..array.lastIndex)
            array[index]
        else
            value }
    return this
}

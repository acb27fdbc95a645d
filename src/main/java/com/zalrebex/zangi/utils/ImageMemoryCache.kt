/*
 * Keeps decoded bitmaps in a process-wide LRU cache keyed by string, with each entry weighed in
 * kilobytes. putBitmap inserts only when the key is missing, so a cached bitmap stays until evict
 * removes it or the LRU pushes it out.
 */
package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import androidx.collection.LruCache

object ImageMemoryCache {

    private val bitmapCache: LruCache<String, Bitmap>

    private val maxCacheKb: Int
    private val cacheSize: Int

    init {
        maxCacheKb = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        // One sixth of the maximum heap in KB; for example, a 262144 KB heap gives a limit of
        // 43690 KB.
        cacheSize = maxCacheKb / 6

        // Entries are measured in kilobytes
        bitmapCache = object : LruCache<String, Bitmap>(cacheSize) {
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                val bitmapKb = bitmap.byteCount / 1024
                return bitmapKb
            }
        }
    }

    fun evict(key: String) {
        bitmapCache.remove(key)
    }

    fun putBitmap(key: String, bitmap: Bitmap) {
        if (getBitmap(key) == null) {
            bitmapCache.put(key, bitmap)
        }
    }

    fun getBitmap(key: String): Bitmap? {
        return bitmapCache.get(key)
    }
}

package com.zalrebex.zangi.screens.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.fragment.app.FragmentManager;

/**
 * The image loaders' memory cache of bitmaps by key, limited to a share of the app's memory.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> memoryCache;

    private ImageCache(float percentToUse) {
        // Sized in KB. For example, 256 MB of maximum memory (262144 KB) at 0.05 gives about 13107
        // KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * percentToUse);
        // LruCache needs a positive size, so a tiny share still gives at least 1.
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, maxKb)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A bitmap under 1 KB still counts as 1, so every entry weighs something.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * percentToUse is the share of the app's maximum memory the cache may hold, 0.05 for 5%.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, float percentToUse) {
        // Each call builds a new, empty cache.
        return new ImageCache(percentToUse);
    }

    public Bitmap getBitmap(String key) {
        // LruCache rejects null keys, so a null key is answered here.
        return key == null ? null : memoryCache.get(key);
    }

    public void clear() {
        memoryCache.evictAll();
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public void removeBitmap(String key) {
        if (key != null) {
            memoryCache.remove(key);
        }
    }
}

package com.zalrebex.zangi.callbacks;

import android.graphics.Bitmap;

/**
 * Gets a picture loaded off the main thread (null when it could not be read).
 */
public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
}

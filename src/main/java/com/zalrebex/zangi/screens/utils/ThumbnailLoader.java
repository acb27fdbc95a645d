package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.AppNotificationManager;

public class ThumbnailLoader extends BaseImageLoader {
    public ThumbnailLoader(Context context) {
        // Caching is on, so thumbnails are stored under data.toString().
        super(context, true, false);
    }

    @Override
    protected Bitmap loadBitmap(Object data) {
        try {
            // Any failure, including a null lookup result, yields null so the view falls back.
            return AppNotificationManager.getInstance2().getStorageService().findById(data.toString()).getThumbnail(context);
        } catch (Exception ignore) {
        }
        return null;
    }
}

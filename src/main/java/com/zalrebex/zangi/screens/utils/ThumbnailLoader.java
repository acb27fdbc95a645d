package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.Engine;

public class ThumbnailLoader extends BaseImageLoader {
    public ThumbnailLoader(Context context) {
        // Caching is on, so thumbnails are stored under data.toString().
        super(context, true, false);
    }

    @Override
    protected Bitmap decodeBitmap(Object data) {
        try {
            // Any failure, including a null lookup result, yields null so the view falls back.
            return Engine.getInstance().getStorageService().getMessageById(data.toString()).getThumbnail(ctx);
        } catch (Exception ignore) {
        }
        return null;
    }
}

package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.screens.sms.gallery.model.ThumbnailRequest;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;

/**
 * Loads gallery thumbnails from picture files (ThumbnailRequest), downsampled to the request's
 * size, or to the loader's size when the request gives none.
 */
public class ImageLoader extends BaseImageLoader {
    private final int size;

    public ImageLoader(Context context, int size) {
        super(context, true, false);
        this.size = size;
    }

    @Override
    protected Bitmap loadBitmap(Object data) {
        ThumbnailRequest request = (ThumbnailRequest) data;
        int width = Math.max(request.width, request.height);
        return MediaFileUtils.decodeSampledBitmap(request.path, width > 0 ? width : size);
    }
}

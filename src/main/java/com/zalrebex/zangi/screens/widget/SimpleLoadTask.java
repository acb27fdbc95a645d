/*
 * run makes a single pass: it checks cancellation and the context, picks the source in the order
 * stickerInfo, type, key, decodes it scaled down to the request, crops when asked, caches the
 * result and posts it to the main thread. cancel only sets a flag, which is read again before the
 * post and on the main thread, so a late cancel still keeps the view from being set, though it
 * does not undo a cache write.
 */
package com.zalrebex.zangi.screens.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.screens.SimpleImageView;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.screens.utils.FileIconProvider;
import com.zalrebex.zangi.utils.ImageMemoryCache;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads one LoadRequest off the main thread, caches the bitmap under the key the view looks it up
 * by (stickerInfo, type or key), and hands it to the view on the main thread unless cancelled.
 * A missing image hands null, so the view shows its default image.
 */
public class SimpleLoadTask implements Runnable {
    private final LoadRequest request;
    /**
     * Set from whichever thread calls cancel and read on both the worker and the main thread,
     * hence atomic.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public SimpleLoadTask(LoadRequest request) {
        this.request = request;
    }

    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public void run() {
        Context context = request.getContextRef() != null ? request.getContextRef().get() : null;
        // A cancelled task or a context that is gone does nothing, not even handing null to the
        // view.
        if (cancelled.get() || context == null) {
            return;
        }
        Bitmap bitmap = null;
        String cacheKey;
        if (request.getStickerInfo() != null) {
            cacheKey = request.getStickerInfo();
            File file = Engine.getInstance().getServicesW().getStickerFile(request.getStickerInfo(), context);
            if (file != null && file.exists()) {
                bitmap = decode(file.getPath());
            }
        } else if (request.getType() != null) {
            cacheKey = request.getType();
            bitmap = new FileIconProvider(context).getFileIcon(MediaFileUtils.getFileExtensionType(request.getType()), context);
        } else {
            cacheKey = request.getKey();
            if (cacheKey != null && new File(cacheKey).exists()) {
                bitmap = decode(cacheKey);
            }
        }
        // Crops only for CENTER_CROP with both sizes positive; the bitmap is then cut to exactly
        // width x height.
        if (bitmap != null && request.getScaleMode() == ScaleMode.CENTER_CROP && request.getWidth() > 0 && request.getHeight() > 0) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, request.getWidth(), request.getHeight());
        }
        if (bitmap != null && request.isSaveToCache() && cacheKey != null) {
            ImageMemoryCache.INSTANCE.putBitmap(cacheKey, bitmap);
        }
        if (cancelled.get()) {
            return;
        }
        final Bitmap result = bitmap;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SimpleImageView view = request.getViewRef() != null ? request.getViewRef().get() : null;
                // The view is looked up only now, since it may be gone, or the task cancelled,
                // after the post.
                if (!cancelled.get() && view != null) {
                    view.setBitmapToView(result);
                }
            }
        });
    }

    /** Decodes the file at no more than about twice the requested pixels. */
    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (request.getWidth() > 0 && request.getHeight() > 0) {
            // The first pass reads only the image's bounds, which calculateInSampleSize needs, and
            // the second decodes with that factor; without a size the file is decoded whole.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = BaseImageLoader.calculateInSampleSize(options, request.getWidth(), request.getHeight());
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}

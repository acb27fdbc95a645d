package com.zalrebex.zangi.screens.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import androidx.fragment.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.interfaces.ImageLoadCallback;
import com.zalrebex.zangi.managers.startup.StartupTasks;
import com.zalrebex.zangi.screens.widget.ReplyImageView;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

/**
 * Abstract loader that fills an ImageView from the shared static cache or from a background task.
 * Subclasses only supply loadBitmap, which runs off the main thread.
 */
public abstract class BaseImageLoader {
    private static final String TAG = "k";

    private boolean fadeEnabled = true;
    private boolean paused = false;
    private final Object pauseLock = new Object();
    private boolean cacheEnabled = true;
    protected Bitmap loadingBitmap;
    protected Resources resources;
    protected final Context ctx;

    protected int defaultResId;

    /**
     * Shared by every loader instance. It stays null until initCache runs. While it is null every
     * lookup misses and nothing is stored.
     */
    protected static ImageCache cache;

    protected BaseImageLoader(Context context, boolean cacheEnabled) {
        this(context, cacheEnabled, true);
    }

    protected BaseImageLoader(Context context, int defaultResId) {
        this.resources = context.getResources();
        this.defaultResId = defaultResId;
        this.ctx = context;
    }

    protected BaseImageLoader(Context applicationContext, boolean cacheEnabled, boolean doLoadDefaultResource) {
        this.resources = applicationContext.getResources();
        this.ctx = applicationContext;
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Null data shows the placeholder bitmap, or defaultResId when no placeholder is set. Any view
     * that is not an ImageView is cast to ReplyImageView, so other view types throw. A
     * ReplyImageView only ever gets cached bitmaps; on a miss it is cleared and no load starts.
     */
    public void loadImageWithCallback(Object data, View view, int defaultResId, ImageLoadCallback cb) {
        Bitmap bmp = null;
        if (data == null) {
            if (loadingBitmap != null) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(loadingBitmap);
                } else {
                    ((ReplyImageView) view).setBitmapToView(loadingBitmap);
                }
            } else {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageResource(defaultResId);
                } else {
                    ((ReplyImageView) view).setBitmapToView(loadingBitmap);
                }
            }
            return;
        }
        if (cache != null) {
            // The key is String.valueOf(data), so data objects with the same string form share one
            // cache entry.
            bmp = cache.getBitmap(String.valueOf(data));
        }
        if (bmp != null) {
            AppLogger.logInfo(TAG, "get Image From Cache!!!!");
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(bmp);
            } else {
                ((ReplyImageView) view).setBitmapToView(bmp);
            }
        } else if (shouldStartLoad(data, view, defaultResId)) {
            AppLogger.logInfo(TAG, "load Image From Scratch!!!!");
            if (view instanceof ImageView) {
                final ImageView imageView = (ImageView) view;
                final BitmapLoadTask task = new BitmapLoadTask(imageView, defaultResId, cb);
                // The drawable shows the placeholder and holds a weak link to the task.
                // shouldStartLoad and getAttachedImageView find the task through it.
                final LoadingDrawable loadingDrawable = new LoadingDrawable(resources, loadingBitmap, task);
                // This must be set before execute. The task checks that the view's drawable still
                // points to it and skips decoding otherwise.
                imageView.setImageDrawable(loadingDrawable);
                task.executeOnExecutor(MainApplication.Companion.getExecutor(), data);
            } else {
                ((ReplyImageView) view).setBitmapToView(null);
            }
        }
    }

    public void loadImage(Object data, View view, int defaultResId) {
        loadImageWithCallback(data, view, defaultResId, null);
    }

    public void loadImageWithProgress(ProgressBar progressBar, Object data, ImageView imageView, int defaultResId) {
        Bitmap bmp = null;
        if (data == null) {
            if (loadingBitmap != null) {
                imageView.setImageBitmap(loadingBitmap);
            } else {
                imageView.setImageResource(defaultResId);
            }
            return;
        }

        if (cache != null) {
            bmp = cache.getBitmap(String.valueOf(data));
        }
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        } else if (shouldStartLoad(data, imageView, defaultResId)) {
            final BitmapLoadTask task = new BitmapLoadTask(imageView, defaultResId);
            final LoadingDrawable loadingDrawable = new LoadingDrawable(resources, loadingBitmap, task);
            imageView.setImageDrawable(loadingDrawable);
            task.executeOnExecutor(MainApplication.Companion.getExecutor(), data);
        }
    }

    /**
     * Called on an executor thread. Returning null sends the task to the callback or placeholder
     * path.
     */
    protected abstract Bitmap decodeBitmap(Object arg);

    public void setPlaceholder(int placeholderResId) {
        BitmapFactory.Options optionsLoad = new BitmapFactory.Options();
        optionsLoad.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        loadingBitmap = StartupTasks.decodeResource(ctx, placeholderResId);
    }


    /**
     * Only the first call creates the cache. Later calls keep the first percentToUse.
     */
    public static void initCache(FragmentManager fragmentManager, float percentToUse) {
        if (cache == null) {
            cache = ImageCache.getInstance(fragmentManager, percentToUse);
        }
    }

    public void setFadeEnabled(boolean enabled) {
        this.fadeEnabled = enabled;
    }

    // Cancels a running task for the view unless it is already loading the same data.
    public static boolean shouldStartLoad(Object data, View view, int defaultResId) {
        final BitmapLoadTask bitmapWorkerTask = getBitmapWorkerTask(view);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // A task whose data is still null has not reached decodeInBackground yet. It counts as
            // different data and is cancelled.
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same data is already loading, so the caller starts nothing new.
                return false;
            }
        }
        return true;
    }

    private static BitmapLoadTask getBitmapWorkerTask(View view) {
        if (view != null) {
            if (view instanceof ImageView) {
                final Drawable drawable = ((ImageView) view).getDrawable();
                if (drawable instanceof LoadingDrawable) {
                    final LoadingDrawable loadingDrawable = (LoadingDrawable) drawable;
                    return loadingDrawable.getBitmapWorkerTask();
                }
            }
        }
        return null;
    }

    /**
     * The weak reference keeps the drawable from holding a finished task alive.
     */
    static class LoadingDrawable extends BitmapDrawable {
        private final WeakReference<BitmapLoadTask> taskReference;

        public LoadingDrawable(Resources res, Bitmap bitmap, BitmapLoadTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<BitmapLoadTask>(task);
        }

        public BitmapLoadTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    /**
     * data is assigned only once decodeInBackground starts.
     */
    class BitmapLoadTask extends AsyncTask {
        private Object data;
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<Integer> placeholderIdReference;
        private final WeakReference<ImageLoadCallback> callbackReference;

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeInBackground(params);
        }

        public BitmapLoadTask(ImageView imageView, int placeholderId) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            placeholderIdReference = new WeakReference<Integer>(placeholderId);
            callbackReference = null;
        }

        public BitmapLoadTask(ImageView imageView, int placeholderId, ImageLoadCallback cb) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            placeholderIdReference = new WeakReference<Integer>(placeholderId);
            callbackReference = new WeakReference<ImageLoadCallback>(cb);
        }

        protected Bitmap decodeInBackground(Object... params) {
            data = params[0];
            final String dataString = String.valueOf(data);

            // Wait while loading is paused
            synchronized (pauseLock) {
                // The loop rechecks the condition because notifyAll can wake the thread before
                // paused is cleared. cancel(true) interrupts the wait; the exception is swallowed
                // and the loop ends because isCancelled is then true.
                while (paused && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            Bitmap bitmap = null;
            // Decoding is skipped when the view was collected or rebound to a newer task.
            if (!isCancelled() && getAttachedImageView() != null) {
                bitmap = decodeBitmap(params[0]);
            }
            // A bitmap decoded just before cancellation is still cached for later requests. With
            // cacheEnabled false the cache is still read but never written.
            if ((bitmap != null) && (cache != null) && cacheEnabled) {
                AppLogger.logInfo(TAG, "Bitmap added to cache" + " with key = " + dataString);
                cache.putBitmap(dataString, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Object result) {
            displayBitmap((Bitmap) result);
        }

        @TargetApi(11)
        @Override
        protected void onCancelled(Object value) {
            // onCancelled(Object) needs API 11. It also wakes any tasks blocked on the pause lock.
            notifyWaiters((Bitmap) value);
        }

        protected void displayBitmap(Bitmap bitmap) {
            // A cancelled task never draws its result, even if decoding finished.
            if (isCancelled()) {
                bitmap = null;
            }

            final ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                setBitmapWithFade(imageView, bitmap);
            } else {
                // A callback, when present and still bound, replaces the placeholder fallback.
                final ImageLoadCallback cb = getCallback();
                if (cb != null) {
                    cb.onImageNotLoaded(data);
                } else {
                    final int placeholderId = getPlaceholderId();
                    // An id of 0 means either no placeholder or that the view now belongs to
                    // another task.
                    if (imageView != null && placeholderId != 0 && placeholderIdReference.get() != null) {
                        setImageResource2(imageView, placeholderId);
                    }
                }
            }
        }

        @TargetApi(11)
        protected void notifyWaiters(Bitmap bitmap) {
            super.onCancelled(bitmap);
            synchronized (pauseLock) {
                // This wakes every waiting task, not just this one. Each one rechecks paused and
                // its own cancel state.
                pauseLock.notifyAll();
            }
        }

        // Returns the view only while it is still bound to this task
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapLoadTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // This is an identity check: only the newest task started for the view may touch it.
            if (this == bitmapWorkerTask) {
                return imageView;
            }
            return null;
        }

        private int getPlaceholderId() {
            if (placeholderIdReference.get() != null) {
                final int placeholderId = placeholderIdReference.get();
                final BitmapLoadTask bitmapWorkerTask = getBitmapWorkerTask(imageViewReference.get());

                if (this == bitmapWorkerTask) {
                    return placeholderId;
                }
            }
            return 0;
        }

        private ImageLoadCallback getCallback() {
            if (callbackReference != null && callbackReference.get() != null) {
                final ImageLoadCallback cb = callbackReference.get();
                final BitmapLoadTask bitmapWorkerTask = getBitmapWorkerTask(imageViewReference.get());

                if (this == bitmapWorkerTask) {
                    return cb;
                }
            }
            return null;
        }
    }

    protected void setImageResource2(ImageView imageView, int resId) {
        imageView.setImageResource(resId);
    }

    private void setBitmapWithFade(ImageView imageView, Bitmap data) {
        if (fadeEnabled) {
            Drawable fadeInDrawable;
            Drawable currentDrawable = imageView.getDrawable();
            fadeInDrawable = new BitmapDrawable(resources, data);
            // Cross-fades over 100 ms from whatever is showing, normally the LoadingDrawable
            // placeholder.
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{currentDrawable, fadeInDrawable});
            td.setCrossFadeEnabled(true);
            imageView.setImageDrawable(td);
            td.startTransition(100);
        } else {
            imageView.setImageBitmap(data);
        }
    }

    /**
     * Pausing only holds tasks that have not yet passed the wait loop. Resuming wakes all of them.
     */
    public void setPaused(boolean pause) {
        synchronized (pauseLock) {
            paused = pause;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    public static Bitmap decodeSampledBitmap(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * reqWidth and reqHeight must be positive. Example: a 4000x3000 image for 1000x1000 gives
     * ratios 4 and 3, so the sample is 3. 12,000,000 / 9 ≈ 1,333,333 is within the cap of
     * 2,000,000, so it stays 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Despite the name, this is the rounded size ratio, not half of anything.
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;

            final float totalPixels = width * height;

            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Increase the sample size until the decoded image is at most twice the requested pixel count
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }


    public static ImageCache getCache() {
        return cache;
    }

    protected static StickerService getStickerManager() {
        return Engine.getInstance().getServicesW();
    }
}

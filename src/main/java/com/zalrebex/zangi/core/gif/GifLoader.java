/*
 * Fetches a remote image's encoded bytes through the Fresco image pipeline, saves them to a local
 * file, and reports that file through ImageCallback; for previews it also reports the pixel size.
 * Both entry points first look for a file already saved for the id and, if one is found, answer at
 * once on the calling thread. Otherwise they subscribe to a pipeline data source, and the callback
 * fires later on the shared background executor. Inside the subscriber the pooled buffer is read
 * as a stream and copied to disk in 1 KB chunks. The pipeline reference is released in a finally
 * block, so the pooled memory is returned even when copying fails.
 */
package com.zalrebex.zangi.core.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.facebook.common.internal.Closeables;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imageformat.ImageFormatChecker;
import com.facebook.imagepipeline.core.DefaultExecutorSupplier;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class GifLoader {
    /**
     * Pipeline results arrive on this executor, so code in ImageCallback that touches views must
     * post back to the main thread itself.
     */
    private static final Executor sBackgroundExecutor = new DefaultExecutorSupplier(4).forBackgroundTasks();

    /**
     * onSuccess gets the saved file plus width and height in pixels. Both are 0 when the size was
     * not measured, as in every downloadGif result or when a bitmap fails to decode. onError gets
     * a short message.
     */
    public interface ImageCallback {
        void onSuccess(File file, int iconWidth, int iconHeight);
        void onError(String error);
    }

    /**
     * Resolves to the file at Giphy.Companion.gifPath(gifId). An existing file is returned
     * immediately; otherwise the bytes of imageUrl are fetched and written there. Width and height
     * are always reported as 0.
     */
    public static void downloadGif(final String gifId, String imageUrl, final ImageCallback callback) {
        final ImageRequest imageRequest = ImageRequest.fromUri(imageUrl);

        boolean isGifExist = Giphy.Companion.isGifExist(gifId);
        // On a cache hit the callback runs synchronously before this method returns, so callers
        // cannot assume the answer is always asynchronous.
        if(isGifExist) {
            File file = new File(Giphy.Companion.gifPath(gifId));
            callback.onSuccess(file, 0, 0);
            return;
        }

        // fetchEncodedImage yields the image bytes as downloaded rather than a decoded bitmap, so
        // the file on disk keeps the original GIF stream with all its frames.
        DataSource<CloseableReference<PooledByteBuffer>> dataSource = Fresco.getImagePipeline().fetchEncodedImage(imageRequest, null);

        // One shared executor supplier with 4 threads serves all calls, and the subscriber runs
        // on its background pool.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // Intermediate results of a progressive fetch also arrive here. Only the finished
                // one is written, so a partial image is never reported as done.
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<PooledByteBuffer> reference = dataSource.getResult();
                // A finished source with no result reports a download error instead of writing an
                // empty file.
                if (reference != null) {
                    try {
                        PooledByteBuffer result = reference.get();
                        InputStream is = new PooledByteBufferInputStream(result);
                        try {
                            OutputStream os = null;
                            try {
                                try {
                                    // Opening the output truncates any earlier file left at the
                                    // same path.
                                    os = new FileOutputStream(Giphy.Companion.gifPath(gifId));
                                    byte[] buffer = new byte[1024];
                                    int readBytes;
                                    // read returns -1 at end of stream, and each chunk is written
                                    // exactly as read. For example, a 2500-byte GIF takes reads of
                                    // 1024, 1024 and 452 bytes.
                                    while((readBytes = is.read(buffer)) > 0) {
                                        os.write(buffer, 0, readBytes);
                                    }
                                    // This call sits inside the try. Any failure while opening or
                                    // copying skips it and reports the copy error instead.
                                    callback.onSuccess(new File(Giphy.Companion.gifPath(gifId)), 0, 0);
                                } finally {
                                    is.close();
                                    if(os != null) {
                                        os.close();
                                    }
                                }
                            } catch (Exception ex) {
                                callback.onError("Can not copy file");
                            }
                        } finally {
                            // closeQuietly ignores errors, so closing the stream again after the
                            // inner finally cannot throw here.
                            Closeables.closeQuietly(is);
                        }
                    } finally {
                        // Returns the pooled buffer to the pipeline. It runs last because the
                        // input stream reads directly from that buffer.
                        CloseableReference.closeSafely(reference);
                    }
                } else {
                    callback.onError("Can not Download file");
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // The fetch itself failed, so no file was started, because writing only begins on
                // a finished result.
                callback.onError("Can not Download file");
            }
        }, sBackgroundExecutor);
    }

    /**
     * Gets a still preview for gifId and measures it by decoding the whole bitmap. If decoding
     * returns null, the size is reported as 0 x 0.
     */
    public static void loadGifThumb(final String gifId, String imageUrl, final ImageCallback callback) {

        boolean isGifExist = Giphy.Companion.isGifThumbExist(gifId);
        if(isGifExist) {
            File file = new File(Giphy.Companion.gifThumbPath(gifId));
            // On this cache-hit path the full image is decoded on the caller's thread just to read
            // its dimensions.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            int width = 0;
            int height = 0;
            if(bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            callback.onSuccess(file, width, height);
            return;
        }

        final ImageRequest imageRequest = ImageRequest.fromUri(imageUrl);
        DataSource<CloseableReference<PooledByteBuffer>> dataSource = Fresco.getImagePipeline().fetchEncodedImage(imageRequest, null);
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<PooledByteBuffer> reference = dataSource.getResult();
                if (reference != null) {
                    try {
                        PooledByteBuffer result = reference.get();
                        InputStream is = new PooledByteBufferInputStream(result);
                        try {
                            try {
                                ImageFormatChecker.getImageFormat(is);
                                File folder = new File(ChatDataService.animationsDir);
                                // The download target is tempDir + gifId + ".jpg", so gifId "abc"
                                // gives <tempDir>abc.jpg. tempDir is joined directly, so it must
                                // already end with a separator.
                                String fileName = ChatDataService.tempDir + gifId + ".jpg";
                                File file = new File(fileName);
                                // An existing file at that path is reused and only measured, so a
                                // second fetch for the same id does not rewrite it.
                                if(!file.exists()) {
                                    OutputStream os = null;
                                    try {
                                        os = new FileOutputStream(fileName);
                                        byte[] buffer = new byte[1024];
                                        int readBytes;
                                        while((readBytes = is.read(buffer)) > 0) {
                                            os.write(buffer, 0, readBytes);
                                        }
                                        // The size is measured from the file just written. A file
                                        // BitmapFactory cannot decode is still reported as
                                        // success, with size 0 x 0.
                                        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                                        int width = 0;
                                        int height = 0;
                                        if(bitmap != null) {
                                            width = bitmap.getWidth();
                                            height = bitmap.getHeight();
                                        }
                                        callback.onSuccess(new File(fileName), width, height);
                                    } finally {
                                        is.close();
                                        if(os != null) {
                                            os.close();
                                        }
                                    }
                                } else {
                                    Bitmap bitmap = BitmapFactory.decodeFile(fileName);
                                    int width = 0;
                                    int height = 0;
                                    if(bitmap != null) {
                                        width = bitmap.getWidth();
                                        height = bitmap.getHeight();
                                    }
                                    // ChatDataService.animationsDir is created here only on the
                                    // branch where the temp file already existed.
                                    if(!folder.exists()) {
                                        folder.mkdirs();
                                    }
                                    callback.onSuccess(new File(fileName), width, height);
                                }
                            } catch (Exception ex) {
                                // Any exception from writing or decoding ends here, and the outer
                                // finally still closes the pipeline reference.
                                callback.onError("Can not copy file");
                            }
                        } finally {
                            Closeables.closeQuietly(is);
                        }
                    } finally {
                        CloseableReference.closeSafely(reference);
                    }
                } else {
                    // A finished source with no result uses this message, which differs from the
                    // one onFailureImpl sends.
                    callback.onError("something went wrong");
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                callback.onError("Can not Download file");
            }
        }, sBackgroundExecutor);
    }

}

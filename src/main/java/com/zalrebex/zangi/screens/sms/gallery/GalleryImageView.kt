/*
 * An ImageView that fills in media thumbnails without blocking the UI thread. It first looks in
 * ImageMemoryCache under the item's video or image id. On a miss it clears the image and runs a
 * ThumbnailTask on a shared background runner: a TaskQueue below API 16, otherwise a thread pool.
 * The task reads the MediaStore mini thumbnail and, for photos with a nonzero orientation, rotates
 * it from the file's EXIF tag. It then caches the result and posts it to the UI thread unless it
 * was cancelled. Each view cancels its previous task on every load, so a recycled cell ends up
 * showing only its latest item.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.widget.ImageView
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.MediaItem
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.utils.ImageMemoryCache
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.TaskQueue
import org.jetbrains.anko.runOnUiThread
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class GalleryImageView(context: Context) : ImageView(context) {
    /**
     * The last task this view started. It is replaced on each cache miss and cancelled, but not
     * cleared, on each load.
     */
    private var task: ThumbnailTask? = null

    fun loadGalleryImage(galleryItem: MediaItem) {
        val bitmap: Bitmap?
        val thumbnailKey: String
        // Keys are bare id strings, so video and photo ids share one key space in the cache.
        if (galleryItem is VideoEntry){
            thumbnailKey = galleryItem.videoId.toString()
            bitmap = ImageMemoryCache.getBitmap(thumbnailKey)
        } else{
            // Any item that is not a VideoEntry is cast to PhotoEntry, and other types throw
            // ClassCastException here.
            thumbnailKey = (galleryItem as PhotoEntry).imageId.toString()
            bitmap = ImageMemoryCache.getBitmap(thumbnailKey)
        }


        // The previous task is cancelled, so an earlier load for this recycled view cannot set its
        // bitmap later.
        task?.cancel()
        if (bitmap != null) {
            setBitmapToView(bitmap)
        } else {
            // Clears the previous item's picture so a recycled cell is blank while loading.
            setBitmapToView(null)
            task = ThumbnailTask(context, this, galleryItem)
            // This must test the same SDK bound as the companion init, because only that branch's
            // lateinit runner is initialized.
            if (Build.VERSION.SDK_INT < 16) {
                queue.addTask(task!!)
            } else {
                executorService.execute(task!!)
            }
        }
    }

    private fun setBitmapToView(bitmap: Bitmap?) {
        setImageBitmap(bitmap)
    }

    companion object {
        private lateinit var queue: TaskQueue
        private lateinit var executorService: ThreadPoolExecutor

        init {
            if (Build.VERSION.SDK_INT < 16) {
                queue = TaskQueue("ContactImageView")
            } else {
                // There are 10 core threads and a maximum of max(10, 2 × cores − 1). The
                // LinkedBlockingQueue is unbounded, so once the core threads are busy, new tasks
                // wait in the queue.
                executorService = ThreadPoolExecutor(
                    10,
                    Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1),
                    500,
                    TimeUnit.MILLISECONDS,
                    LinkedBlockingQueue(),
                    PriorityThreadFactory
                )
            }
        }

        /**
         * The context must be an Activity, or the cast throws ClassCastException. The result is
         * the screen width divided by the column count, using integer division.
         */
        fun getThumbnailSize(context: Context): Int {
            var metrics = DisplayMetrics()
            val windowsManager = (context as Activity).windowManager
            windowsManager.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels / getColumnCount(context)
        }

        private fun getColumnCount(context: Context): Int {
            var metrics = DisplayMetrics()
            val windowsManager = (context as Activity).windowManager
            windowsManager.defaultDisplay.getMetrics(metrics)
            // One column per whole 120 dp of screen width, rounded down.
            return metrics.widthPixels / MediaUtils.dpToPx(120)
        }

        private class ThumbnailTask(private val context: Context, val imageView: GalleryImageView, private val galleryItem: MediaItem) : Runnable {
            /**
             * Atomic because cancel runs on the UI thread while run reads the flag on a worker
             * thread.
             */
            private val cancelled = AtomicBoolean(false)
            private var thread: Thread? = null
            override fun run() {
                // Below API 16 the worker thread is recorded so cancel can interrupt it.
                // Thread.interrupted() clears any interrupt left on the reused queue thread by an
                // earlier cancelled task.
                if (Build.VERSION.SDK_INT < 16) {
                    thread = Thread.currentThread()
                    Thread.interrupted()
                }
                // Skips all work if the task was cancelled while it waited in the queue.
                if (cancelled.get()) {
                    return
                }

                // These options reach only the photo thumbnail call; the video call passes null.
                val options = BitmapFactory.Options()
                options.outWidth = getThumbnailSize(context)
                options.outHeight = options.outWidth
                options.inSampleSize = 1
                options.inPreferredConfig = Bitmap.Config.RGB_565
                if (Build.VERSION.SDK_INT < 21) {
                    options.inPurgeable = true
                    options.inInputShareable = true
                }
                options.inDither = false
                val contentResolver = context.contentResolver

                var bitmap: Bitmap? = null

                if (galleryItem is VideoEntry){
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, galleryItem.videoId.toLong(), MediaStore.Images.Thumbnails.MINI_KIND, null)
                    bitmap?.let {
                        ImageMemoryCache.putBitmap(galleryItem.videoId.toString(), it)
                    }
                } else{
                    bitmap =
                            MediaStore.Images.Thumbnails.getThumbnail(contentResolver, (galleryItem as PhotoEntry).imageId.toLong(), MediaStore.Images.Thumbnails.MINI_KIND, options)

                    // Rotation is attempted only when the item has a nonzero orientation. If
                    // reading EXIF throws IOException, it is logged and the unrotated thumbnail is
                    // kept.
                    if (bitmap != null && galleryItem.orientation != 0) {
                        try {
                             bitmap = rotateByExif(context, bitmap, galleryItem.imageId)
                        } catch (e: IOException) {
                            AppLogger.logError("AlbumsThumbnailsLoader", "Ex = $e")
                        }
                    }
                    // The result is cached even if the task is cancelled afterwards, so the next
                    // load of the same item hits the cache.
                    bitmap?.let {
                        ImageMemoryCache.putBitmap(galleryItem.imageId.toString(), it)
                    }
                }
                if (cancelled.get()) {
                    return
                }
                context.runOnUiThread {
                    // Checked again on the UI thread, because cancel may run between posting and
                    // running. loadGalleryImage also runs on the UI thread, so the two are
                    // ordered.
                    if (!cancelled.get()) {
                        imageView.setBitmapToView(bitmap)
                    }
                }
            }

            /**
             * Finds the file path for the image id in MediaStore and reads its EXIF orientation.
             * With no matching row it stays 0, and any value other than 90, 180 or 270 leaves an
             * identity matrix. Either way, createBitmap is still called.
             */
            fun rotateByExif(context: Context, thumb: Bitmap, imageId: Int): Bitmap {
                var bmp = thumb
                val contentResolver = context.contentResolver
                var cursor: Cursor? = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA), "_id=?", arrayOf("" + imageId), null)
                var orientation = 0
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    val path = cursor.getString(0)
                    cursor.close()
                    val exif = ExifInterface(path)
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                } else {
                    cursor?.close()
                }

                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                }

                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
                return bmp
            }

            /**
             * Sets the flag so run skips its work and does not post its result. The thread is
             * interrupted only below API 16, where run recorded it, and any exception from that is
             * swallowed.
             */
            fun cancel() {
                try {
                    cancelled.set(true)
                    if (Build.VERSION.SDK_INT < 16 && thread != null) {
                        thread?.interrupt()
                    }
                } catch (e: Exception) {
                }

            }
        }
    }
}

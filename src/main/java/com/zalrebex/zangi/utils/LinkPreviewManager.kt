/*
 * Turns the first web link in a message into a preview item: metadata comes from
 * LinkPreviewFetcher, and then a thumbnail image is downloaded, downsampled and framed on
 * urlDetectQueue. detectLinks either starts a fetch, serves a finished item through
 * PreviewImageSaver, or records the caller in pendingItems while a load is running. When
 * PreviewFetchCallback or PreviewImageLoader finishes, it queues a saver for any waiter recorded
 * under that URL. That saver writes the waiter's thumbnail, calls its callback and drops the item
 * from detectedItems. Both collections are shared across threads and are touched only under
 * itemLock.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.res.ResourcesCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.utils.linkpreview.LinkPreviewCallback
import com.zalrebex.zangi.utils.linkpreview.LinkPreviewContent
import com.zalrebex.zangi.utils.linkpreview.LinkPreviewFetcher
import com.pcglobalco.bingotelapp.R
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.regex.Pattern

object LinkPreviewManager {

    private val linkFetcher = LinkPreviewFetcher()
    private val urlDetectQueue = TaskQueue("UrlDetectItem")
    /**
     * Sentinel meaning "no image". It is returned by findImageUrl and resolveRelativeUrl and
     * stored in item.label; callers compare it by value.
     */
    private var emptyValue = "NONE"

    /**
     * Holds only items created with isFromReplay set, so only those can be found again by
     * findItemByUrl and reused.
     */
    private val detectedItems = ArrayList<ImageRequest2>()
    /**
     * Keyed by URL with one waiter each, so a second waiter for the same URL replaces the first.
     */
    private val pendingItems = HashMap<String, ImageRequest2>()
    private val itemLock = Any()

    /**
     * Matches runs of 9 to 20 digits, with or without a leading plus; for example, 0123456789
     * becomes a tel: span and is never fetched.
     */
    private val phonePattern: Pattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")

    fun getUrlDetectQueue(): TaskQueue {
        return urlDetectQueue
    }

    fun detectLinks(
        context: Context?,
        text: String,
        thumbFileName: String?,
        isFromReplay: Boolean,
        callback: ((ImageRequest2) -> Unit)? = null
    ) {
        val spannable = SpannableString(text)
        Linkify.addLinks(spannable as Spannable, Linkify.WEB_URLS)
        Linkify.addLinks(spannable, phonePattern, "tel:")

        val urlSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        // Only the first span returned is checked, so a phone number found first stops any fetch
        // for this text.
        val shouldFetch = urlSpans.isNotEmpty() && !urlSpans[0].url.startsWith("tel:")

        if (shouldFetch) {
            val url = urlSpans[0].url
            val existingItem = findItemByUrl(url)

            if (existingItem != null) {
                // The waiter is recorded under the lock so that a loader finishing at the same
                // moment sees it.
                if (existingItem.isInProgress.get()) {
                    if (callback != null) {
                        synchronized(itemLock) {
                            // Remember who is waiting so the result can be delivered once loading ends
                            val pendingItem = ImageRequest2()
                            pendingItem.url = url
                            pendingItem.subtitle = thumbFileName
                            pendingItem.callback = callback
                            pendingItems[url] = pendingItem

                            // label is set to the sentinel when no image was found, so such a
                            // caller gets the item at once and also stays recorded as pending.
                            if (existingItem.label != null && existingItem.label != "") {
                                callback.invoke(existingItem)
                            }
                        }
                    }
                } else {
                    // The finished item is reused without refetching; the saver also removes it
                    // from detectedItems, so the next request for this URL fetches again.
                    val saver = PreviewImageSaver(existingItem, thumbFileName, callback)
                    urlDetectQueue.addTask(saver)
                }
            } else {
                val newItem = ImageRequest2()
                newItem.flag = true
                newItem.isInProgress.set(true)
                newItem.url = url

                if (isFromReplay) {
                    synchronized(itemLock) {
                        detectedItems.add(newItem)
                    }
                }

                newItem.data = urlSpans
                fetchPreviewInfo(context, url, thumbFileName, isFromReplay, newItem, callback)
            }
        } else {
            if (callback != null) {
                val callbackItem = ImageRequest2()
                // flag is true here only when the first span is a tel: link; an empty result means
                // no link at all.
                callbackItem.flag = if (urlSpans.isNotEmpty()) urlSpans[0].url.startsWith("tel:") else false
                callback.invoke(callbackItem)
            }
        }
    }

    private fun fetchPreviewInfo(
        context: Context?,
        url: String?,
        thumbFileName: String?,
        isFromReplay: Boolean,
        item: ImageRequest2,
        callback: ((ImageRequest2) -> Unit)?
    ) {
        // With no context or URL nothing happens: the callback never fires, and the item stays in
        // progress and tracked.
        if (url == null || context == null) return

        val fetchCallback = PreviewFetchCallback(item, context, thumbFileName, isFromReplay, callback)
        linkFetcher.fetchPreview(fetchCallback, url)
    }

    private fun resolveRelativeUrl(content: LinkPreviewContent?, allToRel: String?): String? {
        var temp = allToRel

        if (content != null && allToRel != null) {
            if (allToRel.startsWith("https://") ||
                allToRel.startsWith("http://") ||
                allToRel.startsWith("www.")) {

                temp = when {
                    // replace removes every occurrence of the prefix in the string, not just the
                    // leading one.
                    allToRel.startsWith("https://") -> allToRel.replace("https://", "")
                    allToRel.startsWith("http://") -> allToRel.replace("http://", "")
                    else -> allToRel
                }

                temp = if (temp!!.startsWith("www.")) temp!!.replace("www.", "") else temp!!

                // Keep only the first path segment after the host
                val parts = temp!!.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
                return "${content.baseUrl}/${parts[1]}"
            }
            return temp
        }
        return emptyValue
    }

    /**
     * Returns the first image whose name ends in a listed extension. Entries without such an
     * extension are removed from content.images, one per recursion. The extension check is
     * case-sensitive, so ".PNG" is dropped.
     */
    private fun findImageUrl(content: LinkPreviewContent?): String? {
        if (content == null || content.images == null || content.images.size == 0) {
            return emptyValue
        }

        val imgUrl = content.images[0]
        val isValidImage = imgUrl.endsWith(".png") || imgUrl.endsWith(".jpg") ||
                imgUrl.endsWith(".jpeg") || imgUrl.endsWith(".gif") || imgUrl.endsWith(".bmp")

        if (!isValidImage) {
            content.images.removeAt(0)
            return findImageUrl(content)
        }

        return if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) {
            "${content.baseUrl}$imgUrl"
        } else {
            imgUrl
        }
    }

    /**
     * The whole stream is read into memory so it can be decoded twice: once for bounds only and
     * once for pixels. sampleSize doubles until both sides are within twice the target. For
     * example, 4000x3000 against 540x371 gives limits of 1080x742, and the loop goes 1, 2, 4, then
     * 8, because 3000/4 = 750 > 742.
     */
    private fun decodeSampledBitmap(input: InputStream, maxWidth: Int, maxHeight: Int): Bitmap? {
        val bytes = input.readBytes()
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        var sampleSize = 1
        // With a non-positive bound the image is decoded at full size.
        if (maxWidth > 0 && maxHeight > 0) {
            while (options.outWidth / sampleSize > maxWidth * 2 || options.outHeight / sampleSize > maxHeight * 2) {
                sampleSize *= 2
            }
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private fun runPreviewLoad(
        context: WeakReference<Context>?,
        allToRel: String?,
        mTargetUrl: String?,
        thumbFileName: String?,
        item: ImageRequest2,
        isFromReplay: Boolean,
        callback: ((ImageRequest2) -> Unit)?
    ) {
        val loader = PreviewImageLoader(context, allToRel, mTargetUrl, thumbFileName, item, isFromReplay, callback)
        urlDetectQueue.addTask(loader)
    }

    fun findItemByUrl(url: String?): ImageRequest2? {
        synchronized(itemLock) {
            for (item in detectedItems) {
                if (item.url == url) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Removes at most the first entry whose URL matches; every path returns null.
     */
    fun removeItemByUrl(url: String?): ImageRequest2? {
        synchronized(itemLock) {
            for (i in 0 until detectedItems.size) {
                if (detectedItems[i].url == url) {
                    detectedItems.remove(detectedItems[i])
                    break
                }
            }
        }
        return null
    }

    /**
     * Loads already queued keep running and still call their own callbacks, but waiters recorded
     * before this call are dropped.
     */
    fun clearAll() {
        synchronized(itemLock) {
            detectedItems.clear()
            pendingItems.clear()
        }
    }

    class PreviewFetchCallback(
        private val item: ImageRequest2,
        private val context: Context,
        private val thumbFileName: String?,
        private val isFromReplay: Boolean,
        private val callback: ((ImageRequest2) -> Unit)?
    ) : LinkPreviewCallback {

        override fun onPreviewStart() {
        }

        /**
         * The title is stored before the image check, so items without an image still carry it.
         */
        override fun onPreviewResult(content: LinkPreviewContent?, fromCache: Boolean) {
            item.name = content?.title
            val mAllToRel: String? = findImageUrl(content)

            if (mAllToRel != emptyValue) {
                // The resolved URL is used only if downloading mAllToRel throws.
                val mTargetUrl = resolveRelativeUrl(content, mAllToRel)
                runPreviewLoad(WeakReference(context), mAllToRel, mTargetUrl, thumbFileName, item, isFromReplay, callback)
            } else {
                // The saver for the pending waiter has no bitmap, so it only calls back and
                // removes the item. isInProgress is not cleared on this path.
                item.label = emptyValue
                synchronized(itemLock) {
                    val pending = pendingItems[item.url]
                    if (pending != null) {
                        val saver = PreviewImageSaver(item, pending.subtitle, pending.callback)
                        urlDetectQueue.addTask(saver)
                    }
                }
                callback?.invoke(item)
            }
        }
    }

    /**
     * Runs on urlDetectQueue. It fills item.bitmap, clears isInProgress, serves any pending waiter
     * and then calls its own callback.
     */
    private class PreviewImageLoader(
        private var context: WeakReference<Context>?,
        private val allToRel: String?,
        private var mTargetUrl: String?,
        private var thumbFileName: String?,
        private var item: ImageRequest2,
        private var isFromReplay: Boolean,
        private var callback: ((ImageRequest2) -> Unit)?
    ) : Runnable {

        override fun run() {
            if (allToRel != null) {
                var bbb: Bitmap? = null
                var input: InputStream

                try {
                    // Any "maxresdefault.jpg" in the URL is requested as "default.jpg" instead.
                    val k = URL(allToRel.replace("maxresdefault.jpg", "default.jpg"))
                    var connection: HttpURLConnection? = k.openConnection() as HttpURLConnection

                    // Only 301, 302 and 303 are followed, and only once. Other non-200 codes go on
                    // to inputStream, which throws for 4xx and 5xx and lands in the fallback
                    // catch.
                    var responseCode = connection!!.getResponseCode()
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // Follow a single redirect, carrying over the cookie
                        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                            val newUrl = connection.getHeaderField("Location")
                            val cookies = connection.getHeaderField("Set-Cookie")
                            connection = URL(newUrl).openConnection() as HttpURLConnection
                            connection!!.setRequestProperty("Cookie", cookies)
                            connection!!.addRequestProperty("Accept-Language", "en-US,en;q=0.8")
                            connection!!.addRequestProperty("User-Agent", "Mozilla")
                            connection!!.addRequestProperty("Referer", "google.com")
                        }
                    }

                    input = connection!!.inputStream

                    val contentSize = MediaUtils.getCachedContentSize(context?.get())
                    // Example: a cached content size of 1080x1920 gives 810, and then 810 / 16 *
                    // 11 = 550 for the height, because the integer division happens first.
                    val maxSize = Math.min(contentSize[0], contentSize[1]) * 75 / 100
                    val maxHeight = maxSize / 16 * 11
                    bbb = decodeSampledBitmap(input, maxSize, maxHeight)

                    // A cleared context throws here, which takes the fallback path below.
                    val context = context?.get() ?: throw IllegalStateException()
                    val backgroundColor = ResourcesCompat.getColor(context.getResources(),
                        R.color.link_image_background_color_when_transparent, null)
                    bbb = MediaFileUtils.fitToFrame(bbb, maxSize, maxHeight, backgroundColor)

                    // The thumbnail goes to linkThumbDir as "<thumbFileName>.jpg" at JPEG quality
                    // 85. A failed write is ignored and the preview still completes.
                    if (thumbFileName != null) {
                        try {
                            val mSaveDirectory = File(ChatDataService.linkThumbDir)
                            if (!mSaveDirectory.exists()) mSaveDirectory.mkdirs()
                            val thumbFile = File(mSaveDirectory, "$thumbFileName.jpg")
                            val out = FileOutputStream(thumbFile)
                            bbb!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                            out.flush()
                            out.close()
                        } catch (e: Exception) {
                        }
                    }

                    input.close()
                } catch (e: Exception) {
                    // Retry once with the resolved fallback url
                    if (mTargetUrl != null) {
                        // The retry passes a null fallback, so there is at most one retry, and it
                        // returns without touching the item. With no fallback, execution falls
                        // through and the item completes with whatever bitmap was decoded,
                        // possibly null.
                        runPreviewLoad(context, mTargetUrl,null, thumbFileName, item, isFromReplay, callback)
                        return
                    }
                }

                // The bitmap is published before isInProgress is cleared, so a caller that sees
                // the load finished also finds the image.
                item.bitmap = bbb
                item.isInProgress.set(false)

                synchronized(itemLock) {
                    val pending = pendingItems[item.url]
                    if (pending != null) {
                        val saver = PreviewImageSaver(item, pending.subtitle, pending.callback)
                        urlDetectQueue.addTask(saver)
                    }
                }

                // The original caller's callback runs outside the lock, after any waiter's saver
                // has been queued.
                callback?.invoke(item)
            }
        }
    }

    /**
     * Serves a caller that did not start the load. It writes the shared bitmap under that caller's
     * thumbnail name, calls back, and then untracks the URL.
     */
    class PreviewImageSaver(
        private var item: ImageRequest2,
        private var thumbFileName: String?,
        private var callback: ((ImageRequest2) -> Unit)?
    ) : Runnable {

        override fun run() {
            if (thumbFileName != null && item.bitmap != null) {
                try {
                    val mSaveDirectory = File(ChatDataService.linkThumbDir)
                    if (!mSaveDirectory.exists()) mSaveDirectory.mkdirs()
                    val thumbFile = File(mSaveDirectory, "$thumbFileName.jpg")
                    val out = FileOutputStream(thumbFile)
                    item.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out.flush()
                    out.close()
                } catch (e: Exception) {
                }
            }

            callback?.invoke(item)
            removeItemByUrl(item.url)
        }
    }
}

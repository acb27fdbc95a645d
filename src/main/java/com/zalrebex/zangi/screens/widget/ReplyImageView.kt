/*
 * Loads small images for reply previews: a thumbnail by key, a sticker, an image by type, or a
 * contact avatar. Each loader checks the in-memory bitmap cache first and shows a hit at once. On
 * a miss it cancels the load this view has pending and queues a new request on the shared avatar
 * queue. The request holds the view and context only weakly, so queued work does not keep them
 * alive.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.AvatarImageView.AvatarCache
import com.zalrebex.zangi.screens.SimpleImageView
import com.zalrebex.zangi.utils.ImageMemoryCache
import java.lang.ref.WeakReference

class ReplyImageView(context: Context) : SimpleImageView(context) {

    fun loadImageThumb(key: String?, reqWidth: Int, reqHeight: Int) {
        // A null key is looked up in the cache as an empty string, while the request keeps the
        // original key.
        val bitmap = ImageMemoryCache.getBitmap(key ?: "")
        // Assigning the cache result, even null, clears any earlier image while the new one loads.
        this.bitmap = bitmap
        if (this.bitmap == null) {
            // Cancelling first stops an older request from later overwriting the image asked for
            // now.
            getSimpleTask()?.cancel()
            val r = LoadRequest().apply {
                setSaveToCache(true)
                setKey(key)
                setWidth(reqWidth)
                setHeight(reqHeight)
                // Only this thumbnail path sets grouping and centre-crop scaling.
                setGroup(true)
                setScaleMode(ScaleMode.CENTER_CROP)
                setContextRef(WeakReference(getContext()))
                setViewRef(WeakReference(this@ReplyImageView))
            }
            setSimpleTask(SimpleLoadTask(r))
            AvatarCache.getQueue().addTask(getSimpleTask()!!)
        }
    }

    /**
     * The sticker description itself serves as the cache key.
     */
    fun loadStickerWithId(stickerInfo: String, reqWidth: Int, reqHeight: Int) {
        val bitmap = ImageMemoryCache.getBitmap(stickerInfo)
        this.bitmap = bitmap
        if (this.bitmap == null) {
            getSimpleTask()?.cancel()
            val r = LoadRequest().apply {
                setSaveToCache(true)
                setWidth(reqWidth)
                setHeight(reqHeight)
                setStickerInfo(stickerInfo)
                setContextRef(WeakReference(getContext()))
                setViewRef(WeakReference(this@ReplyImageView))
            }
            setSimpleTask(SimpleLoadTask(r))
            AvatarCache.getQueue().addTask(getSimpleTask()!!)
        }
    }

    /**
     * The type string serves as the cache key.
     */
    fun loadImageWithType(type: String, reqWidth: Int, reqHeight: Int) {
        val bitmap = ImageMemoryCache.getBitmap(type)
        this.bitmap = bitmap
        if (this.bitmap == null) {
            getSimpleTask()?.cancel()
            val r = LoadRequest().apply {
                setSaveToCache(true)
                setWidth(reqWidth)
                setHeight(reqHeight)
                setType(type)
                setContextRef(WeakReference(getContext()))
                setViewRef(WeakReference(this@ReplyImageView))
            }
            setSimpleTask(SimpleLoadTask(r))
            AvatarCache.getQueue().addTask(getSimpleTask()!!)
        }
    }

    fun loadContactAvatarWithNumber(number: String, reqWidth: Int, reqHeight: Int) {
        // The cache key joins the number with the avatar size for this view's size type, so "123"
        // with a size of 48 looks up "12348", while the request below carries the bare number and
        // the size type.
        val key = number + AvatarCache.getAvatarSize(avatarSizeType)
        val bitmap = ImageMemoryCache.getBitmap(key)
        this.bitmap = bitmap
        if (this.bitmap == null) {
            // Avatars use the avatar task field rather than the simple task used by the other
            // loaders.
            task?.cancel()
            AvatarCache.LoadRequest().apply {
                saveToCache = true
                this.key = number
                viewRef = WeakReference(this@ReplyImageView as AvatarImageView)
                contextRef = WeakReference(getContext() as Context)
                sizeType = avatarSizeType
                // The task is stored inside apply so the queue call below receives it.
                task = AvatarCache.AvatarLoadTask(this)
            }
            AvatarCache.getQueue().addTask(task!!)
        }
    }



}

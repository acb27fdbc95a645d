package com.zalrebex.zangi.screens.widget

import android.content.Context
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.SimpleImageView
import com.zalrebex.zangi.utils.ImageMemoryCache
import java.lang.ref.WeakReference

class ReplyImageView(context: Context) : SimpleImageView(context) {

    /**
     * A null key is looked up in the cache as an empty string but stored on the request as null.
     */
    fun loadImageThumb(key: String?, reqWidth: Int, reqHeight: Int) {
        val bitmap = ImageMemoryCache.getBitmap(key ?: "")
        setBitmap(bitmap)
        // A cache hit is shown at once and starts no load.
        if (getBitmap() == null) {
            // Cancels any pending load so an older result cannot overwrite the one now requested.
            getSimpleTask()?.cancel()
            val r = LoadRequest().apply {
                setSaveToCache(true)
                setKey(key)
                setWidth(reqWidth)
                setHeight(reqHeight)
                setGroup(true)
                setScaleMode(ScaleMode.CENTER_CROP)
                // Weak references let the queued task outlive the view without keeping it or its
                // context in memory.
                setContextRef(WeakReference(getContext()))
                setViewRef(WeakReference(this@ReplyImageView))
            }
            setSimpleTask(SimpleLoadTask(r))
            avatarQueue.addTask(getSimpleTask()!!)
        }
    }

    fun loadStickerWithId(stickerInfo: String, reqWidth: Int, reqHeight: Int) {
        val bitmap = ImageMemoryCache.getBitmap(stickerInfo)
        setBitmap(bitmap)
        if (getBitmap() == null) {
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
            avatarQueue.addTask(getSimpleTask()!!)
        }
    }

    fun loadImageWithType(type: String, reqWidth: Int, reqHeight: Int) {
        val bitmap = ImageMemoryCache.getBitmap(type)
        setBitmap(bitmap)
        if (getBitmap() == null) {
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
            avatarQueue.addTask(getSimpleTask()!!)
        }
    }

    fun loadContactAvatarWithNumber(number: String, reqWidth: Int, reqHeight: Int) {
        // The cache key adds the avatar size to the number, so each size is cached separately. The
        // request itself is keyed by the bare number.
        val key = number + avatarSize(avatarSizeType)
        val bitmap = ImageMemoryCache.getBitmap(key)
        setBitmap(bitmap)
        if (getBitmap() == null) {
            // Avatar loads use a separate task slot from the other loaders, so only that slot is
            // cancelled here.
            getTask()?.cancel()
            AvatarCache.AvatarLoadRequest().apply {
                setSaveToCache(true)
                setKey(number)
                setViewRef(WeakReference(this@ReplyImageView as AvatarImageView))
                setContextRef(WeakReference(getContext() as Context))
                setSizeType(getAvatarSizeType())
                // The new task is stored on the view before it is queued.
                task = AvatarCache.AvatarLoadTask(this)
            }
            avatarQueue.addTask(getTask()!!)
        }
    }



}

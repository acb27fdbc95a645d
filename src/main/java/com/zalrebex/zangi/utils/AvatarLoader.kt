package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.interfaces.ImageLoadCallback
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.utils.LetterImageLoader
import java.io.File
import java.util.WeakHashMap

/**
 * Puts the round avatar of a number or group into an image view: the default picture at once,
 * then, off the main thread, the stored picture (a group's from the group folder), else the
 * initials of name; with neither the default stays and the callback is told. Avatars are kept
 * per key until cleared.
 */
object AvatarLoader {
    @JvmField
    val instance = this

    /** The key each view waits for, so a recycled view never gets an older key's avatar. */
    private val pending = WeakHashMap<ImageView, String>()

    @JvmStatic
    @JvmOverloads
    fun loadAvatar(context: Context?, imageView: ImageView?, key: String?, name: String?, isGroup: Boolean, defaultResId: Int, callback: ImageLoadCallback? = null) {
        if (imageView == null) return
        // Recorded before any early return, so a cache hit also replaces a key an earlier call
        // left pending and that call's late result is dropped.
        synchronized(pending) { pending[imageView] = key }
        val cached = if (key != null) ImageMemoryCache.getBitmap(cacheKey(key)) else null
        if (cached != null) {
            imageView.setImageBitmap(cached)
            return
        }
        // Shown at once, which also clears a recycled view's previous avatar while the load runs.
        imageView.setImageResource(defaultResId)
        if (key == null || context == null) {
            callback?.onImageNotLoaded(key)
            return
        }
        // The file and letter work runs off the main thread, on the avatar views' queue.
        AvatarImageView.AvatarCache.getQueue().addTask(Runnable {
            val dir = if (isGroup) ChatDataService.groupChatDir else ChatDataService.profilePictureDir
            // The folder string is joined to the key directly, so it must end with a separator;
            // e.g. "/x/groups/" and "123" give "/x/groups/123/avatar.png".
            val picture = File("$dir$key/avatar.png")
            var bitmap: Bitmap? = if (picture.exists()) BitmapFactory.decodeFile(picture.path) else null
            if (bitmap == null && !name.isNullOrBlank()) {
                // Split on single spaces with empty pieces dropped; the blank check leaves at
                // least one word. "Ann Lee Smith" gives "Ann" and "Lee", a single name pairs with
                // "".
                val words = name.trim().split(" ").filter { it.isNotEmpty() }
                bitmap = LetterImageLoader(context, true).createTwoLetterBitmap(words[0], if (words.size > 1) words[1] else "", colorSeed(key))
            }
            val round = bitmap?.let { MediaUtils.toCircularBitmap(it) }
            if (round != null) {
                // Only a real avatar is cached, so with none the next call tries again.
                ImageMemoryCache.putBitmap(cacheKey(key), round)
            }
            Handler(Looper.getMainLooper()).post {
                // Drops the result when the view has meanwhile been given another key.
                if (synchronized(pending) { pending[imageView] } != key) return@post
                if (round != null) imageView.setImageBitmap(round) else callback?.onImageNotLoaded(key)
            }
        })
    }

    @JvmStatic
    fun clearCache(key: String) {
        ImageMemoryCache.evict(cacheKey(key))
    }

    /** Forgets a number's avatar everywhere: the avatar views' stored sizes and this cache. */
    @JvmStatic
    fun removeAvatar(number: String) {
        AvatarImageView.AvatarCache.deleteAvatar(number)
        clearCache(number)
    }

    /**
     * The prefix keeps avatars apart from other images stored in the shared memory cache under the
     * same string.
     */
    private fun cacheKey(key: String) = "avatar_$key"

    /** A number seeds the letter colour as the avatar views do; any other key by its (non-negative) hash. */
    private fun colorSeed(key: String): Long = key.toLongOrNull() ?: (key.hashCode().toLong() and 0x7fffffff)
}

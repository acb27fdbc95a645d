package com.zalrebex.zangi.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.callbacks.BitmapCallback
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.utils.ImageMemoryCache

/**
 * The chat wallpaper. A conversation's backgroundPath names its own picture file, "def..." for a
 * plain colour, or nothing (or the default path) for the background chosen for all chats, kept
 * in the preferences under [defaultBackgroundKey]. Decoded pictures stay in the memory cache.
 */
object ConversationManager {
    const val defaultBackgroundKey = "CHAT_DEFAULT_BACKGROUND"

    /** The activity the chat shows in; its display sizes a plain-colour background. */
    val activity get() = ConversationHolder.activityRef

    /**
     * An empty string when nothing is stored, even if the service returns null.
     */
    @JvmStatic
    fun defaultBackgroundPath(): String = Engine.getInstance().configurationService.getString(defaultBackgroundKey, "") ?: ""

    @JvmStatic
    fun setDefaultBackgroundPath(path: String) {
        Engine.getInstance().configurationService.putString(defaultBackgroundKey, path)
    }

    /** Decodes the background chosen for all chats, if it is a picture and not yet decoded. */
    @JvmStatic
    fun loadDefaults() {
        val path = defaultBackgroundPath()
        // A "def..." path is a colour, not a file. A picture already in the cache is not decoded
        // again.
        if (path.isNotEmpty() && !path.startsWith("def") && loadBitmap(path) == null) {
            decode(path)
        }
    }

    /** The decoded background for all chats (null: none chosen or not decoded yet). */
    @JvmStatic
    fun defaultBitmap(): Bitmap? {
        val path = defaultBackgroundPath()
        return if (path.isEmpty() || path.startsWith("def")) null else loadBitmap(path)
    }

    /**
     * Cached under "background_" plus the path, so a chat and the default with the same file share
     * one entry.
     */
    @JvmStatic
    fun loadBitmap(path: String): Bitmap? = if (path.isEmpty()) null else ImageMemoryCache.getBitmap(cacheKey(path))

    /** Decodes the conversation's picture off the main thread and hands it to the callback. */
    @JvmStatic
    fun loadBackground(conversation: Conversation, callback: BitmapCallback) {
        // A null path counts as empty, and the callback then gets null.
        val path = conversation.backgroundPath ?: ""
        MainApplication.getMainExecutor().execute { callback.onBitmap(decode(path)) }
    }

    private fun decode(path: String): Bitmap? {
        // decodeFile gives null for an unreadable file. Only successes are cached, so a failed
        // file is tried again on the next call.
        val bitmap = if (path.isEmpty()) null else BitmapFactory.decodeFile(path)
        if (bitmap != null) {
            ImageMemoryCache.putBitmap(cacheKey(path), bitmap)
        }
        return bitmap
    }

    private fun cacheKey(path: String) = "background_$path"
}

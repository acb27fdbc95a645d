package com.zalrebex.zangi.core.util

import com.zalrebex.zangi.core.services.impl.ChatDataService

/**
 * Where downloaded files of the app are kept.
 */
object ZangiFileUtils {
    /** The folder the chat backgrounds bucket is downloaded into. */
    fun getBackgroundsBucketDestination(): String = ChatDataService.backgroundsDir
}

package com.zalrebex.zangi.core.giphy

import com.zalrebex.zangi.core.animation.AnimationHelper
import java.io.Serializable

/**
 * One GIF picked from the GIF panel or the media browser: its id (the remote path it is fetched
 * from), where the GIF and its low-resolution preview are kept on the device, its size, and its
 * frame in the GIF grid.
 */
class GiphyResult(
    var id: String?,
    var gifUrl: String?,
    var lowResUrl: String?,
    var width: Float,
    var height: Float,
    var frame: AnimationHelper = AnimationHelper.getDefaultAnimation()
) : Serializable

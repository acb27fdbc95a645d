package com.zalrebex.zangi.core.giphy

import java.io.Serializable

/**
 * One GIF picked from the GIF panel or the media browser: its id (the remote path or URL it is
 * known by), the full GIF and low-resolution preview URLs, and its size.
 */
class GiphyResult(
    var id: String?,
    var gifUrl: String?,
    var lowResUrl: String?,
    var width: Float,
    var height: Float
) : Serializable

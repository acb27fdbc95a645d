/*
 * Holds one image request: optional url, bitmap, text fields and payload, an atomic in-progress
 * flag, and a callback that receives the request.
 */
package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean

class ImageRequest2(
    var bitmap: Bitmap? = null,
    var url: String? = null,
    var name: String? = null,
    var data: Any? = null,
    var label: String? = null,
    var flag: Boolean = true,
    val isInProgress: AtomicBoolean = AtomicBoolean(false),
    var subtitle: String? = null,
    var callback: ((ImageRequest2)->Unit)? = null,
)

package com.zalrebex.zangi.core.util

import com.zalrebex.zangi.core.enums.MediaType

/**
 * An item of a mixed list (search results, gallery); its type tells the list how to show it.
 */
interface MediaItem {
    /**
     * Lists decide from this value how to show the item.
     */
    val type: MediaType
}

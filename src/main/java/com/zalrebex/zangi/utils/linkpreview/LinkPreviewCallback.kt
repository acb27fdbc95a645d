package com.zalrebex.zangi.utils.linkpreview

/** Told when a page preview starts loading and when its content (null when it failed) is known. */
interface LinkPreviewCallback {
    fun onPreviewStart()
    /**
     * fromCache is true only when no load ran, and then onPreviewStart was not called first.
     */
    fun onPreviewResult(content: LinkPreviewContent?, fromCache: Boolean)
}

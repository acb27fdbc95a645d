package com.zalrebex.zangi.mediabrowser

/**
 * Ends a swipe on the full-screen image: far enough, the browser closes onto its thumbnail (or slides away);
 * otherwise the image goes back to the middle.
 */
object ViewAnimationHelper {
    @JvmStatic
    @JvmOverloads
    fun animateDismiss(callback: ViewAnimationCallback, dismiss: Boolean = false) {
        // Dismissing goes through open with true; returning to the middle goes through close.
        if (dismiss) {
            ImageViewTransition.open(callback, true)
        } else {
            ImageViewTransition.close(callback)
        }
    }
}

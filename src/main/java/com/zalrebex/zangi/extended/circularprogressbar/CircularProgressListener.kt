package com.zalrebex.zangi.extended.circularprogressbar

/**
 * Told by a CircularProgressBar when its ring has finished moving to a new progress value; a
 * listener overrides what it needs.
 */
abstract class CircularProgressListener {
    /**
     * Does nothing by default; receives the clamped target.
     */
    open fun onProgressAnimationEnd(progress: Float) {
    }
}

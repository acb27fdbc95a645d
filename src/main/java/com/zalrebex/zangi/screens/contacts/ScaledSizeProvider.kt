/*
 * Function object that returns 0.8 dp in pixels, truncated to Int and recomputed on each call.
 */
package com.zalrebex.zangi.screens.contacts

import com.zalrebex.zangi.utils.MediaUtils

internal object ScaledSizeProvider : () -> Int {
    override fun invoke(): Int = computeSize()
    fun computeSize(): Int = MediaUtils.dpToPxFloat(0.8f).toInt()
}

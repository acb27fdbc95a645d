/*
 * Each call, either invoke or createFadeOutAnimation, returns a new 400 ms alpha animation from
 * opaque to transparent.
 */
package com.zalrebex.zangi.screens

import android.view.animation.AlphaAnimation

internal object FadeOutAnimationProvider : () -> AlphaAnimation {
    override fun invoke(): AlphaAnimation {
        return createFadeOutAnimation()
    }

    fun createFadeOutAnimation(): AlphaAnimation {
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = 400

        return animation
    }
}

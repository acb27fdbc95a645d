/*
 * Each call, either invoke as a function object or createFadeInAnimation, returns a new 400 ms
 * alpha animation from transparent to opaque.
 */
package com.zalrebex.zangi.screens

import android.view.animation.AlphaAnimation

internal object FadeInAnimationProvider : () -> AlphaAnimation {
    override fun invoke(): AlphaAnimation {
        return createFadeInAnimation()
    }

    fun createFadeInAnimation(): AlphaAnimation {
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = 400

        return animation
    }
}

/*
 * Supplies the views, bitmap and background effects that ImageViewTransition delegates to. The
 * getters are called during its construction and the effect methods from its animator callbacks.
 */
package com.zalrebex.zangi.mediabrowser

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

interface ViewAnimationCallback {
    fun getImageView(): RoundImageView
    fun setScale(scaleX: Float)
    fun animateBackground(from: Float, to: Float, duration: Long)
    fun setBackgroundAlpha(alpha: Int)
    fun getBitmap(): Bitmap?
    fun setThumbVisibility(visibility: Int)
    fun getThumbImage(): ImageView?
    fun getRootView(): View
    fun getStartScale(): Float
    fun getStatusBarColor(): Int
    fun dismiss()
}

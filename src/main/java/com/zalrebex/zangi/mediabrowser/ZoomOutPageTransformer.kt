/*
 * Animates ViewPager pages. A page moving off to the left stays opaque and full size, while the
 * page to the right fades and shrinks toward minScale as it moves away. Pages more than one page
 * width off center are hidden.
 */
package com.zalrebex.zangi.mediabrowser

import androidx.viewpager.widget.ViewPager
import android.view.View
import kotlin.math.abs

class ZoomOutPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        when {
            position < -1 -> {
                view.alpha = 0f
            }
            position <= 0 -> {
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            position <= 1 -> {
                view.alpha = 1 - position
                // Example: position 0.5 gives alpha 0.5 and scale 0.75 + 0.25 * 0.5 = 0.875.
                val scale = minScale + (1 - minScale) * (1 - abs(position))
                view.scaleX = scale
                view.scaleY = scale
            }
            else -> {
                view.alpha = 0f
            }
        }
    }

    companion object {
        private var minScale = 0.75f
    }
}

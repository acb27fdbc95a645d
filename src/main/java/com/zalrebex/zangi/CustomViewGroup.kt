package com.zalrebex.zangi

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * The chat bottom sheet's mic/send group: its children sit on top of each other in one box; while a
 * voice message is recorded the slide-to-cancel layout belongs to it, and reset() brings the
 * children and that layout back to rest.
 */
class CustomViewGroup(context: Context) : FrameLayout(context) {

    private var cancelLayout: View? = null

    fun setCancelLayout(layout: View?) {
        cancelLayout = layout
    }

    /**
     * Puts every child and the cancel layout back at zero offset and full alpha. The cancel layout
     * is then forgotten and has to be set again for the next recording.
     */
    fun reset() {
        for (i in 0 until childCount) {
            getChildAt(i).translationX = 0F
            getChildAt(i).translationY = 0F
        }
        cancelLayout?.translationX = 0F
        cancelLayout?.alpha = 1F
        cancelLayout = null
    }
}

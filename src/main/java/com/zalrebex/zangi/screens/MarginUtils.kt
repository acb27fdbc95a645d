package com.zalrebex.zangi.screens

import android.os.Build
import androidx.core.view.ViewCompat
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * API 17 added ALIGN_PARENT_END; older versions align right.
 */
fun RelativeLayout.LayoutParams.alignParentEnd() {
    if (Build.VERSION.SDK_INT >= 17) {
        addRule(RelativeLayout.ALIGN_PARENT_END)
    } else {
        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    }
}

/**
 * API 17 added marginEnd; older versions use rightMargin.
 */
fun ViewGroup.MarginLayoutParams.setMarginEndCompat(rightMargin: Int) {
    if (Build.VERSION.SDK_INT >= 17) {
        marginEnd = rightMargin
    } else {
        this.rightMargin = rightMargin
    }
}


/**
 * API 19 added View.isAttachedToWindow.
 */
fun View.isAttachedToWindowCompat(): Boolean {
    return if (Build.VERSION.SDK_INT >= 19) isAttachedToWindow else ViewCompat.isAttachedToWindow(this)
}

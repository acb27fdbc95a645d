/*
 * Version-aware helpers that set start and end margins, end alignment and attachment checks on
 * views, using the API 17+ relative properties when available and the absolute left and right ones
 * otherwise. The extension functions hold the version checks. The MarginUtils object exposes them
 * as static methods for Java callers, and five of those methods route to the same end-margin
 * setter.
 */
package com.zalrebex.zangi.screens

import android.os.Build
import androidx.core.view.ViewCompat
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * On API 17+ the rule follows right-to-left layouts; below that it always pins the view to the
 * right edge.
 */
fun RelativeLayout.LayoutParams.alignParentEnd() {
    if (Build.VERSION.SDK_INT >= 17) {
        addRule(RelativeLayout.ALIGN_PARENT_END)
    } else {
        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    }
}

/**
 * The parameter is named rightMargin, but on API 17+ it is written to marginEnd, which is the left
 * side in RTL layouts. The this. prefix is needed to reach the field that the parameter shadows.
 */
fun ViewGroup.MarginLayoutParams.setMarginEndCompat(rightMargin: Int) {
    if (Build.VERSION.SDK_INT >= 17) {
        marginEnd = rightMargin
    } else {
        this.rightMargin = rightMargin
    }
}


/**
 * View.isAttachedToWindow exists only from API 19, so older devices go through ViewCompat.
 */
fun View.isAttachedToWindowCompat(): Boolean {
    return if (Build.VERSION.SDK_INT >= 19) isAttachedToWindow else ViewCompat.isAttachedToWindow(this)
}

object MarginUtils {
    /** Attached and shown with all its parents. */
    @JvmStatic
    fun isShown(view: View): Boolean = view.isAttachedToWindowCompat() && view.isShown

    @JvmStatic
    fun setMarginEnd(params: ViewGroup.MarginLayoutParams, margin: Int) = params.setMarginEndCompat(margin)

    @JvmStatic
    fun setEndMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = params.setMarginEndCompat(margin)

    /**
     * Despite its name, on API 17+ this sets the end margin rather than rightMargin.
     */
    @JvmStatic
    fun setRightMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = params.setMarginEndCompat(margin)

    @JvmStatic
    fun setMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = params.setMarginEndCompat(margin)

    @JvmStatic
    fun applyMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = params.setMarginEndCompat(margin)

    /** API 17 added marginStart; older versions use leftMargin. */
    @JvmStatic
    fun setLeftMargin(params: ViewGroup.MarginLayoutParams, margin: Int) {
        if (Build.VERSION.SDK_INT >= 17) {
            params.marginStart = margin
        } else {
            params.leftMargin = margin
        }
    }

    /**
     * Each side uses its own version fallback, so on old devices this sets leftMargin and
     * rightMargin.
     */
    @JvmStatic
    fun startEndMargins(params: ViewGroup.MarginLayoutParams, margin: Int) {
        setLeftMargin(params, margin)
        params.setMarginEndCompat(margin)
    }

    @JvmStatic
    fun setVerticalMargin(params: ViewGroup.MarginLayoutParams, margin: Int) {
        params.topMargin = margin
        params.bottomMargin = margin
    }
}

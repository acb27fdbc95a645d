package com.zalrebex.zangi

import android.view.View

import com.zalrebex.zangi.utils.MediaUtils

fun Int.toDp(): Int {
    return MediaUtils.pxToDp(this)
}

fun Int.toPx(): Int {
    return MediaUtils.dpToPx(this)
}

fun Float.toPx(): Float {
    return MediaUtils.dpToPxFloat(this)
}

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.hide() {
    this.visibility = View.GONE
}

fun View.isVisible(): Boolean{
    return this.visibility == View.VISIBLE
}

fun View.isHidden(): Boolean{
    // INVISIBLE also counts as hidden. hide() and setHidden(true), however, always use GONE, which
    // also frees the view's layout space.
    return this.visibility == View.GONE || this.visibility == View.INVISIBLE
}

fun View.setHidden(hidden: Boolean) {
    if(hidden) {
        this.hide()
    } else {
        this.show()
    }
}

object DensityUtils {
    @JvmStatic
    fun dp(value: Int): Int = value.toPx()

    @JvmStatic
    fun dpToPx(value: Int): Int = value.toPx()
}

/*
 * Converts between dp and px by way of MediaUtils, and shows, hides and tests the visibility of
 * views. The real work sits in the top-level extensions, and every alias and every DensityUtils
 * method forwards to one of them, so Kotlin and Java callers get the same results. Hiding always
 * uses GONE, so a hidden view gives up its layout space, while the hidden test also counts
 * INVISIBLE.
 */
package com.zalrebex.zangi

import android.content.res.ColorStateList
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
    // Counts both GONE and INVISIBLE as hidden, so for the three standard visibility values this
    // is the exact opposite of isVisible.
    return this.visibility == View.GONE || this.visibility == View.INVISIBLE
}

/**
 * Only ever switches between GONE and VISIBLE and never sets INVISIBLE.
 */
fun View.setHidden(hidden: Boolean) {
    if(hidden) {
        this.hide()
    } else {
        this.show()
    }
}

fun dpToPx(value: Int): Int = value.toPx()

fun Int.paramSize(): Int = this.toPx()

/** Views built hidden and shown later (the search result line) call this once they are made. */
fun View.applyDensity() = hide()

val View.isViewVisible: Boolean
    get() = isVisible()

fun View.showView() = show()

fun View.hideView() = hide()

/**
 * The extension View.showView() and this top-level showView(View) would compile to the same static
 * JVM signature in this file's class, so the explicit JVM names keep them apart.
 */
@JvmName("showViewOf")
fun showView(view: View) = view.show()

@JvmName("hideViewOf")
fun hideView(view: View) = view.hide()

object DensityUtils {
    @JvmStatic
    fun dp(value: Int): Int = value.toPx()

    @JvmStatic
    fun dpToPx(value: Int): Int = value.toPx()

    @JvmStatic
    fun dpToPx(value: Float): Float = value.toPx()

    @JvmStatic
    fun toPx(value: Int): Int = value.toPx()

    @JvmStatic
    fun toPx(value: Float): Float = value.toPx()

    @JvmStatic
    fun toPixels(value: Int): Int = value.toPx()

    @JvmStatic
    fun toDp(value: Int): Int = value.toDp()

    @JvmStatic
    fun show(view: View) = view.show()

    @JvmStatic
    fun showView(view: View) = view.show()

    @JvmStatic
    fun hide(view: View) = view.hide()

    @JvmStatic
    fun hideView(view: View) = view.hide()

    /** Applies the size just set on the view's layout params (ContactInfoScreen's header views). */
    @JvmStatic
    fun scaleView(view: View) {
        // Reassigning the same params object goes through setLayoutParams, which requests a new
        // layout, so sizes changed on the params in place take effect.
        view.layoutParams = view.layoutParams
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = view.isVisible()

    @JvmStatic
    fun isHidden(view: View): Boolean = view.isHidden()

    // Passing true hides the view (GONE) and false shows it.
    @JvmStatic
    fun setViewShown(view: View, hidden: Boolean) = view.setHidden(hidden)

    @JvmStatic
    fun setViewVisibility(view: View, hidden: Boolean) = view.setHidden(hidden)

    /** Text colours: the first while idle, the second while pressed. */
    @JvmStatic
    fun createSelector(color: Int, pressedColor: Int): ColorStateList =
            ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()), intArrayOf(pressedColor, color))
}

/*
 * The label is a SimpleTextView whose size comes from the app's font-scale setting when the view
 * is built. onMeasure gives the row the full offered width and a fixed 40 dp height, and onLayout
 * places the label by hand, centred vertically and inset 16 dp from the left, or from the right
 * when isRTL is true. The label's own text width and height set its box, so the row must be laid
 * out again after its text changes.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R

/**
 * The cache list's caption row between the total row and the per-chat rows: one label on the
 * start side (the right edge when RTL).
 */
class SubView(_context: Context, var isRTL: Boolean?) : FrameLayout(_context) {

    var subText: SimpleTextView? = null

    val MARGIN = DensityUtils.toPx(16)
    val VIEW_HEIGHT = DensityUtils.toPx(40)

    init {
        subText = SimpleTextView(_context)
        subText?.textColor = ContextCompat.getColor(_context, R.color.color_dark_gray)
        // The base size of 14 is multiplied by the stored FONT_SCALE_SIZE (1.0 if unset) and
        // truncated, e.g. 14 × 1.15 = 16.1 gives 16; the setting is read only here, so a change
        // applies only to views built afterwards.
        subText?.textSize = (14 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        subText?.isElipSizeEnd = false
        addView(subText)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        subText?.measure(MeasureSpec.makeMeasureSpec(subText!!.textWidthPaint, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(subText!!.textHeightPaint, MeasureSpec.EXACTLY))
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), VIEW_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val textWidth = subText!!.textWidthPaint
        val textTop = (VIEW_HEIGHT - subText!!.textHeightPaint) / 2
        // Only isRTL == true mirrors the label; false and null both put it at the left margin.
        // E.g. a 1080 px row with a 48 px margin and a 300 px text gets a left of 732 in RTL.
        val textLeft = if (isRTL == true) right - left - MARGIN - textWidth else MARGIN
        subText?.layout(textLeft, textTop, textLeft + textWidth, textTop + subText!!.textHeightPaint + DensityUtils.toPx(2))
    }
}

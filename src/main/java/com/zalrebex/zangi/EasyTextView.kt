/*
 * Custom view that draws one line of text with a lazily built TextPaint and sizes itself from the
 * text's measured bounds plus fixed padding. Color and size are copied into the paint only on its
 * first use, so set them before the view is first measured or drawn.
 */
package com.zalrebex.zangi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.content.ContextCompat
import android.text.TextPaint
import android.view.View
import com.pcglobalco.bingotelapp.R

class EasyTextView(context: Context) : View(context) {

    var text: String? = null
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var textColorRes : Int = R.color.color_black
    var textSize = 17
        set(value) {
            // Stores the result of DensityUtils.toPixels rather than the given value, but the
            // initial 17 is assigned straight to the field and is not converted.
            field = DensityUtils.toPixels(value)
        }

    val paint: TextPaint by lazy() {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            density = resources.displayMetrics.density
            color = ContextCompat.getColor(context, textColorRes)
            textSize = this@EasyTextView.textSize.toFloat()
            drawableState = this@EasyTextView.drawableState
            isFakeBoldText = false
            textSkewX = 0f
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textHeight = Rect()
        paint.getTextBounds(text ?: "", 0, text?.length ?: 0, textHeight)
        // Fixed padding is added, so bounds of 100x20 give a 110x45 request, and null or empty
        // text measures as 10x25.
        val desiredHeight = textHeight.height() + 25
        val desiredWidth  = textHeight.width()  + 10
        super.onMeasure(desiredWidth, desiredHeight)
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (text != null) {
            // Draws from the left edge, with the baseline at DensityUtils.toPx(15f).
            canvas?.drawText(text!!, 0f,  DensityUtils.toPx(15f), paint)
        }
    }
}

/*
 * Draws a single StaticLayout of text, optionally ellipsized at the end to the measured width,
 * with optional bitmaps to its left and right. onMeasure builds the layout for the given width and
 * uses the first line's bottom as the height unless the height is exact. After onLayout sets
 * wasLayout, text changes rebuild the layout directly at measuredWidth; before that, they request
 * a new layout pass. calcOffset derives the horizontal shift from gravity and the first line's
 * position. When bitmaps are present, onDraw may replace that shift before it translates the
 * canvas and draws the bitmaps and the text.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.zalrebex.zangi.paramSize

class SimpleTextView : View, Drawable.Callback {

    private var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var text: CharSequence? = null
        set(value) {
            // Equal text returns early, so it causes no rebuild and no relayout.
            if (field == value) {
                return
            }
            field = value
            recreateLayoutMaybe()
        }
    var textHeight: Int = 0
    var textWidth: Int = 0
    private var offsetX: Int = 0
    var offsetY: Float = 0f
    private var layout: Layout? = null
    private var wasLayout: Boolean = false
    var gravity: Int = Gravity.TOP or Gravity.START
    var isElipSizeEnd = true

    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null

    private val rightBitmapPadding = 2.paramSize()
    private val leftBitmapPadding = 4.paramSize()

    /**
     * Sums the single-line measured text width, each present bitmap with its padding, and the
     * background's left and right padding; for example, 100 of text plus a left bitmap of 20 and
     * its padding gives 124 + padding.
     */
    val textWidthPaint: Int
        get() {
            var with = 0
            if (text == null || text == "") return 0
            if (leftBitmap != null)
                with = (leftBitmap!!.width + leftBitmapPadding).toInt()
            if (rightBitmap != null)
                with = rightBitmap!!.width + with + rightBitmapPadding
            return if (background != null) {
                val bounds = Rect()
                background?.getPadding(bounds)
                textPaint.measureText(text!!.toString()).toInt() + bounds.left + bounds.right + with
            } else {
                textPaint.measureText(text!!.toString()).toInt() + with
            }
        }

    /**
     * The height is the measured advance of the sample "Aa" plus the background's top and bottom
     * padding, whatever the text is; null or empty text gives 0.
     */
    val textHeightPaint: Int
        get() {
            if (text == null || text == "") return 0
            val bounds = Rect()
            textPaint.getTextBounds(text!!.toString(), 0, text!!.length, bounds)
            return if (background != null) {
                val bounds = Rect()
                background?.getPadding(bounds)
                textPaint.measureText("Aa").toInt() + bounds.top + bounds.bottom
            } else {
                textPaint.measureText("Aa").toInt()
            }
        }

    var textColor: Int
        get() = textPaint.color
        set(value) {
            textPaint.color = value
        }

    var textSize: Int
        get() = textPaint.textSize.toInt()
        set(value) {
            // The value passes through paramSize before it is compared and stored, so the getter
            // returns the scaled size; a change does not rebuild the layout.
            val size = value.paramSize().toFloat()
            if (size == textPaint.textSize) {
                return
            }
            textPaint.textSize = size
        }

    var typeface: Typeface
        get() = textPaint.typeface
        set(value) {
            textPaint.typeface = value
        }

    var isBold: Boolean
        get() = textPaint.isFakeBoldText
        set(value) {
            textPaint.isFakeBoldText = value
        }

    constructor(context: Context) : super(context)

    /**
     * Returning false lets the framework skip an offscreen buffer when the view is drawn with
     * alpha.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasLayout = false
    }

    /**
     * Needs a non-null layout. The mask drops START's relative bit, so the default START also
     * matches LEFT and cancels the first line's left inset. Otherwise a line starting at 0 is
     * pushed right: width 200 and textWidth 120 give offsetX 80. Any other inset gets a fixed
     * scaled -8. paddingLeft is added on top whenever the layout has lines.
     */
    private fun calcOffset(width: Int) {
        if (layout!!.lineCount > 0) {
            textWidth = Math.ceil(layout!!.getLineWidth(0).toDouble()).toInt()
            textHeight = layout!!.getLineBottom(0)
            if ((gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                offsetX = -layout!!.getLineLeft(0).toInt()
            } else if (layout!!.getLineLeft(0) == 0f) {
                offsetX = width - textWidth
            } else {
                offsetX = (-8).paramSize()
            }
            offsetX += paddingLeft
        }
    }

    private fun createLayout(width: Int): Boolean {
        if (text != null) {
            // The rebuild is skipped when the layout already holds this text at this width.
            if (layout?.text != text || layout?.width != width + 8.paramSize()) {
                try {
                    var stringBuilder = ""
                    val textFinal = when (isElipSizeEnd) {
                        // Ellipsizing uses the plain width while the layout gets 8 scaled units
                        // more, which leaves slack so the shortened text stays on its first line.
                        true -> TextUtils.ellipsize(text, textPaint, width.toFloat(), TextUtils.TruncateAt.END)
                        else -> text!!
                    }
                    layout = StaticLayout(textFinal, 0, textFinal.length, textPaint, width + 8.paramSize(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)

                    calcOffset(width)
                } catch (e: Exception) {
                    // the previous layout is kept
                }
            }

        } else {
            // With null text, onDraw finds no layout and draws nothing.
            layout = null
            textHeight = 0
            textWidth = 0
        }
        // Invalidates and returns true in every case, including when the rebuild was skipped or
        // threw.
        invalidate()
        return true
    }

    fun setCompoundDrawablesWithIntrinsicBounds(leftBitmap: Bitmap?, rightBitmap: Bitmap?) {
        this.leftBitmap = leftBitmap
        this.rightBitmap = rightBitmap
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        createLayout(width)

        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

        // The width always takes the spec size; the height uses textHeight under both AT_MOST and
        // UNSPECIFIED.
        setMeasuredDimension(width, if (heightMode == View.MeasureSpec.EXACTLY)
                height
            else
                textHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        wasLayout = true
    }

    private fun recreateLayoutMaybe(): Boolean {
        // Before the first layout pass, measuredWidth cannot be relied on, so a layout is
        // requested instead; after it, the layout is rebuilt in place without remeasuring.
        return if (wasLayout) createLayout(measuredWidth) else {
            requestLayout()
            true
        }
    }

    override fun onDraw(canvas: Canvas) {
        var bitmapX = 0f
        if (layout == null) {
            return
        } else {
            // With only a right bitmap, the text starts at 0 and the bitmap touches the right
            // edge. With both, the text moves right by 10 scaled units plus the left padding, and
            // the left bitmap, drawn at minus that amount, lands at x 0 after the translate. A
            // left bitmap alone keeps calcOffset's value.
            if (rightBitmap != null && leftBitmap == null) {
                offsetX = 0
                bitmapX = (measuredWidth - rightBitmap!!.width).toFloat()
            } else if(rightBitmap != null && leftBitmap != null) {
                offsetX = 10.paramSize() + leftBitmapPadding
                bitmapX = (measuredWidth - rightBitmap!!.width - leftBitmap!!.width).toFloat() - leftBitmapPadding
            }
        }
        // The canvas is translated only when offsetX is nonzero, so offsetY has no effect whenever
        // the horizontal offset is 0.
        if (offsetX != 0) {
            canvas.save()
            canvas.translate(offsetX.toFloat(), offsetY)
        }
        if (leftBitmap != null) {
            canvas.drawBitmap(leftBitmap!!, -(leftBitmapPadding.toFloat() + 10.paramSize()), 1.paramSize().toFloat(), paint)
        }
        if (rightBitmap != null) {
            canvas.drawBitmap(rightBitmap!!, bitmapX, 2.paramSize().toFloat(), paint)
        }
        layout!!.draw(canvas)
        if (offsetX != 0) {
            canvas.restore()
        }
    }
}

/*
 * Draws a single StaticLayout of text, with optional bitmaps on its left and right. setText
 * rebuilds the layout at the current measured width if the view has been laid out. Otherwise it
 * requests a layout pass, and onMeasure builds the layout at the width from the measure spec.
 * onLayout sets a flag that onDetachedFromWindow clears, so a detached view waits for a new
 * measure. textWidthPaint and textHeightPaint report the space needed by the text, the bitmaps and
 * the background padding.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

class StatusView(context: Context) : View(context), Drawable.Callback {
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var layout: Layout? = null
    private var text: CharSequence? = null
    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null
    private var wasLayout = false
    var textWidth: Int = 0
    var textHeight: Int = 0
    private var offsetX = 0
    var gravity: Int = Gravity.TOP or Gravity.END
    /**
     * When true, createLayout cuts the text to the available width with a trailing ellipsis.
     */
    var isElipSizeEnd = true
    private val rightBitmapPadding = DensityUtils.dpToPx(2)
    private val leftBitmapPadding = DensityUtils.dpToPx(4)
    private val padding = DensityUtils.dpToPx(10)
    private val onePadding = DensityUtils.dpToPx(1)
    private val isRtl: Boolean = context.resources?.getBoolean(R.bool.is_rtl) ?: false
    /**
     * Sums bitmap widths with their paddings, the measured text width and any background side
     * padding. With a 20 px left bitmap, an 8 px leftBitmapPadding and 100 px of text, the result
     * is 128.
     */
    val textWidthPaint: Int get() {
        if (text == null || text == "") {
            return 0
        }
        var width = 0
        leftBitmap?.let {
            width += it.width + leftBitmapPadding
        }

        rightBitmap?.let {
            width += it.width + rightBitmapPadding
        }


        background?.let {
            val rect = Rect()
            it.getPadding(rect)
            width += textPaint.measureText(text.toString()).toInt() + rect.left + rect.right
            return width
        }

        return width + textPaint.measureText(text.toString()).toInt()
    }
    /**
     * The height is the advance width of "Aa", not font metrics, plus the background's top and
     * bottom padding.
     */
    val textHeightPaint: Int get() {
        if (text == null || text == "") {
            return 0
        }
        val previewBounds = Rect()
        textPaint.getTextBounds(text.toString(), 0, text!!.length, previewBounds)

        background?.let {
            val rect = Rect()
            it.getPadding(rect)

            return rect.top + rect.bottom + textPaint.measureText("Aa").toInt()
        }
        return textPaint.measureText("Aa").toInt()
    }

    /**
     * Returning false lets the framework apply alpha without an offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    var textColor: Int
        get() = textPaint.color
        set(value) {
            textPaint.color = value
        }
    /**
     * The setter converts its value with DensityUtils.dpToPx, while the getter returns the paint's
     * size unchanged, so a value read back need not equal the value set.
     */
    var textSize: Int
        get() = textPaint.textSize.toInt()
        set(value) {
            val pixelSize = DensityUtils.dpToPx(value).toFloat()
            if (pixelSize == textPaint.textSize) {
                return
            }
            textPaint.textSize = pixelSize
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


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the flag makes the next setText request a layout instead of reusing the old
        // measuredWidth.
        wasLayout = false
    }

    /**
     * Any exception while building is swallowed and the previous layout is kept. The method always
     * invalidates and always returns true.
     */
    private fun createLayout(widthSize: Int): Boolean {
        if (text != null) {
            try {
                // The text is ellipsized to widthSize, but the StaticLayout below is given
                // widthSize plus 8 dp.
                val textToUse = if (isElipSizeEnd) TextUtils.ellipsize(text, textPaint, widthSize.toFloat(), TextUtils.TruncateAt.END) else text
                if (isRtl) {
                    // From API 28 on, RTL text is laid out with an explicit left alignment
                    if (Build.VERSION.SDK_INT >= 28) {
                        layout = StaticLayout(textToUse, 0, textToUse!!.length, textPaint, widthSize + DensityUtils.dpToPx(8), Layout.Alignment.ALIGN_LEFT, 1.0f, 0.0f, false)
                    } else {
                        layout = StaticLayout(textToUse, 0, textToUse!!.length, textPaint, widthSize + DensityUtils.dpToPx(8), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
                    }
                } else {
                    layout = StaticLayout(textToUse, 0, textToUse!!.length, textPaint, widthSize + DensityUtils.dpToPx(8), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
                }
            } catch (ignore: Exception) {
            }
        } else {
            layout = null
            textWidth = 0
            textHeight = 0
        }
        invalidate()
        return true
    }
    fun getText(): CharSequence? {
        return text
    }
    fun setText(value: CharSequence?) {
        // Equal text, or null set twice, skips the rebuild.
        if (text == value) {
            return
        }
        text = value
        recreateLayoutMaybe()
    }

    /**
     * Only a redraw is triggered; the text layout is not rebuilt to make room for the bitmaps.
     */
    fun setCompoundDrawablesWithIntrinsicBounds(leftDrawable: Bitmap?, rightDrawable: Bitmap?) {
        leftBitmap = leftDrawable
        rightBitmap = rightDrawable
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The layout uses the spec size whatever the width mode is. The height is textHeight
        // unless the height mode is EXACTLY.
        createLayout(width)
        var h = textHeight

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            h = height
        }
        setMeasuredDimension(width, h)
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        wasLayout = true
    }
    private fun recreateLayoutMaybe(): Boolean {
        if (wasLayout) {
            // measuredWidth is valid here because onLayout has run since the last attach.
            return createLayout(measuredWidth)
        }
        requestLayout()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        layout?.let {
            val right = rightBitmap
            val left = leftBitmap
            var rightX = 0f
            // With a left bitmap the text is shifted right; the left bitmap is then drawn at a negative x
            if (right != null && left == null) {
                offsetX = 0
                // With only a right bitmap, there is no translation and the bitmap sits flush with
                // the right edge.
                rightX = (measuredWidth - right.width).toFloat()
            } else if (right != null && left != null) {
                // Trace with measuredWidth 200, both bitmaps 16 px, leftBitmapPadding 4 and
                // padding 10. offsetX is 14 and rightX is 164. After translation, the right bitmap
                // spans view x 178 to 194, and the left bitmap, drawn at -14, lands at view x 0.
                offsetX = leftBitmapPadding + padding
                rightX = (measuredWidth - right.width - left.width).toFloat() - leftBitmapPadding
            }else if (right == null && left != null) {
                offsetX = leftBitmapPadding + padding
                rightX = (measuredWidth - left.width).toFloat() - leftBitmapPadding
            } else {
                offsetX = 0
            }
            if (offsetX != 0) {
                canvas.save()
                canvas.translate(offsetX.toFloat(), 0f)
            }
            if (left != null) {
                // The left bitmap sits onePadding below the top; the right one uses
                // rightBitmapPadding.
                canvas.drawBitmap(left, -(leftBitmapPadding + padding).toFloat(), onePadding.toFloat(), paint)
            }
            if (right != null) {
                canvas.drawBitmap(right, rightX, rightBitmapPadding.toFloat(), paint)
            }
            it.draw(canvas)
            if (offsetX != 0) {
                canvas.restore()
            }
        }
    }

}

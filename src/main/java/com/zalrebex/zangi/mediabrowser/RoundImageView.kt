package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * ImageView clipped to a rounded rectangle, with topClip and bottomClip cut from its top and
 * bottom.
 */
class RoundImageView : ImageView {
    var cornerRadius = 0f
    var topClip = 0f
    var bottomClip = 0f

    private val clipPath: Path = Path()
    /**
     * width and height are still 0 during construction, so the real rectangle comes from
     * onSizeChanged.
     */
    private var bitmapRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bitmapRect = RectF(0f, 0f, w.toFloat(), h.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        clipPath.reset()
        clipPath.addRoundRect(bitmapRect, cornerRadius, cornerRadius, Path.Direction.CW)

        // Example: topClip 20 and bottomClip 0 hide the top 20px of the content, which stays in
        // place; the view's position is left to its animation.
        canvas?.clipRect(0f, topClip, width.toFloat(), height - bottomClip)
        canvas?.clipPath(clipPath)

        super.onDraw(canvas)
    }
}

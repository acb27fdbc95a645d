package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * ImageView clipped to a rounded rectangle, with its content shifted vertically by topClip and
 * bottomClip.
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

        // Example: topClip 20 and bottomClip 0 draw the content 20px higher on the canvas.
        canvas?.translate(0f, -topClip + bottomClip)
        // translationY grows by (topClip - bottomClip) on every draw, so the offset adds up across
        // redraws while it is non-zero.
        translationY += (topClip - bottomClip)
        canvas?.clipPath(clipPath)

        super.onDraw(canvas)
    }
}

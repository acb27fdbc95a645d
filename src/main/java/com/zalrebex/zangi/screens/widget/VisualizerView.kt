/*
 * Draws a scrolling level meter as a row of vertical bars centred on the view's middle. update
 * stores the latest amplitude and asks for a redraw, and each onDraw adds one bar built from that
 * value, so a bar is added per frame rather than per update. Bar x positions are added until they
 * fill the view's width; after that the oldest height is dropped each frame, so the bars move
 * left. recreate clears the history and restores the default sizes.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zalrebex.zangi.core.util.AppLogger
import com.pcglobalco.bingotelapp.R

class VisualizerView : View {

    val TAG = VisualizerView::class.java.canonicalName

    /**
     * Latest amplitude passed to update; it is read at the next draw.
     */
    private var lastFFT: Float = 0.toFloat()
    private val chunkPaint = Paint()
    /**
     * Running x position of the rightmost slot, increased by one slot width for each position
     * added.
     */
    private var usagedWidth: Double? = 0.0


    /**
     * Heights and x positions are paired by index, the oldest bar first.
     */
    private var chunkHeights: ArrayList<Float> = ArrayList()
    private var chunkWidths: ArrayList<Double> = ArrayList()

    private var chunkWidth = DEFOULT_CHUNK_WIDTH
    private var chunkSpacing = DEFOULT_CHUNK_SPACING
    private var maxChunkHeight = DEFOULT_MAX_CHUNK_HEIGHT
    private var minChunkHeight = DEFOULT_MIN_CHUNK_HEIGHT
    private var topBottomPadding = DEFOULT_TOP_BOTTOM_PADDING

    constructor(context: Context) : super(context) {
        init();
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init();
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init();
    }

    private fun init() {
        AppLogger.logWarning(TAG, "init")
        this.lastFFT = 0f
        // The stroke width equals the bar width, so each line is painted as a bar of that
        // thickness.
        this.chunkPaint.strokeWidth = this.chunkWidth
        this.chunkPaint.color = resources.getColor(R.color.app_main_color)
        this.chunkPaint.isAntiAlias = true
        // Without this flag a plain View may skip onDraw.
        this.setWillNotDraw(false)
    }

    fun recreate() {
        AppLogger.logWarning(TAG, "recreate")
        this.lastFFT = 0f
        this.usagedWidth = 0.0
        this.chunkWidths = ArrayList()
        this.chunkHeights = ArrayList()
        this.chunkWidth = DEFOULT_CHUNK_WIDTH
        this.chunkSpacing = DEFOULT_CHUNK_SPACING
        this.maxChunkHeight = DEFOULT_MAX_CHUNK_HEIGHT
        this.minChunkHeight = DEFOULT_MIN_CHUNK_HEIGHT
        this.topBottomPadding = DEFOULT_TOP_BOTTOM_PADDING
        invalidate()
    }


    fun update(value: Int) {
        lastFFT = value.toFloat()
        invalidate()

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val usedChunkSpace = (chunkWidth + chunkSpacing).toDouble()
        val viewWidth = getWidth().toDouble()
        val viewHeightHalf = (getHeight() / 2).toFloat()

        // With a density of 2 a slot is 6 px, so a 600 px wide view holds 100 positions; once 100
        // exist, the oldest height is removed instead of adding a position.
        if (chunkWidths.size >= viewWidth / usedChunkSpace) {
            this.chunkHeights.removeAt(0)
        } else {
            usagedWidth = usagedWidth!! + usedChunkSpace
            chunkWidths.add(chunkWidths.size, usagedWidth!!)
        }
        // A maximum of zero means it is taken from the view height less the padding above and
        // below, for example 200 − 2 × 20 = 160 px; a larger value is clamped in the same way if
        // the view has shrunk.
        if (maxChunkHeight == UNINITIALIZED) {
            maxChunkHeight = (getHeight() - 2 * topBottomPadding)
        } else if (maxChunkHeight > getHeight() - 2 * topBottomPadding) {
            maxChunkHeight = (getHeight() - 2 * topBottomPadding)
        }

        val logRange = this.maxChunkHeight - this.minChunkHeight
        if (logRange == 0f) return
        // Amplitude units per pixel: with a range of 160 − 6 = 154 px the scale is 22760 / 154 ≈
        // 147.8, so a value of 7390 gives 6 + 50 = 56 px.
        val scale = MAX_REPORTABLE_AMP / logRange
        if (scale == 0f) return
        val newHeight = this.minChunkHeight + lastFFT / scale

        // The height is clamped between the minimum and maximum bar heights.
        val heightToDraw: Float
        if (newHeight > this.maxChunkHeight) {
            heightToDraw = this.maxChunkHeight

        } else if (newHeight < this.minChunkHeight) {
            heightToDraw = this.minChunkHeight

        } else {
            heightToDraw = newHeight
        }

        chunkHeights.add(chunkHeights.size, heightToDraw)

        // The loop stops one short of the last height, so the bar added in this frame is first
        // drawn on the next one.
        for (i in 0..(chunkHeights.size - 1 - 1)) {
            // Left and right are equal, so each line is vertical at the slot's x position.
            val chunkLeft = chunkWidths[i].toFloat()
            val chunkRight = chunkWidths[i].toFloat()
            val chunkTop = (viewHeightHalf - chunkHeights[i] / 2)
            val chunkBottom = (viewHeightHalf + chunkHeights[i] / 2)
            canvas.drawLine(chunkLeft, chunkTop, chunkRight, chunkBottom, chunkPaint)
        }
    }

    companion object {

        private var MAX_REPORTABLE_AMP = 22760f
        private val UNINITIALIZED = 0f
        /**
         * Taken from the system display metrics, so every default size below scales with the
         * device density.
         */
        private val DENSITY = Resources.getSystem().getDisplayMetrics().density
        private val DEFOULT_CHUNK_WIDTH = 2 * DENSITY
        private val DEFOULT_CHUNK_SPACING = 1 * DENSITY
        private val DEFOULT_MAX_CHUNK_HEIGHT = 0f
        private val DEFOULT_MIN_CHUNK_HEIGHT = 3 * DENSITY
        private val DEFOULT_TOP_BOTTOM_PADDING = 10 * DENSITY

        /**
         * Returns the amplitude that maps to a full-height bar, so callers can scale their input
         * to it.
         */
        public fun getMaxReportableAmp() : Float {
            return MAX_REPORTABLE_AMP
        }
    }
}

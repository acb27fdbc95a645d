/*
 * Draws a fixed-height cache footer row that holds a clear-cache label, a size label that starts
 * hidden, a progress bar and a bottom divider. The init block builds the children in order and
 * adds them to this FrameLayout. onMeasure then sizes each child from its own text paint metrics,
 * and onLayout places them by hand. isRTL must be non-null by layout time and picks the placement:
 * isLeft puts the label at the right edge, isRight puts it at the left, and in both the size label
 * and progress bar share the opposite corner.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable

class FooterView(var _context: Context, rtl: Boolean?) : FrameLayout(_context) {

    var isRTL = rtl
    var footerText: SimpleTextView? = null
    var footerSizeText: SimpleTextView? = null

    var progressBar: ProgressBar? = null
    var line: View? = null

    /**
     * Spacing and height are converted to pixels once, when the view is built.
     */
    val MARGIN = DensityUtils.toPx(16)
    val VIEW_HEIGHT = DensityUtils.toPx(50)
    val LINE_HEIGHT = DensityUtils.toDp(1)

    init {
        backgroundDrawable = ContextCompat.getDrawable(_context, R.drawable.list_item_or_button_click_riple_hover)
        createFooterText()
        createSizeText()
        createProgressBar()
        createLine()
    }

    fun createFooterText() {
        footerText = SimpleTextView(_context)
        footerText?.id = R.id.cache_footer_text
        footerText?.text = _context.resources.getString(R.string.clear_cache)
        footerText?.isElipSizeEnd = false

        footerText?.textColor = ContextCompat.getColor(_context, R.color.color_dark_gray)
        // The base size of 16 is multiplied by the configured FONT_SCALE_SIZE, which defaults to
        // 1.0, then truncated, so a scale of 1.3 gives 20.
        footerText?.textSize = (16 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        footerText?.typeface = Typeface.SANS_SERIF
        addView(footerText)
    }

    fun createSizeText() {
        footerSizeText = SimpleTextView(_context)
        footerSizeText?.id = R.id.cache_footer_size
        footerSizeText?.textColor = ContextCompat.getColor(_context, R.color.app_main_color)
        footerSizeText?.textSize = (16 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        footerSizeText?.typeface = Typeface.SANS_SERIF
        // Starts hidden, yet isLeft and isRight still give it bounds.
        footerSizeText?.visibility = View.GONE
        footerSizeText?.isElipSizeEnd = false
        addView(footerSizeText)
    }

    fun createProgressBar() {
        progressBar = ProgressBar(_context)
        progressBar?.id = R.id.cache_footer_progress
        addView(progressBar)
    }

    fun createLine() {
        line = View(_context)
        line?.backgroundColor = ContextCompat.getColor(_context, R.color.divider_color)
        addView(line)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = VIEW_HEIGHT
        // Each label gets at most its painted text width and exactly its painted text height, so
        // its size matches the bounds onLayout computes from the same metrics.
        footerText?.measure(MeasureSpec.makeMeasureSpec(footerText!!.textWidthPaint, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(footerText!!.textHeightPaint, MeasureSpec.EXACTLY))
        footerSizeText?.measure(MeasureSpec.makeMeasureSpec(footerSizeText!!.textWidthPaint, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(footerSizeText!!.textHeightPaint, MeasureSpec.EXACTLY))

        // The progress bar is measured as a square with sides of VIEW_HEIGHT.
        progressBar?.measure(MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY))
        line?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))

        // The height spec is not consulted: the footer reports VIEW_HEIGHT tall and the full given
        // width.
        setMeasuredDimension(width, VIEW_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if(isRTL!!){
            isLeft(changed, left, top, right, bottom)
        }else{
            isRight(changed, left, top, right, bottom)
        }
    }

    /**
     * RTL placement: the label ends MARGIN from the right edge, so a width of 1080, a MARGIN of 48
     * and a text width of 300 put it from 732 to 1032. The size label and progress bar start at
     * MARGIN on the left.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int){
        val mWidth = right - left
        val mHeight = VIEW_HEIGHT
        // Centers the text vertically, so a VIEW_HEIGHT of 150 and a text height of 48 put the top
        // at 51; footerText must be non-null here.
        val yPosTop: Int = (mHeight - footerText!!.textHeightPaint) / 2
        if (footerText != null) {
            val l1r = (mWidth - MARGIN)
            val l1l = l1r - footerText!!.textWidthPaint
            val l1t = yPosTop
            val l1b = yPosTop + footerText!!.textHeightPaint + DensityUtils.toPx(2)
            footerText?.layout(l1l, l1t, l1r, l1b) // TextView
        }

        if (footerSizeText != null) {
            val l2r = (MARGIN + footerSizeText!!.textWidthPaint)
            val l2l = MARGIN
            val l2t = yPosTop
            val l2b = yPosTop + footerSizeText!!.textHeightPaint + DensityUtils.toPx(2)
            footerSizeText?.layout(l2l, l2t, l2r, l2b) // TextView
        }

        // The progress bar takes the same left corner as the size label, as a square with sides of
        // VIEW_HEIGHT.
        val pressRight = MARGIN + VIEW_HEIGHT
        progressBar?.layout(MARGIN, 0, pressRight, VIEW_HEIGHT) // Progress Bar

        line?.layout(0, VIEW_HEIGHT - DensityUtils.toDp(2), mWidth, VIEW_HEIGHT + LINE_HEIGHT) // Line
    }

    /**
     * Left-to-right placement that mirrors isLeft: the label starts at MARGIN from the left, and
     * the size label and progress bar end MARGIN from the right.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int){
        val mWidth = right - left
        val mHeight = VIEW_HEIGHT
        val yPosTop: Int = (mHeight - footerText!!.textHeightPaint) / 2
        if (footerText != null) {
            val l1l = MARGIN
            val l1r = (MARGIN + footerText!!.textWidthPaint)
            val l1t = yPosTop
            val l1b = yPosTop + footerText!!.textHeightPaint + DensityUtils.toPx(2)
            footerText?.layout(l1l, l1t, l1r, l1b) // TextView
        }

        if (footerSizeText != null) {
            val l2l = (mWidth - DensityUtils.toPx(16)) - footerSizeText!!.textWidthPaint
            val l2r = mWidth - MARGIN
            val l2t = yPosTop
            val l2b = yPosTop + footerSizeText!!.textHeightPaint + DensityUtils.toPx(2)
            footerSizeText?.layout(l2l, l2t, l2r, l2b) // TextView
        }

        // The left edge is one VIEW_HEIGHT in from the right margin, so a width of 1080, a MARGIN
        // of 48 and a VIEW_HEIGHT of 150 give 882 to 1032.
        val pressLeft = (mWidth - MARGIN) - VIEW_HEIGHT
        progressBar?.layout(pressLeft, 0, mWidth - MARGIN, VIEW_HEIGHT) // Progress Bar

        line?.layout(0, VIEW_HEIGHT - DensityUtils.toDp(2), mWidth, VIEW_HEIGHT + LINE_HEIGHT) // Line
    }
}

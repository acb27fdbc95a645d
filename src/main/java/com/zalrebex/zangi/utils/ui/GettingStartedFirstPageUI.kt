/*
 * Lays out the first onboarding page as a stack of four centered labels: a bold page title, a bold
 * subtitle, black body text and a learn-more label in the app's main color. init builds every view
 * through its create method and adds it to this frame. Every layout pass derives a top offset from
 * the current size and stacks the views below it in fixed-height rows.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

class GettingStartedFirstPageUI(context: Context) : FrameLayout(context) {
    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null

    /**
     * Top of the first row in pixels. onLayout overwrites it each time, so the starting zero is
     * never used for placement.
     */
    var PARENT_TOP_MARGIN = DensityUtils.dpToPx(0)

    /**
     * The four create calls run in row order, so the children are added top to bottom.
     */
    init {
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    fun createPageTitleTextView() {
        pageTitleTextView = TextView(context)
        pageTitleTextView?.id = R.id.page_title

        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(pageTitleTextView!!, R.style.GettingStartedTitleSemiBold)
        pageTitleTextView?.text = context.resources.getString(R.string.getting_started_first_page_title)

        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text

        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_first_title)

        addView(titleTextView)
    }

    fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text

        infoTextView?.gravity = Gravity.CENTER

        infoTextView?.text = context.resources.getString(R.string.getting_started_first_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // The 100 dp body row fits at most four lines, and any further text is dropped.
        infoTextView?.maxLines = 4

        addView(infoTextView)
    }

    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.setId(R.id.learn_more_button)

        learnMoreButton?.gravity = Gravity.CENTER

        learnMoreButton?.text = context.resources.getString(R.string.learn_more_button)
        learnMoreButton?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))

        addView(learnMoreButton)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // The raw specs become the measured size as given. The children get no measure call,
        // because onLayout assigns their bounds directly.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        val centerWidth: Int = (width - DensityUtils.dpToPx(256)) / 2

        // If the view is wider than tall, the offset is half the width minus 160 dp. That goes
        // below zero when half the width is under 160 dp, so the title row then starts above the
        // view's top edge.
        if (width > height) {
            PARENT_TOP_MARGIN = width / 2 - DensityUtils.dpToPx(160)
        } else {
            PARENT_TOP_MARGIN = width / 2 + DensityUtils.dpToPx(50)
        }

        // Rows are 50, 50, 100 and 50 dp tall, so the whole stack spans 250 dp below the offset.
        pageTitleTextView?.layout(0, PARENT_TOP_MARGIN, width, PARENT_TOP_MARGIN + DensityUtils.dpToPx(50))
        titleTextView?.layout(0, PARENT_TOP_MARGIN + DensityUtils.dpToPx(50), width, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50))
        infoTextView?.layout(0, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50), width, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50) + DensityUtils.dpToPx(100))
        learnMoreButton?.layout(0, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50) + DensityUtils.dpToPx(100), width, PARENT_TOP_MARGIN + 3 * DensityUtils.dpToPx(50) + DensityUtils.dpToPx(100))
    }
}

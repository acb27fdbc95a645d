/*
 * Shows the fourth onboarding page: four full-width, centered text views filled from that page's
 * string resources. The views are created in init and then positioned in onLayout. onLayout
 * computes a top offset from the view's width and orientation, stores it in PARENT_TOP_MARGIN, and
 * stacks the rows below it using fixed dp heights.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

class GettingStartedFourthPageUI(context: Context) : FrameLayout(context) {
    /**
     * These are public vars, so onLayout uses safe calls and simply skips any view that has been
     * set to null.
     */
    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null

    var PARENT_TOP_MARGIN = DensityUtils.dpToPx(0)

    /**
     * Each call adds one child, in the same order the rows appear on screen.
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
        pageTitleTextView?.text = context.resources.getString(R.string.getting_started_fourth_page_title)

        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text

        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_fourth_title)

        addView(titleTextView)
    }

    fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text

        infoTextView?.gravity = Gravity.CENTER

        infoTextView?.text = context.resources.getString(R.string.getting_started_fourth_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // A row 100 dp high holds the body text, and lines past the fourth are cut off.
        infoTextView?.maxLines = 4

        addView(infoTextView)
    }

    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.id = R.id.learn_more_button

        learnMoreButton?.gravity = Gravity.CENTER

        learnMoreButton?.text = context.resources.getString(R.string.learn_more_button)
        learnMoreButton?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))

        addView(learnMoreButton)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // The measure specs are stored unchanged as this view's size, and the children are left
        // unmeasured. Their bounds come only from onLayout.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        val centerWidth: Int = (width - DensityUtils.dpToPx(256)) / 2

        // For a 1000 px wide, 600 px tall view the offset is 500 px minus 160 dp. When the view is
        // taller than wide it is half the width plus 50 dp instead, for example 300 px plus 50 dp
        // at 600 by 1000 px.
        if (width > height) {
            PARENT_TOP_MARGIN = width / 2 - DensityUtils.dpToPx(160)
        } else {
            PARENT_TOP_MARGIN = width / 2 + DensityUtils.dpToPx(50)
        }

        // Each row starts where the previous one ends. With offset m, the title spans m to m+50
        // dp, the subtitle ends at m+100 dp, the body at m+200 dp and the label at m+250 dp.
        pageTitleTextView?.layout(0, PARENT_TOP_MARGIN, width, PARENT_TOP_MARGIN + DensityUtils.dpToPx(50))
        titleTextView?.layout(0, PARENT_TOP_MARGIN + DensityUtils.dpToPx(50), width, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50))
        infoTextView?.layout(0, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50), width, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50) + DensityUtils.dpToPx(100))
        learnMoreButton?.layout(0, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50) + DensityUtils.dpToPx(100), width, PARENT_TOP_MARGIN + 3 * DensityUtils.dpToPx(50) + DensityUtils.dpToPx(100))
    }
}

/*
 * Builds a fixed onboarding page from four centred TextViews: a page title, a subtitle, a body
 * text and a learn-more link. Init creates the views and adds them. Each onLayout pass first
 * recomputes PARENT_TOP_MARGIN from the current width and orientation, then stacks the four rows
 * below that offset, each row spanning the full width.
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

import org.jetbrains.anko.textColor

class GettingStartedThirdPageUI(context: Context) : FrameLayout(context) {

    /**
     * Top offset of the first row. The start of every onLayout call overwrites it, so a value set
     * from outside does not survive a layout pass.
     */
    var PARENT_TOP_MARGIN = DensityUtils.dpToPx(0)

    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null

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
        pageTitleTextView?.text = context.resources.getString(R.string.getting_started_third_page_title)
        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_third_title)
        addView(titleTextView)
    }

    fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(R.string.getting_started_third_text)
        infoTextView?.let { it.textColor = ContextCompat.getColor(context, R.color.color_black) }
        // The body shows at most four lines. However much text there is, onLayout gives this view
        // a band exactly dpToPx(100) high.
        infoTextView?.maxLines = 4
        addView(infoTextView)
    }

    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.id = R.id.learn_more_button
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(R.string.learn_more_button)
        learnMoreButton?.let { it.textColor = ContextCompat.getColor(context, R.color.app_main_color) }
        addView(learnMoreButton)
    }

    /**
     * Reports the incoming spec integers as the measured size and does not measure any child. The
     * children get their bounds only from onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val fillHorizontalMargin = (width - DensityUtils.dpToPx(256)) / 2
        // height here is the view's own height property, because onLayout declares no local of
        // that name. A view wider than tall starts the stack dpToPx(160) above mid-width;
        // otherwise it starts dpToPx(50) below mid-width.
        if(width > height) {
            PARENT_TOP_MARGIN = width / 2 - DensityUtils.dpToPx(160)
        } else {
            PARENT_TOP_MARGIN = width / 2 + DensityUtils.dpToPx(50)
        }

        // With R = dpToPx(50), the rows are title [P, P+R], subtitle [P+R, P+2R], body [P+2R,
        // P+2R+dpToPx(100)] and the link one more R below. For example, portrait with width 1000,
        // R = 150 and dpToPx(100) = 300 gives P = 650 and row tops 650, 800, 950 and 1250, with
        // the stack ending at 1400.
        pageTitleTextView?.layout(0, PARENT_TOP_MARGIN, width, PARENT_TOP_MARGIN + DensityUtils.dpToPx(50))
        titleTextView?.layout(0, PARENT_TOP_MARGIN +  DensityUtils.dpToPx(50), width, PARENT_TOP_MARGIN +  DensityUtils.dpToPx(50) * 2)
        infoTextView?.layout(0, PARENT_TOP_MARGIN +  DensityUtils.dpToPx(50) * 2, width, PARENT_TOP_MARGIN +  DensityUtils.dpToPx(50) * 2 + DensityUtils.dpToPx(100))
        learnMoreButton?.layout(0, PARENT_TOP_MARGIN +  DensityUtils.dpToPx(50) * 2 + DensityUtils.dpToPx(100), width, PARENT_TOP_MARGIN +  DensityUtils.dpToPx(50) * 3 + DensityUtils.dpToPx(100))
    }
}

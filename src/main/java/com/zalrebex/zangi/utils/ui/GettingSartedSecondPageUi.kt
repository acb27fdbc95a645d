/*
 * Builds one onboarding page as a full-width column of four centered text views whose strings come
 * from the second-page resources. The constructor creates and adds the views in top-to-bottom
 * order. onLayout then places them by hand below a top offset, which it recomputes on every pass
 * and keeps in PARENT_TOP_MARGIN. Fixed dp row heights, not child measurement, decide where each
 * view lands.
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

class GettingSartedSecondPageUi(context: Context) : FrameLayout(context) {
    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null

    /**
     * Pixel offset of the first row. The initial zero is replaced on each onLayout pass, using the
     * width and height of that pass.
     */
    var PARENT_TOP_MARGIN = DensityUtils.dpToPx(0)

    /**
     * Creation order sets both the child index order and the top-to-bottom row order used in
     * onLayout.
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
        pageTitleTextView?.text = context.resources.getString(R.string.getting_started_second_page_title)

        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text

        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_second_title)

        addView(titleTextView)
    }

    fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text

        infoTextView?.gravity = Gravity.CENTER

        infoTextView?.text = context.resources.getString(R.string.getting_started_second_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // Its row is 100 dp tall, and text beyond the fourth line is cut off.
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

        // The specs are passed straight through and no child is measured here, so child sizes come
        // only from the bounds set in onLayout.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        val centerWidth: Int = (width - DensityUtils.dpToPx(256)) / 2

        // Only the width sets the offset, and the orientation chooses the shift. A 1000 by 600 px
        // view gets 500 px minus 160 dp, while a 600 by 1000 px view gets 300 px plus 50 dp.
        if (width > height) {
            PARENT_TOP_MARGIN = width / 2 - DensityUtils.dpToPx(160)
        } else {
            PARENT_TOP_MARGIN = width / 2 + DensityUtils.dpToPx(50)
        }

        // From offset m the rows end at m+50 dp, m+100 dp, m+200 dp and m+250 dp, and each spans
        // the full width from x = 0.
        pageTitleTextView?.layout(0, PARENT_TOP_MARGIN, width, PARENT_TOP_MARGIN + DensityUtils.dpToPx(50))
        titleTextView?.layout(0, PARENT_TOP_MARGIN + DensityUtils.dpToPx(50), width, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50))
        infoTextView?.layout(0, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50), width, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50) + DensityUtils.dpToPx(100))
        learnMoreButton?.layout(0, PARENT_TOP_MARGIN + 2 * DensityUtils.dpToPx(50) + DensityUtils.dpToPx(100), width, PARENT_TOP_MARGIN + 3 * DensityUtils.dpToPx(50) + DensityUtils.dpToPx(100))
    }
}

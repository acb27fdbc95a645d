/*
 * Builds an onboarding screen in code: a FrameLayout with a full-size ViewPager, a Lottie
 * animation above it, and a bottom strip holding a back button, page dots and a next button. The
 * constructor creates the children in a fixed order and adds each one directly to the frame.
 * onMeasure gives every child a fixed size or one derived from the width, and onLayout places each
 * child by explicit coordinates, not by layout params. The tablet flag only changes the side
 * margins of the two buttons.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import com.rd.PageIndicatorView
import com.rd.animation.type.AnimationType

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor

class GettingStartedScreenUI : FrameLayout {
    /**
     * Each child field is filled by its create method during construction, so it is non-null
     * afterwards unless reassigned.
     */
    var viewPager : ViewPager? = null
    var animationView : LottieAnimationView? = null
    var previewBtn : TextView? = null
    var pageIndicator : PageIndicatorView? = null
    var nextBtn : TextView? = null
    var pageLiner : LinearLayout? = null
    /**
     * Side of the square animation box in pixels, used both to measure the animation and to center
     * it horizontally in onLayout.
     */
    val ANIMATION_VIEW_SIZE = DensityUtils.dpToPx(220)
    /**
     * Read in onLayout: when true, the buttons sit 60dp from the side edges, otherwise 10dp.
     */
    var isTablet = false

    constructor(context: Context,isTablet: Boolean) : super(context){
        this.isTablet = isTablet
        // A FrameLayout draws later children on top, so adding the pager first keeps the animation
        // and bottom controls visible above it.
        createViewPager()
        createAnimationView()
        createPreviewBtn()
        createPageIndicator()
        createNextBtn()
    }

    fun createViewPager() {
        viewPager = ViewPager(context).apply{
            // Android saves and restores view state by id, and fragment pager adapters also need
            // the pager to have one.
            id = R.id.view_pager
           }
        this.addView(viewPager)
    }

    fun createAnimationView() {
        animationView = LottieAnimationView(context).apply {
            // Plays once instead of repeating; no animation source is assigned here.
            loop(false)
        }
        this.addView(animationView)
    }

    fun createPreviewBtn() {
        previewBtn = TextView(context).apply{
            id = R.id.preview_button_id
            maxLines = 1
            textColor = ContextCompat.getColor(context, R.color.app_main_color)
            textSize = 18f
            // Icon on the left and no text set, so the button shows only the arrow unless text is
            // assigned elsewhere.
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.prev,0,0,0)
        }

        this.addView(previewBtn)
    }

    fun createPageIndicator() {
        pageLiner = LinearLayout(context) .apply {
            // these layout params are built but never assigned to the view
            FrameLayout.LayoutParams(matchParent, matchParent).apply {
                gravity = Gravity.CENTER
            }
            gravity = Gravity.CENTER
        }

        pageIndicator = PageIndicatorView(context).apply {
            id = R.id.pager_indicator
            setAnimationType(AnimationType.SLIDE);
            // Dynamic counting is off and the count is set to four below, so the dots do not
            // follow the pager's page count.
            setDynamicCount(false);
            setInteractiveAnimation(true);
            setSelectedColor(ContextCompat.getColor(context, R.color.app_main_color))
            setUnselectedColor(ContextCompat.getColor(context, R.color.app_gray_4))
            setPadding(20);
            setCount(4)
            radius = 3
        }
        // The indicator sits inside a centering LinearLayout so the dots stay centered within the
        // middle slot that onLayout gives the wrapper.
        pageLiner?.addView(pageIndicator)

        this.addView(pageLiner)
    }

    fun createNextBtn() {
        nextBtn = TextView(context).apply{
            id = R.id.next_button_id
            // Icon on the right, mirroring the previous button.
            setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.next,0)
            maxLines = 1
            textColor = ContextCompat.getColor(context, R.color.app_main_color)
            textSize = 18f
            gravity = Gravity.CENTER
            setTypeface(Typeface.DEFAULT_BOLD)
        }

        this.addView(nextBtn)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the sizes are read; the parent's modes are ignored when building the child specs.
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        viewPager?.let {
            // The pager gets exactly the full height and at most the full width.
            val widthMeasure = View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.AT_MOST)
            val heightMeasure = View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY)
            it.measure(widthMeasure, heightMeasure)
        }


        animationView?.let {
            val widthMeasure = View.MeasureSpec.makeMeasureSpec(ANIMATION_VIEW_SIZE, View.MeasureSpec.AT_MOST)
            val heightMeasure = View.MeasureSpec.makeMeasureSpec(ANIMATION_VIEW_SIZE, View.MeasureSpec.EXACTLY)
            it.measure(widthMeasure, heightMeasure)
        }


        previewBtn?.let {
            val widthMeasure = View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), View.MeasureSpec.AT_MOST)
            val heightMeasure = View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), View.MeasureSpec.EXACTLY)
            it.measure(widthMeasure, heightMeasure)
        }

        pageLiner?.let {
            // Half the width, matching the width/4 to 3*width/4 slot that onLayout gives the
            // wrapper.
            val widthMeasure = View.MeasureSpec.makeMeasureSpec(widthSize/2, View.MeasureSpec.EXACTLY)
            val heightMeasure = View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), View.MeasureSpec.EXACTLY)
           it.measure(widthMeasure, heightMeasure)
        }

        nextBtn?.let {
            // Equals half the width plus 30dp; for widthSize 1080 it is 1080 - (540 - dpToPx(30))
            // = 540 + dpToPx(30).
            val widthMeasure = View.MeasureSpec.makeMeasureSpec(widthSize - (widthSize/2 - DensityUtils.dpToPx(30)), View.MeasureSpec.EXACTLY)
            val heightMeasure = View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), View.MeasureSpec.EXACTLY)
            it.measure(widthMeasure, heightMeasure)
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var height = bottom - top
        var width = right - left
        var top1 = 0
        viewPager?.layout(0, 0, width, height)
        // In landscape (width > height) the animation starts at the top edge; in portrait its top
        // is derived from the width through pxToDp.
        top1 = if (width > height) {
             0
        }else {
            MediaUtils.pxToDp(width/2 -  DensityUtils.dpToPx(100))
        }
        // Centers the box horizontally; with width 1080 and a 660px box, left is 210 and right is
        // 870.
        var layoutLeft = (width - ANIMATION_VIEW_SIZE) / 2
        animationView?.layout(layoutLeft,  top1, layoutLeft + ANIMATION_VIEW_SIZE, top1 + ANIMATION_VIEW_SIZE)

        // Buttons and indicator share one band from 46dp to 18dp above the bottom edge; the
        // previous button ends at width/4 and the next button starts at 3*width/4, which is 270
        // and 810 for width 1080.
        if (isTablet) {
            previewBtn?.layout(DensityUtils.dpToPx(60), height - DensityUtils.dpToPx(46), (width/4), height - DensityUtils.dpToPx(18))
            nextBtn?.layout((width/4 + width/2), height - DensityUtils.dpToPx(46), width - DensityUtils.dpToPx(60), height - DensityUtils.dpToPx(18))
        } else {
            previewBtn?.layout(DensityUtils.dpToPx(10), height - DensityUtils.dpToPx(46), (width/4), height - DensityUtils.dpToPx(18))
            nextBtn?.layout((width/4 + width/2), height - DensityUtils.dpToPx(46), width - DensityUtils.dpToPx(10), height - DensityUtils.dpToPx(18))
        }



        // Fills the middle half between the two buttons, so the dots sit between them without
        // overlapping.
        pageLiner?.layout((width/4) , height - DensityUtils.dpToPx(46),  (width/4 + width/2) , height - DensityUtils.dpToPx(18))

    }
}

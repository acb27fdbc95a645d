/*
 * Lays out a full-screen onboarding screen. A ViewPager fills the whole view. Drawn over it are a
 * Lottie animation, a bottom bar (previous button, a four-dot page indicator, next button) and a
 * close icon. Init creates each child once; onMeasure gives each a fixed or parent-relative spec;
 * onLayout places every child by explicit arithmetic on the view's width and height. isTablet only
 * changes how far the two bottom buttons sit from the side edges.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import com.rd.PageIndicatorView
import com.rd.animation.type.AnimationType

import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

/**
 * isTablet is read again on each onLayout pass, so a new value applies from the next layout.
 */
class WhyZangiFragmentActivityUI(context: Context, var isTablet: Boolean) : FrameLayout(context) {

    var viewPager: ViewPager? = null
    var animationView: LottieAnimationView? = null
    var previewBtn: TextView? = null
    var pageIndicator: PageIndicatorView? = null
    var nextBtn: TextView? = null
    var closeImageView: ImageView? = null
    var pageLiner: LinearLayout? = null

    /**
     * A FrameLayout draws its children in the order they were added. The ViewPager goes in first,
     * so it sits beneath the animation, the buttons and the close icon.
     */
    init {
        createViewPager()
        createAnimationView()
        createPreviewBtn()
        createPageIndicator()
        createNextBtn()
        createCloseImageView()
    }

    fun createViewPager() {
        viewPager = ViewPager(context)
        viewPager?.id = R.id.view_pager
        addView(viewPager)
    }

    fun createAnimationView() {
        animationView = LottieAnimationView(context)
        // Plays the animation once instead of repeating it.
        animationView?.loop(false)
        addView(animationView)
    }

    fun createPreviewBtn() {
        previewBtn = TextView(context)
        previewBtn?.id = R.id.preview_button_id
        previewBtn?.maxLines = 1
        previewBtn?.let { it.textColor = ContextCompat.getColor(context, R.color.app_main_color) }
        previewBtn?.textSize = 16f
        previewBtn?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.prev, 0, 0, 0)
        addView(previewBtn)
    }

    fun createPageIndicator() {
        // The indicator sits inside a LinearLayout with centre gravity. This keeps it in the
        // middle of the half-width slot that onLayout gives the wrapper.
        pageLiner = LinearLayout(context)
        val linerParams = LayoutParams(wrapContent, wrapContent)
        linerParams.gravity = Gravity.CENTER
        pageLiner?.gravity = Gravity.CENTER

        pageIndicator = PageIndicatorView(context)
        pageIndicator?.id = R.id.pager_indicator
        pageIndicator?.setAnimationType(AnimationType.SLIDE)
        pageIndicator?.setDynamicCount(false)
        pageIndicator?.setInteractiveAnimation(true)
        pageIndicator?.setSelectedColor(ContextCompat.getColor(context, R.color.app_main_color))
        pageIndicator?.setUnselectedColor(ContextCompat.getColor(context, R.color.app_gray_4))
        pageIndicator?.setPadding(20)
        pageIndicator?.setCount(4)
        pageIndicator?.setRadius(3)
        pageLiner?.addView(pageIndicator)
        addView(pageLiner)
    }

    fun createNextBtn() {
        nextBtn = TextView(context)
        nextBtn?.id = R.id.next_button_id
        nextBtn?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next, 0)
        nextBtn?.maxLines = 1
        nextBtn?.let { it.textColor = ContextCompat.getColor(context, R.color.app_main_color) }
        nextBtn?.textSize = 16f
        addView(nextBtn)
    }

    fun createCloseImageView() {
        closeImageView = ImageView(context)
        closeImageView?.id = R.id.close_button
        closeImageView?.let { it.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.cancel_button) }
        addView(closeImageView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Each child gets its own spec, in dpToPx units: the pager is held to the full height, the
        // animation to 220 high, and the buttons and indicator wrapper to a 30-high row. The close
        // icon gets an exact 25 square. These heights match the bands onLayout assigns.
        viewPager?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        animationView?.measure(MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(220), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(220), MeasureSpec.EXACTLY))
        previewBtn?.measure(MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), MeasureSpec.EXACTLY))
        pageLiner?.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), MeasureSpec.EXACTLY))
        nextBtn?.measure(MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), MeasureSpec.EXACTLY))
        closeImageView?.measure(MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(25), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(25), MeasureSpec.EXACTLY))

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val height = b - t
        val width = r - l

        viewPager?.layout(0, 0, width, height)
        // Centres the 220-wide square horizontally. For example, width 1000 with dpToPx(220) = 660
        // gives left 170 and right 830.
        val animationViewLeft = (width - DensityUtils.dpToPx(220)) / 2
        // In portrait the animation is pushed down; in landscape it sits at the top
        val animationViewTop = if(width <= height) width / 2 - DensityUtils.dpToPx(100) else 0
        animationView?.layout(animationViewLeft, animationViewTop, animationViewLeft + DensityUtils.dpToPx(220), animationViewTop + DensityUtils.dpToPx(220))

        if(isTablet) {
            // The bottom band runs from height-dpToPx(46) to height-dpToPx(16), 30 units high. The
            // previous button spans from the side inset to width/4, and the next button spans from
            // width/2+width/4 to width minus the same inset: 60 on tablets, 10 otherwise. For
            // example, width 1000 with dpToPx(10) = 30 gives previous 30..250 and next 750..970.
            previewBtn?.layout(DensityUtils.dpToPx(60), height - DensityUtils.dpToPx(46), width / 4, height - DensityUtils.dpToPx(16))
            nextBtn?.layout(width / 2 + width / 4, height - DensityUtils.dpToPx(46), width / 2 + width / 4 + width / 4 - DensityUtils.dpToPx(60), height -  DensityUtils.dpToPx(16))
        } else {
            previewBtn?.layout(DensityUtils.dpToPx(10), height - DensityUtils.dpToPx(46), width / 4, height - DensityUtils.dpToPx(16))
            nextBtn?.layout(width / 2 + width / 4, height - DensityUtils.dpToPx(46), width / 2 + width / 4 + width / 4 - DensityUtils.dpToPx(10), height -  DensityUtils.dpToPx(16))
        }
        // The wrapper takes the middle half, so its edges meet both buttons exactly. With integer
        // division, width 1002 gives 250..751, and 751 is also where the next button starts.
        pageLiner?.layout(width / 4, height - DensityUtils.dpToPx(46), width / 4 + width / 2, height - DensityUtils.dpToPx(16))
        // The close icon is the 25 square from its measure spec, set 16 in from the top and right
        // edges.
        closeImageView?.layout(width - DensityUtils.dpToPx(25) - DensityUtils.dpToPx(16), DensityUtils.dpToPx(16), width - DensityUtils.dpToPx(16), DensityUtils.dpToPx(16) + DensityUtils.dpToPx(25))
    }
}

/*
 * Draws one row of the room settings list as a hand-laid-out ViewGroup. The row has a title on one
 * side, a description on the other and a one-pixel divider along the bottom. A looping Lottie
 * spinner is added beside the description only once an item needs it. An adapter calls
 * configureItem with a RoomSettingsItem, which fills the texts, starts or stops the spinner and
 * sets isEnabled. The next measure pass sizes the children, and onLayout mirrors their positions
 * when the is_rtl resource is true. Taps go through onItemClicked to the listener given at
 * construction, which receives this row so it can read source and position.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import androidx.core.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.utils.MessageFileHelper
import com.pcglobalco.bingotelapp.R

class RoomSettingsAdapterItem(
        context: Context, delegate: RoomSettingsAdapterItemListener
) : ViewGroup(context), RoomSettingsAdapterItemListener {
    private val textView = TextView(context)
    private val descTextView = TextView(context)
    private val dividerView = View(context)

    /**
     * Backing field for the spinner, which stays null until an item first needs it; measure and
     * layout test this field so they never create the view themselves.
     */
    private var _progressBar: LottieAnimationView? = null

    /**
     * Reading this property creates the spinner, loads its animation and adds it as a child on
     * first access, so read it only where creating the view is intended; once added, the spinner
     * is never removed.
     */
    private val progressBar: LottieAnimationView
        get() {
            if (_progressBar == null) {
                _progressBar = LottieAnimationView(context)
                _progressBar?.setAnimation("blue_loading_animation.json")
                addView(_progressBar)
            }
            return _progressBar!!
        }

    /**
     * Fixed row height; onMeasure ignores the parent's height spec and always reports this value.
     */
    private val itemHeight = DensityUtils.dpToPx(52)
    /**
     * Direction comes from a resource flag rather than the view's layout direction; if resources
     * is null the row lays out left to right.
     */
    private val isRtl = context.resources?.getBoolean(R.bool.is_rtl) ?: false

    private val progressBarWidth = DensityUtils.dpToPx(30)
    private val progressBarLeftMargin = DensityUtils.dpToPx(10)

    private val delegate: RoomSettingsAdapterItemListener = delegate

    /**
     * Set by configureItem; reading it before the first configureItem throws, so a listener should
     * only read it from a row that has been bound.
     */
    lateinit var source: RoomSettingsItem
    /**
     * Adapter position of the bound item, kept so a click can be mapped back to its data.
     */
    var position: Int = 0

    init {

        textView.textSize = 16f
        textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        textView.maxLines = 1
        addView(textView)

        descTextView.textSize = 14f
        descTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        descTextView.maxLines = 1
        addView(descTextView)

        dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
        addView(dividerView)

        // The tap goes through this row's own listener method, which hands the row itself to
        // delegate.
        setOnClickListener { this@RoomSettingsAdapterItem.onItemClicked(this@RoomSettingsAdapterItem) }

        // Resolving the theme's selectableItemBackground with resolveRefs set to true fills
        // resourceId with the drawable that gives the row the platform's pressed feedback.
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    /**
     * Each text view gets an exact height equal to its measured text height plus 5 dp. The divider
     * is measured 1 px tall at the given width spec, and the row always takes that width and
     * itemHeight.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        textView.measure(
                View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(
                        MessageFileHelper.measureTextHeight(textView.text.toString(), textView.paint) + DensityUtils.dpToPx(5),
                        View.MeasureSpec.EXACTLY
                )
        )

        descTextView.measure(
                View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(
                        MessageFileHelper.measureTextHeight(descTextView.text.toString(), descTextView.paint) + DensityUtils.dpToPx(5),
                        View.MeasureSpec.EXACTLY
                )
        )

        // Measuring only when the backing field is set avoids creating the spinner here; when
        // present it is fixed at 30 dp square.
        if (_progressBar != null) {
            progressBar.measure(
                    View.MeasureSpec.makeMeasureSpec(progressBarWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(progressBarWidth, View.MeasureSpec.EXACTLY)
            )
        }

        dividerView.measure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY)
        )

        setMeasuredDimension(
                widthMeasureSpec,
                itemHeight
        )
    }

    /**
     * Children are centred vertically by halving the leftover height, so a 60 px tall view in a
     * 156 px row gets a top of (156 - 60) / 2 = 48 px.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        val textTop = (measuredHeight - textView.measuredHeight) / 2

        // In right-to-left mode the description sits at the left edge, the spinner sits 10 dp to
        // its right, and the title lies against the right edge.
        if (isRtl) {
            var top = (measuredHeight - descTextView.measuredHeight) / 2
            descTextView.layout(0, top, descTextView.measuredWidth, top + descTextView.measuredHeight)
            if (_progressBar != null) {
                top = (measuredHeight - progressBar.measuredHeight) / 2
                val left = descTextView.measuredWidth + progressBarLeftMargin
                progressBar.layout(left, top, left + progressBar.measuredWidth, top + progressBar.measuredHeight)
            }
            var left = measuredWidth - textView.measuredWidth
            textView.layout(left, top, left + textView.measuredWidth, top + textView.measuredHeight)
        } else {
            // In left-to-right mode the title starts at x = 0 and the description is flush right.
            textView.layout(0, textTop, textView.measuredWidth, textTop + textView.measuredHeight)
            if (_progressBar != null) {
                val top = (measuredHeight - progressBar.measuredHeight) / 2
                // The spinner ends two margins before the description: with width 1080,
                // description 200, spinner 90 and margin 30, left = 1080 - 200 - 90 - 60 = 730, so
                // the spinner ends at 820 and the description starts at 880.
                val left = measuredWidth - descTextView.measuredWidth - progressBar.measuredWidth - progressBarLeftMargin * 2
                progressBar.layout(left, top, left + progressBar.measuredWidth, top + progressBar.measuredHeight)
            }
            val top = (measuredHeight - descTextView.measuredHeight) / 2
            val left = measuredWidth - descTextView.measuredWidth
            descTextView.layout(left, top, left + descTextView.measuredWidth, top + descTextView.measuredHeight)
        }

        // The divider occupies the row's last pixel line, which underlines the whole item in
        // either direction.
        val top = measuredHeight - dividerView.measuredHeight
        dividerView.layout(0, top, dividerView.measuredWidth, top + dividerView.measuredHeight)
    }

    /**
     * A loading item creates the spinner on demand and loops it. A non-loading item only touches a
     * spinner that already exists, so rows that never load never create one.
     */
    fun configureItem(position: Int, item: RoomSettingsItem) {
        this.position = position
        this.source = item
        textView.text = item.getText()
        descTextView.text = item.getDescription()
        if (item.isLoading()) {
            DensityUtils.setViewVisibility(progressBar, false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else {
            if (_progressBar != null) {
                DensityUtils.setViewVisibility(progressBar, true)
                progressBar.loop(false)
                progressBar.cancelAnimation()
            }
        }
        // A disabled row still draws, but as a disabled View it does not turn taps into clicks.
        isEnabled = item.isEnabled()
    }

    /**
     * Forwards the tap unchanged to the listener given at construction.
     */
    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        delegate.onItemClicked(item)
    }
}

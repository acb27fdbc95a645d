/*
 * Builds one settings row with a title, an ellipsized description and a switch, each placed by
 * hand for left-to-right or right-to-left text. Construction creates the three children and tints
 * the switch. An adapter then calls configureItem on each bind, which copies the enabled, checked
 * and loading state from a RoomMemberItem. A switch toggle by the user goes to onChanged, which
 * the class gets from the delegate passed to its constructor. A looping loading animation is
 * created only once some bound item is loading, and it then stays a child for later binds.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.appcompat.widget.SwitchCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.DensityUtils.dp
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.textColor

/**
 * Kotlin interface delegation forwards the AdminSwitchListener members, including the onChanged
 * used by the switch listener, to delegate.
 */
class RoomMembersAdapterAdminItem(context: Context, delegate: AdminSwitchListener) :
        ViewGroup(context), AdminSwitchListener by delegate {
    /**
     * Null until getProgressBar is first called. Measure and layout check this field directly, so
     * they never create the indicator themselves.
     */
    private var _progressBar: LottieAnimationView? = null
    var switcher: SwitchCompat
    /**
     * Set by configureItem; nothing in this class reads it.
     */
    var position: Int = 0
    private val allMembersTextView = TextView(context)
    private val switcherTextView: TextView
    /**
     * Read once at construction, and false when resources are unavailable.
     */
    private var isRtl: Boolean = context.resources?.getBoolean(R.bool.is_rtl) ?: false
    private val progressBarWidth: Int = dp(30)
    private val progressBarLeftMargin = dp(10)

    init {
        allMembersTextView.id = R.id.chat_admin_all_members_tv
        allMembersTextView.text = context.getString(R.string.room_members_all_members_admin)
        allMembersTextView.textSize = 16F
        allMembersTextView.textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
        addView(allMembersTextView)

        switcherTextView = TextView(context)
        switcherTextView.id = R.id.chat_admin_switcher_tv
        switcherTextView.text = context.getString(R.string.room_members_all_members_admin_discription)
        switcherTextView.textSize = 14F
        switcherTextView.ellipsize = TextUtils.TruncateAt.END
        switcherTextView.textColor = ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page)
        addView(switcherTextView)

        switcher = SwitchCompat(context)
        // Index 0 is the unchecked state and index 1 the checked state. The same state array also
        // drives the track, so unchecked gives a white thumb on an app_gray_4 track and checked
        // gives an app_main_color thumb on an app_main_color_transparent_50 track.
        val thumbStates = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val thumbColors = intArrayOf(ContextCompat.getColor(context, R.color.color_white),
                ContextCompat.getColor(context, R.color.app_main_color))
        val trackColors = intArrayOf(ContextCompat.getColor(context, R.color.app_gray_4),
                ContextCompat.getColor(context, R.color.app_main_color_transparent_50))
        DrawableCompat.setTintList(DrawableCompat.wrap(switcher.thumbDrawable!!), ColorStateList(thumbStates, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(switcher.trackDrawable!!), ColorStateList(thumbStates, trackColors))
        setSwitcherListener()
        addView(switcher)
    }

    // The loading indicator is created and added on first use only
    private fun getProgressBar(): LottieAnimationView {
        val pb = _progressBar
        if (pb != null) {
            return pb
        }
        val pb2 = LottieAnimationView(context)
        _progressBar = pb2
        pb2.setAnimation("blue_loading_animation.json")
        this.addView(pb2)
        return pb2
    }



    /**
     * The switch gets exactly dp(50) of width. The row height is the title height plus the
     * description height plus dp(40), of which onLayout puts dp(10) above the switch row.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        _progressBar?.apply {
            getProgressBar().measure(View.MeasureSpec.makeMeasureSpec(progressBarWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(progressBarWidth, View.MeasureSpec.EXACTLY))
        }
        allMembersTextView.measure(View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dp(50), View.MeasureSpec.AT_MOST))

        switcher.measure(View.MeasureSpec.makeMeasureSpec(dp(50), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dp(30), View.MeasureSpec.AT_MOST))
        // The description width is capped at the spec size minus the switch, dp(10) and dp(20).
        // For a 1080 px row where dp(50) is 150 px, the cap is 1080 − 150 − 30 − 60 = 840 px.
        switcherTextView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec) - switcher.measuredWidth - progressBarLeftMargin - dp(20),
                View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(dp(200), View.MeasureSpec.AT_MOST))
        setMeasuredDimension(widthMeasureSpec, allMembersTextView.measuredHeight + dp(20) +
                switcherTextView.measuredHeight + dp(20))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Right-to-left mirrors the row: both texts are right-aligned, and the switch and
        // indicator sit at the left edge.
        if (isRtl) {
            _progressBar?.apply {
                getProgressBar().layout(0, 0, 0 + getProgressBar().measuredWidth,
                        0 + getProgressBar().measuredHeight)
            }
            val allMembersTextViewLeft = measuredWidth - allMembersTextView.measuredWidth
            allMembersTextView.layout(allMembersTextViewLeft, 0, allMembersTextViewLeft + allMembersTextView.measuredWidth,
                    0 + allMembersTextView.measuredHeight)
            // The switch and the description share one top, dp(10) below the title.
            val switcherAndTvCenter = allMembersTextView.measuredHeight + dp(10)
            val switcherTextLeft = measuredWidth - switcherTextView.measuredWidth
            switcherTextView.layout(switcherTextLeft, switcherAndTvCenter, switcherTextLeft + switcherTextView.measuredWidth,
                    switcherAndTvCenter + switcherTextView.measuredHeight)
            switcher.layout(0, switcherAndTvCenter, 0 + switcher.measuredWidth, switcherAndTvCenter + switcher.measuredHeight)
        } else {
            allMembersTextView.layout(0, 0, 0 + allMembersTextView.measuredWidth, 0 + allMembersTextView.measuredHeight)
            _progressBar?.apply {
                // Left-to-right puts the indicator at the top right, dp(10) in from the edge, over
                // the title line.
                val progressBarLeft = this@RoomMembersAdapterAdminItem.measuredWidth - getProgressBar().measuredWidth - progressBarLeftMargin
                getProgressBar().layout(progressBarLeft, 0,
                        progressBarLeft + getProgressBar().measuredWidth, 0 + getProgressBar().measuredHeight)
            }
            val switcherAndTvCenter = allMembersTextView.measuredHeight + dp(10)
            switcherTextView.layout(0, switcherAndTvCenter, right - switcher.measuredWidth,
                    switcherAndTvCenter + switcherTextView.measuredHeight)
            val switcherLeft = measuredWidth - switcher.measuredWidth
            switcher.layout(switcherLeft, switcherAndTvCenter, switcherLeft + switcher.measuredWidth,
                    switcherAndTvCenter + switcher.measuredHeight)
        }
    }

    /**
     * setSwitcherListener runs only after the state is copied. This keeps the isChecked write from
     * reaching onChanged, and it is what restores user toggles after each bind.
     */
    fun configureItem(position: Int, item: RoomMemberItem) {
        this.position = position
        // Detach the listener so the programmatic state change is not reported
        switcher.setOnCheckedChangeListener(null)
        switcher.isEnabled = item.isEnabled

        switcher.isChecked = item.isChecked
        // A loading item creates the indicator if needed, loops it and starts it, and setViewShown
        // gets false. Otherwise an indicator that already exists gets true and is stopped. A row
        // that never saw a loading item gets no indicator at all.
        when {
            item.isLoading -> {
                DensityUtils.setViewShown(getProgressBar(), false)
                getProgressBar().loop(true)
                getProgressBar().playAnimation()
            }
            _progressBar != null -> {
                DensityUtils.setViewShown(getProgressBar(), true)
                getProgressBar().loop(false)
                getProgressBar().cancelAnimation()
            }
        }
        setSwitcherListener()
    }

    /**
     * Each call replaces the switch's previous checked-change listener.
     */
    fun setSwitcherListener() {
        switcher.setOnCheckedChangeListener { _, isChecked -> onChanged(isChecked) }
    }
}

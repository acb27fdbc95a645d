/*
 * Draws one row of a room member list: an avatar, a single-line name, an optional type label, an
 * optional loading animation and a check box. The row is measured to a fixed dp(52) height and its
 * children are placed by hand for either text direction. configureItem binds a RoomMemberItem: it
 * loads the avatar by number, sets the name and label, and copies the enabled, checked and loading
 * state. A tap on the row or on the check box calls onItemClicked, a member supplied by the
 * constructor's delegate, with the current position and this view. The label and indicator are
 * built lazily, and once built they keep taking space in measure and layout on every later bind.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.DensityUtils.dp
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.MessageFileHelper
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.textColor

/**
 * Interface delegation forwards onItemClicked, which both click listeners call, to delegate.
 */
class RoomMembersAdapterItem(context: Context, delegate: RoomMembersItemClickListener) :
        ViewGroup(context), RoomMembersItemClickListener by delegate {
    /**
     * Set by configureItem. Reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var source: RoomMemberItem
    private val avatarImageView = AvatarImageView(context)
    private val nameTextView = TextView(context)
    /**
     * Null until a bound item has a type. Measure and layout check this field, so they never
     * create the label.
     */
    private var _typeTextView: TextView? = null
    private var _progressBar: LottieAnimationView? = null
    /**
     * The click listeners read this field at tap time, so a recycled row reports the position of
     * its latest bind.
     */
    private var position: Int = 0
    private var isRtl: Boolean = context.resources?.getBoolean(R.bool.is_rtl) ?: false
    val checkBox = CheckBox(context)
    private val itemHeight = dp(52)
    private val progressBarWidth = dp(30)
    private val progressBarLeftMargin = dp(10)
    /**
     * Gap between the avatar and the name, in both directions.
     */
    private val leftRightMargin = dp(18)

    // The type label is created and added on first use only
    private fun getTypeTextView(): TextView {
        val tv = _typeTextView
        if (tv != null) {
            return tv
        }
        val tv2 = TextView(context)
        _typeTextView = tv2
        tv2.textColor = ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page)
        tv2.textSize = 15f
        this.addView(tv2)
        return tv2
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

    init {
        avatarImageView.avatarSizeType = AvatarImageView.AvatarCache.AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView)

        nameTextView.textSize = 16F
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        nameTextView.maxLines = 1
        nameTextView.textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
        addView(nameTextView)

        // A tap on the check box toggles it and then reports the same callback as a tap elsewhere
        // on the row.
        checkBox.isClickable = true
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        checkBoxBackground(R.color.app_gray_3, R.color.app_main_color)
        addView(checkBox)

        checkBox.setOnClickListener {
            onItemClicked(position, this@RoomMembersAdapterItem)
        }

        setOnClickListener {
            onItemClicked(position, this@RoomMembersAdapterItem)
        }
        // Resolves the theme's selectableItemBackground, so the whole row gets the platform press
        // feedback.
        val value = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        setBackgroundResource(value.resourceId)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This SMALL size matches the avatarSizeType set in init.
        val avatarSize = AvatarImageView.getAvatarSize(AvatarImageView.AvatarCache.AvatarSizeType.SMALL)
        avatarImageView.measure(View.MeasureSpec.makeMeasureSpec(avatarSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(avatarSize, View.MeasureSpec.EXACTLY))
        _progressBar?.apply {
            getProgressBar().measure(View.MeasureSpec.makeMeasureSpec(progressBarWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(progressBarWidth, View.MeasureSpec.EXACTLY))
        }

        // Example for a 360dp row with avatar size A: 360 − A − 18 − 30 − 10 = 302 − A dp, where
        // the dp(30) matches the check box width. A type label with 40dp of text removes a further
        // 40 + 2 + 10, and an indicator removes 30 + 20 more. The result is clamped at zero.
        var nameMaxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - avatarSize - leftRightMargin - dp(30) - progressBarLeftMargin
        _typeTextView?.let { nameMaxWidth -= MessageFileHelper.measureTextWidth(it.text.toString(), it.paint) + dp(2) + progressBarLeftMargin }
        _progressBar?.let { nameMaxWidth -= progressBarWidth + progressBarLeftMargin * 2 }
        // The name height is exact: its text height plus dp(5).
        nameTextView.measure(View.MeasureSpec.makeMeasureSpec(maxOf(nameMaxWidth, 0), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(MessageFileHelper.measureTextHeight(nameTextView.text.toString(),
                        nameTextView.paint) + dp(5), View.MeasureSpec.EXACTLY))

        _typeTextView?.apply {
            // The label gets exactly its text width plus dp(2), and its text height plus dp(5).
            getTypeTextView().measure(View.MeasureSpec.makeMeasureSpec(MessageFileHelper.measureTextWidth(
                    getTypeTextView().text.toString(), getTypeTextView().paint) + dp(2), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(MessageFileHelper.measureTextHeight(
                            getTypeTextView().text.toString(), getTypeTextView().paint) + dp(5), View.MeasureSpec.EXACTLY))
        }

        checkBox.measure(View.MeasureSpec.makeMeasureSpec(dp(30), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dp(30), View.MeasureSpec.EXACTLY))
        // The row height is always itemHeight, whatever the children measured.
        setMeasuredDimension(widthMeasureSpec, itemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Right-to-left: the check box goes at the left edge, then the label and the indicator
        // both start dp(10) after it. The avatar goes at the right edge and the name sits to the
        // avatar's left.
        if (isRtl) {
            val checkBoxCenter = (measuredHeight - checkBox.measuredHeight) / 2
            checkBox.layout(0, checkBoxCenter, 0 + checkBox.measuredWidth, checkBoxCenter + checkBox.measuredHeight)

            val progressBarAndTvLeft = 0 + checkBox.measuredWidth + progressBarLeftMargin
            _typeTextView?.apply {
                // The label is centred vertically and laid out dp(3) taller than measured on each
                // side.
                val typeTvCenter = (this@RoomMembersAdapterItem.measuredHeight - getTypeTextView().measuredHeight) / 2
                getTypeTextView().layout(progressBarAndTvLeft, typeTvCenter - dp(3),
                        progressBarAndTvLeft + getTypeTextView().measuredWidth, typeTvCenter + getTypeTextView().measuredHeight + dp(3))
            }

            _progressBar?.apply {
                val progressBarCenter = (this@RoomMembersAdapterItem.measuredHeight - getProgressBar().measuredHeight) / 2
                getProgressBar().layout(progressBarAndTvLeft, progressBarCenter, progressBarAndTvLeft +
                        getProgressBar().measuredWidth, progressBarCenter + getProgressBar().measuredHeight)
            }

            val avatarCenter = (measuredHeight - avatarImageView.measuredHeight) / 2
            val avatarLeft = measuredWidth - avatarImageView.measuredWidth
            // The avatar is laid out dp(1) taller than measured on each side and stays centred.
            avatarImageView.layout(avatarLeft, avatarCenter - dp(1), avatarLeft + avatarImageView.measuredWidth, avatarCenter + avatarImageView.measuredHeight + dp(1))

            val nameTvRight = measuredWidth - avatarImageView.measuredWidth - leftRightMargin
            val nameTvCenter = (measuredHeight - nameTextView.measuredHeight) / 2
            // The name is right-aligned: its left edge is measuredWidth minus the avatar, margin
            // and name widths, and its right edge stops dp(2) short of nameTvRight.
            val nameLeft = measuredWidth - (avatarImageView.measuredWidth + leftRightMargin + nameTextView.measuredWidth)
            nameTextView.layout(nameLeft, nameTvCenter, nameTvRight - dp(2), nameTvCenter + nameTextView.measuredHeight + dp(2))
        } else {
            // Left-to-right: the avatar is at the left edge and the check box at the right edge.
            val avatarCenter = (measuredHeight - avatarImageView.measuredHeight) / 2
            avatarImageView.layout(0, avatarCenter - dp(1), avatarImageView.measuredWidth, avatarCenter + avatarImageView.measuredHeight + dp(1))

            val checkBoxLeftPoint = measuredWidth - checkBox.measuredWidth
            val checkBoxCenter = (measuredHeight - checkBox.measuredHeight) / 2
            checkBox.layout(checkBoxLeftPoint, checkBoxCenter, checkBoxLeftPoint + checkBox.measuredWidth, checkBoxCenter + checkBox.measuredHeight)

            _typeTextView?.apply {
                val typeCenter = (this@RoomMembersAdapterItem.measuredHeight - getTypeTextView().measuredHeight) / 2
                // The label ends dp(10) before the check box.
                val typeLeftPoint = checkBoxLeftPoint - getTypeTextView().measuredWidth - progressBarLeftMargin
                getTypeTextView().layout(typeLeftPoint, typeCenter - dp(3), typeLeftPoint +
                        getTypeTextView().measuredWidth, typeCenter + getTypeTextView().measuredHeight + dp(3))
            }

            _progressBar?.apply {
                val progressBarCenter = (this@RoomMembersAdapterItem.measuredHeight - getProgressBar().measuredHeight) / 2
                // The indicator sits left of the check box with dp(20) between them. For a 360dp
                // row: left = 360 − 30 − 30 − 20 = 280dp.
                val progressBarLeft = this@RoomMembersAdapterItem.measuredWidth - checkBox.measuredWidth - getProgressBar().measuredWidth - progressBarLeftMargin * 2
                getProgressBar().layout(progressBarLeft, progressBarCenter, progressBarLeft +
                        getProgressBar().measuredWidth, progressBarCenter + getProgressBar().measuredHeight)
            }

            // The name ends before the type label and the loading indicator, when present
            var rightValue = measuredWidth - checkBox.measuredWidth - progressBarLeftMargin
            _typeTextView?.apply {
                rightValue -= (getTypeTextView().measuredWidth + progressBarLeftMargin)
            }
            _progressBar?.apply {
                rightValue -= (getProgressBar().measuredWidth + progressBarLeftMargin * 2)
            }

            val nameCenter = (measuredHeight - nameTextView.measuredHeight) / 2
            // The name spans from dp(18) past the avatar to rightValue rather than to its measured
            // width, and it is laid out dp(2) taller on each side.
            val nameLeft = avatarImageView.measuredWidth + leftRightMargin
            val nameRight = rightValue
            nameTextView.layout(nameLeft, nameCenter - dp(2), nameRight, nameCenter + nameTextView.measuredHeight + dp(2))

        }
    }

    fun configureItem(position: Int, item: RoomMemberItem) {
        this.position = position
        this.source = item
        avatarImageView.loadAvatar(item.number, false)
        nameTextView.text = item.name
        // Only a type other than the empty string creates or shows the label. Otherwise an
        // existing label is cleared and hidden but stays a child, so onMeasure and onLayout still
        // deduct its width term from the name.
        if (item.type != "") {
            getTypeTextView().text = item.type
            DensityUtils.showView(getTypeTextView())
        } else {
            _typeTextView?.apply {
                getTypeTextView().text = ""
                DensityUtils.hideView(getTypeTextView())
            }
        }

        // A disabled item greys both tint states with app_gray_4 and also disables the row, which
        // stops the row's click listener. Enabling restores the colours set in init.
        if (!item.isEnabled) {
            checkBox.isEnabled = false
            isEnabled = false
            checkBoxBackground(R.color.app_gray_4, R.color.app_gray_4)
        } else {
            checkBoxBackground(R.color.app_gray_3, R.color.app_main_color)
            checkBox.isEnabled = true
            isEnabled = true
        }
        // Neither listener reacts to this write, because both are click listeners.
        checkBox.isChecked = item.isChecked

        // This is the same loading logic as the admin row: start a looping indicator while
        // loading, stop an existing one otherwise, and create none for rows that never loaded.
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
    }

    /**
     * Sets the check box button tint, not its background: colorRes1 for unchecked and colorRes2
     * for checked.
     */
    private fun checkBoxBackground(colorRes1: Int, colorRes2: Int) {
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val colors = intArrayOf(resources.getColor(colorRes1), resources.getColor(colorRes2))
        val colorStateList = ColorStateList(states, colors)
        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList)
    }
}

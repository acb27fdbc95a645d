/*
 * Draws one row of a member list used to pick an owner, with a small avatar, the member's number
 * and a role label. The label is empty for plain members, and a Lottie spinner is created only
 * when an item is loading. configureItem copies a SelectOwnerItem into these views and starts or
 * stops the spinner. onMeasure sizes every child and reports a fixed 52 dp height, and onLayout
 * places them mirrored when the is_rtl resource is true. The number is squeezed into the space
 * left between the avatar and the label or spinner, with an ellipsis at its end. Taps pass the
 * stored position and this row to the listener given at construction.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.MessageFileHelper
import com.pcglobalco.bingotelapp.R

class SelectOwnerAdapterItem(
    context: Context, delegate: SelectOwnerAdapterItemListener
) : ViewGroup(context), SelectOwnerAdapterItemListener {
    private val numberTextView = TextView(context)
    private val roleTextView = TextView(context)
    private val avatarImageView = AvatarImageView(context)

    /**
     * Backing field for the spinner; measure and layout test it directly so they never create the
     * view.
     */
    private var _progressBar: LottieAnimationView? = null

    /**
     * First access creates the spinner, loads its animation and adds it as a child; it stays
     * attached afterwards.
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

    private val itemHeight = DensityUtils.dpToPx(52)
    private val isRtl = context.resources?.getBoolean(R.bool.is_rtl) ?: false

    /**
     * Gap between the avatar and the number text, used in both directions.
     */
    private val numberTextViewLeftMargin = DensityUtils.dpToPx(18)

    private val progressBarWidth = DensityUtils.dpToPx(30)
    private val progressBarLeftMargin = DensityUtils.dpToPx(10)

    private val delegate: SelectOwnerAdapterItemListener = delegate

    /**
     * Null until configureItem first runs, so a listener may see an unbound row with no source.
     */
    var source: SelectOwnerItem? = null
    var position: Int = 0

    init {

        numberTextView.textSize = 16f
        numberTextView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        numberTextView.maxLines = 1
        // The ellipsis matters because onLayout can give the number less width than it measured,
        // cutting it off before the role label.
        numberTextView.ellipsize = TextUtils.TruncateAt.END

        addView(numberTextView)

        // This SMALL size type matches the one onMeasure passes to getAvatarSize, so the bitmap
        // and the measured box agree.
        avatarImageView.avatarSizeType = AvatarImageView.AvatarCache.AvatarSizeType.SMALL
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        addView(avatarImageView)

        roleTextView.textSize = 14f
        roleTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        roleTextView.maxLines = 1
        addView(roleTextView)

        // Clicks pass the stored position along with the row, so the listener needs no lookup.
        setOnClickListener { this@SelectOwnerAdapterItem.onItemClicked(this@SelectOwnerAdapterItem.position, this@SelectOwnerAdapterItem) }

        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        numberTextView.measure(
                View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(
                        MessageFileHelper.measureTextHeight(numberTextView.text.toString(), numberTextView.paint) + DensityUtils.dpToPx(5),
                        View.MeasureSpec.EXACTLY
                )
        )

        // The avatar gets an exact square of the SMALL avatar size, independent of the row's
        // width.
        val size = AvatarImageView.getAvatarSize(AvatarImageView.AvatarCache.AvatarSizeType.SMALL)
        avatarImageView.measure(
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        )

        // The role label is sized exactly from its text, at measured width plus 2 dp and measured
        // height plus 4 dp, so onLayout can place it flush against the edge.
        roleTextView.measure(
                View.MeasureSpec.makeMeasureSpec(
                        MessageFileHelper.measureTextWidth(
                                roleTextView.text.toString(),
                                roleTextView.paint
                        ) + DensityUtils.dpToPx(2), View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                        MessageFileHelper.measureTextHeight(
                                roleTextView.text.toString(),
                                roleTextView.paint
                        ) + DensityUtils.dpToPx(4), View.MeasureSpec.EXACTLY
                )
        )

        if (_progressBar != null) {
            progressBar.measure(
                    View.MeasureSpec.makeMeasureSpec(progressBarWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(progressBarWidth, View.MeasureSpec.EXACTLY)
            )
        }

        // The row always takes the given width and the fixed itemHeight, whatever the height spec.
        setMeasuredDimension(
                widthMeasureSpec,
                itemHeight
        )
    }

    /**
     * Each child is centred by halving the free height. The role label is then stretched 2 dp
     * above and 3 dp below its measured box, and the number 1 dp above and 2 dp below.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top: Int
        var left: Int

        // In right-to-left mode the role label sits at the left edge with the spinner 10 dp after
        // it, and the avatar sits against the right edge.
        if (isRtl) {
            top = (measuredHeight - roleTextView.measuredHeight) / 2
            roleTextView.layout(0, top - DensityUtils.dpToPx(2), roleTextView.measuredWidth, top + roleTextView.measuredHeight + DensityUtils.dpToPx(3))
            if (_progressBar != null) {
                top = (measuredHeight - progressBar.measuredHeight) / 2
                left = roleTextView.measuredWidth + progressBarLeftMargin
                progressBar.layout(left, top, left + progressBar.measuredWidth, top + progressBar.measuredHeight)
            }
            top = (measuredHeight - avatarImageView.measuredHeight) / 2
            left = measuredWidth - avatarImageView.measuredWidth
            avatarImageView.layout(left, top, left + avatarImageView.measuredWidth, top + avatarImageView.measuredHeight)
            top = (measuredHeight - numberTextView.measuredHeight) / 2
            // The left edge counts back from the avatar by the gap and the measured text width,
            // and the right edge stops 10 dp short of the avatar. For example, with width 1080,
            // avatar 120, gap 54, text 300 and margin 30, the text spans 606 to 930.
            val leftOfText = measuredWidth - (avatarImageView.measuredWidth + numberTextViewLeftMargin + numberTextView.measuredWidth)
            val rightOfText = measuredWidth - avatarImageView.measuredWidth - progressBarLeftMargin
            numberTextView.layout(leftOfText, top - DensityUtils.dpToPx(1), rightOfText, top + numberTextView.measuredHeight + DensityUtils.dpToPx(2))
        } else {
            // In left-to-right mode the avatar starts at x = 0 and the role label is flush right;
            // any spinner ends two margins before the label.
            top = (measuredHeight - avatarImageView.measuredHeight) / 2
            avatarImageView.layout(0, top, avatarImageView.measuredWidth, top + avatarImageView.measuredHeight)
            top = (measuredHeight - roleTextView.measuredHeight) / 2
            left = measuredWidth - roleTextView.measuredWidth
            roleTextView.layout(left, top - DensityUtils.dpToPx(2), left + roleTextView.measuredWidth, top + roleTextView.measuredHeight + DensityUtils.dpToPx(3))
            if (_progressBar != null) {
                top = (measuredHeight - progressBar.measuredHeight) / 2
                left = measuredWidth - roleTextView.measuredWidth - progressBar.measuredWidth - progressBarLeftMargin * 2
                progressBar.layout(left, top, left + progressBar.measuredWidth, top + progressBar.measuredHeight)
            }
            top = (measuredHeight - numberTextView.measuredHeight) / 2
            left = avatarImageView.measuredWidth + numberTextViewLeftMargin
            // The number ends 10 dp before the role label and, when a spinner exists, also clears
            // the spinner and two margins. For example, 1080 - 150 - 30 = 900, then minus 90 and
            // 60 gives 750, just before the spinner's left edge at 780.
            val rightOfText = (measuredWidth - roleTextView.measuredWidth - progressBarLeftMargin).let {
                if (_progressBar != null)
                    it - progressBar.measuredWidth - progressBarLeftMargin * 2
                else
                    it
            }
            numberTextView.layout(left, top - DensityUtils.dpToPx(1), rightOfText, top + numberTextView.measuredHeight + DensityUtils.dpToPx(2))
        }
    }

    fun configureItem(position: Int, item: SelectOwnerItem) {
        this.position = position
        this.source = item
        numberTextView.text = item.number
        // A non-null avatarUrl takes precedence; otherwise the avatar is loaded from contactId.
        if (item.avatarUrl != null) {
            avatarImageView.loadAvatar(item.avatarUrl)
        } else {
            avatarImageView.loadAvatar(item.contactId, false)
        }
        // MEMBER leaves the label empty, and every other role shows the admin string.
        roleTextView.text = if (item.role == MemberRole.MEMBER) "" else context?.getString(R.string.member_status_admin)
        // As in the settings row, only a loading item creates the spinner, and the stop branch
        // touches only one that already exists.
        if (item.isLoading) {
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
    }

    /**
     * Forwards position and row unchanged to the listener given at construction.
     */
    override fun onItemClicked(position: Int, item: SelectOwnerAdapterItem) {
        delegate.onItemClicked(position, item)
    }
}

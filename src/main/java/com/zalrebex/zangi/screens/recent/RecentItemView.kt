/*
 * A recent-call list row is built entirely in code on a RelativeLayout. An avatar sits at the
 * start. A vertical column with the display number above the call count fills the space between
 * the avatar and an info area. That info area, holding the date and an info icon, is pinned to the
 * end edge. A 1-pixel divider runs along the bottom from the avatar's end. Siblings anchor to each
 * other through the view ids set here, so those ids and the layout rules must stay in step.
 */
package com.zalrebex.zangi.screens.recent

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding

class RecentItemView(context: Context) : RelativeLayout(context) {
    /**
     * Every lateinit field is assigned by the create methods called from init, so all of them are
     * set once construction finishes.
     */
    lateinit var avatarImg: AvatarImageView
    lateinit var tvDisplayNumber: TextView
    lateinit var recentDate: TextView
    lateinit var recentInfoImg: ImageView
    lateinit var recentInfoLayout: LinearLayout
    lateinit var displayNumberLayout: LinearLayout
    lateinit var tvRecentCallCount: TextView
    lateinit var divider: View

    /**
     * Each create method assigns its field and adds the view. The methods that fill the two inner
     * layouts run inside the method that creates the layout they add to.
     */
    init {
        // The 75 dp minimum row height is converted to pixels.
        minimumHeight = DensityUtils.dpToPx(75)
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        createAvatarImage()
        createDisplayNumberLayout()
        createRecentInfoLayout()
        createDivide()
    }

    fun createAvatarImage() {
        avatarImg = AvatarImageView(context)
        // The display-number column and the divider anchor to this id.
        avatarImg.id = R.id.avatar_image
        avatarImg.avatarSizeType = AvatarImageView.AvatarCache.AvatarSizeType.BIG
        // The same dimension is used for width and height, so the avatar is square.
        val w = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)
        val h = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)
        val params = RelativeLayout.LayoutParams(w, h)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start)
        params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)
        // On API 17 and up, the start/end margins carry the same values as left/right, so the gaps
        // follow the layout direction.
        if (Build.VERSION.SDK_INT >= 17) {
            params.marginEnd = context.resources.getDimensionPixelOffset(R.dimen.padding_avatar)
            params.marginStart = context.resources.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start)
        }
        avatarImg.layoutParams = params
        addView(avatarImg)
    }

    fun createDisplayNumberLayout() {
        displayNumberLayout = LinearLayout(context)
        displayNumberLayout.apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val displayNumberLayoutLP = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= 17) {
            displayNumberLayoutLP.addRule(RelativeLayout.START_OF, R.id.recent_info)
        } else {
            displayNumberLayoutLP.addRule(RelativeLayout.LEFT_OF, R.id.recent_info)
        }
        if (Build.VERSION.SDK_INT >= 17) {
            displayNumberLayoutLP.addRule(RelativeLayout.END_OF, R.id.avatar_image)
        } else {
            displayNumberLayoutLP.addRule(RelativeLayout.RIGHT_OF, R.id.avatar_image)
        }
        displayNumberLayoutLP.addRule(RelativeLayout.CENTER_VERTICAL)
        displayNumberLayout.layoutParams = displayNumberLayoutLP
        createDisplayNumber()
        createRecentCallCount()
        addView(displayNumberLayout)
    }

    fun createDisplayNumber() {
        tvDisplayNumber = TextView(context)
        tvDisplayNumber.id = R.id.recent_display_number
        tvDisplayNumber.ellipsize = TextUtils.TruncateAt.END
        // With END ellipsizing, a long name is cut with an ellipsis on one line instead of
        // wrapping.
        tvDisplayNumber.singleLine = true

        TextViewCompat.setTextAppearance(tvDisplayNumber, R.style.ContactNameSemiBold)
        val contactNameLp = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        tvDisplayNumber.layoutParams = contactNameLp
        displayNumberLayout.addView(tvDisplayNumber)
    }

    fun createRecentCallCount() {
        tvRecentCallCount = TextView(context)
        tvRecentCallCount.id = R.id.recent_call_count
        // Leaves 6 dp between the text and a compound drawable, if one is set; this file sets
        // none.
        tvRecentCallCount.compoundDrawablePadding = DensityUtils.dpToPx(6)
        tvRecentCallCount.topPadding = DensityUtils.dpToPx(2)
        tvRecentCallCount.maxLines = 1
        // A plain float passed to textSize is in sp.
        tvRecentCallCount.textSize = 14f
        tvRecentCallCount.ellipsize = TextUtils.TruncateAt.END
        tvRecentCallCount.textColor = ContextCompat.getColor(context, R.color.color_black_sub_text_color)
        val displayNumberLP = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        tvRecentCallCount.layoutParams = displayNumberLP
        displayNumberLayout.addView(tvRecentCallCount)
    }

    fun createRecentInfoLayout() {
        recentInfoLayout = LinearLayout(context)
        // The display-number column's START_OF/LEFT_OF rule refers to this id.
        recentInfoLayout.id = R.id.recent_info
        recentInfoLayout.apply {
            gravity = Gravity.CENTER
            minimumHeight = context.resources.getDimensionPixelOffset(R.dimen.padding)
            // Padding of 8 dp is applied to the info area on the right.
            rightPadding = DensityUtils.dpToPx(8)
        }
        val recentInfoLayoutLP = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= 17) {
            recentInfoLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            recentInfoLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        recentInfoLayoutLP.addRule(RelativeLayout.CENTER_VERTICAL)
        recentInfoLayout.layoutParams = recentInfoLayoutLP
        createRecentDate()
        createRecentInfoImage()
        addView(recentInfoLayout)
    }

    fun createRecentDate() {
        recentDate = TextView(context)
        recentDate.id = R.id.recent_date
        recentDate.textSize = 12f
        recentDate.textColor = ContextCompat.getColor(context, R.color.color_black_sub_text_color)
        val recentDateLP = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // The padding dimension separates the date from the number column, and 8 dp separates it
        // from the info icon.
        recentDateLP.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.padding)
        recentDateLP.rightMargin = DensityUtils.dpToPx(8)
        recentDate.layoutParams = recentDateLP
        recentInfoLayout.addView(recentDate)
    }

    fun createRecentInfoImage() {
        recentInfoImg = ImageView(context)
        recentInfoImg.id = R.id.recent_info_button
        recentInfoImg.setBackgroundResource(R.drawable.circle_backgrount_ripple)
        // Padding of 8 dp on each side makes the view larger than the icon, leaving room for the
        // circular ripple background around it.
        recentInfoImg.setPadding(DensityUtils.dpToPx(8), DensityUtils.dpToPx(8), DensityUtils.dpToPx(8), DensityUtils.dpToPx(8))
        recentInfoImg.setImageResource(R.drawable.ic_recent_call_info)
        val recentImgLP = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        recentInfoImg.layoutParams = recentImgLP
        recentInfoLayout.addView(recentInfoImg)
    }

    fun createDivide() {
        divider = View(context)
        divider.setBackgroundResource(R.color.divider_color)
        // The height is a raw 1 pixel, not dp, so the line stays one pixel thick at every density.
        val dividerLP = RelativeLayout.LayoutParams(MATCH_PARENT, 1)
        dividerLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if (Build.VERSION.SDK_INT >= 17) {
            // The divider starts after the avatar and stretches to the parent's end, so it does
            // not run under the avatar.
            dividerLP.addRule(RelativeLayout.END_OF, R.id.avatar_image)
        } else {
            dividerLP.addRule(RelativeLayout.RIGHT_OF, R.id.avatar_image)
        }
        divider.layoutParams = dividerLP
        addView(divider)
    }
}

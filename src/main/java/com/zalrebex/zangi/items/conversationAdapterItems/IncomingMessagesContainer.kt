/*
 * Builds the view tree for one incoming chat row in code: a vertical LinearLayout that holds a
 * centred group caption above a RelativeLayout pairing an avatar with a bubble area. init calls
 * createView once. The creation order matters because later steps read views made earlier: the
 * bubble area is placed by the avatar's id, and each child is added to a container that must
 * already exist. The message card is a CardView on API 21 and newer and a RelativeLayout on older
 * versions. That is why the two public configure methods cast it only under the same version
 * check. isRTL is read only while the tree is built, and it changes the cloud's gravity and how
 * the card's start spacing is applied.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.cardview.widget.CardView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.allCaps
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class IncomingMessagesContainer(context: Context, private val isRTL: Boolean) : LinearLayout(context) {

    /**
     * These references are null until createView runs. init calls it, so all six are set before
     * the constructor returns and the configure methods can reach them.
     */
    private var groupText: TextView? = null
    private var cloudLayout: RelativeLayout? = null
    private var contactAvatar: AvatarImageView? = null
    private var cardRelative: RelativeLayout? = null
    private var smallBubble: View? = null
    /**
     * Typed as View because its class depends on the API level chosen in createMessagesCardView.
     */
    private var messagesCardView: View? = null

    init {
        orientation = LinearLayout.VERTICAL
        id = R.id.incoming_messages_container
        // AbsListView.LayoutParams suit a ListView-style parent: the row fills the list's width
        // and its height follows its content.
        layoutParams = AbsListView.LayoutParams(matchParent, wrapContent)
        backgroundColor = ContextCompat.getColor(context, R.color.color_dark_gray_full_trans)
        isClickable = context.getResources().getBoolean(R.bool.chat_item_is_clickable)
        // With descendants blocked and the row itself not focusable, no child view can take focus
        // away from the row.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        isFocusable = false
        setClipChildren(false)
        // Touch-mode focus follows the has_two_panes resource, so it can differ between resource
        // configurations.
        isFocusableInTouchMode = context.getResources().getBoolean(R.bool.has_two_panes)

        // Runs after the container's own properties are set, so every child is built inside a
        // fully configured row.
        createView()
    }

    private fun createView() {
        // The group caption is added first so the vertical layout places it above the avatar and
        // bubble.
        createGroupText()
        createCloudLayout()
    }

    private fun createGroupText() {
        groupText = TextView(context)
        groupText?.setId(R.id.incoming_messages_group_text)
        val params = LinearLayout.LayoutParams(wrapContent, matchParent)
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_top_padding) ?: 0
        params.bottomMargin = context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_bottom_padding) ?: 0
        groupText?.layoutParams = params
        groupText?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
        groupText?.let { (it as TextView).allCaps = true }
        groupText?.let { (it as TextView).textColor = ContextCompat.getColor(context, R.color.color_white) }
        // getDimensionPixelOffset already returns whole pixels, so the size is applied as
        // COMPLEX_UNIT_PX; a 12.6px dimension becomes 12px.
        groupText?.let { (it as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size)?.toFloat() ?: 0F) }
        groupText?.setTypeface(null, Typeface.BOLD)

        addView(groupText)
    }

    private fun createCloudLayout() {
        cloudLayout = RelativeLayout(context)
        cloudLayout?.setId(R.id.incoming_messages_cloud_layout)
        val params = LinearLayout.LayoutParams(matchParent, matchParent)
        // Gravity is set only for right-to-left rows; otherwise the default gravity stays.
        if (isRTL) {
            params.gravity = Gravity.BOTTOM or Gravity.END
        }
        cloudLayout?.layoutParams = params

        // The avatar must exist before createCardRelative runs, because that method reads
        // contactAvatar!!.id; reversing the two calls throws a NullPointerException.
        createContactAvatar()
        createCardRelative()

        addView(cloudLayout)
    }

    private fun createContactAvatar() {
        contactAvatar = AvatarImageView(context)
        contactAvatar?.id = R.id.incoming_messages_contact_avatar
        val params = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0)
        // marginStart exists from API 17. Below that, leftMargin is used, so the spacing stays on
        // the physical left whatever the text direction.
        if (Build.VERSION.SDK_INT >= 17) {
            params.marginStart = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_start_end_paddings) ?: 0
        } else {
            params.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_start_end_paddings) ?: 0
        }
        // The avatar is pinned to the bottom of the cloud, so it lines up with the lower edge of
        // the bubble area.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        contactAvatar?.layoutParams = params

        cloudLayout?.addView(contactAvatar)
    }

    private fun createCardRelative() {
        cardRelative = RelativeLayout(context)
        cardRelative?.setId(R.id.incoming_messages_card_relative)
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        if (Build.VERSION.SDK_INT >= 17) {
            // END_OF the avatar combined with ALIGN_PARENT_END stretches the card area from the
            // avatar's end edge to the cloud's end edge.
            params.addRule(RelativeLayout.END_OF, contactAvatar!!.id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, contactAvatar!!.id)
        }
        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        cardRelative?.layoutParams = params

        // The card is added before the small bubble. RelativeLayout draws children in the order
        // they were added, so the tail is drawn over the card where they overlap.
        createMessagesCardView()
        createSmallBubble()

        cloudLayout?.addView(cardRelative)
    }

    private fun createSmallBubble() {
        // This local shadows the property only for readability; getContext() below returns the
        // same object.
        val context = context
        smallBubble = View(context)
        smallBubble?.setId(R.id.incoming_messages_small_bubble)
        val params = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble) ?: 0)
        // The tail sits in the bottom-start corner of the card area. In the left-to-right case the
        // card's start margin leaves room for it there.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        smallBubble?.layoutParams = params
        smallBubble?.let { (it as View).backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.conversation_small_bubble_incoming) }
        cardRelative?.addView(smallBubble)
    }

    private fun createMessagesCardView() {
        // CardView on Lollipop and newer, a plain RelativeLayout on older versions
        if (Build.VERSION.SDK_INT >= 21) {
            messagesCardView = CardView(context)
            messagesCardView!!.setId(R.id.incoming_messages_main_card)
            val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.topMargin = DensityUtils.dpToPx(1)
            params.bottomMargin = DensityUtils.dpToPx(3)
            if (Build.VERSION.SDK_INT >= 17) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            // For right-to-left rows the spacing goes inside the card as left padding instead of
            // outside as a start margin.
            if (isRTL) {
                (messagesCardView as CardView).setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0,
                        0, 0, 0)
            } else {
                if (Build.VERSION.SDK_INT >= 17) {
                    params.marginStart = context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                } else {
                    params.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                }
            }
            (messagesCardView as CardView).minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
            messagesCardView!!.layoutParams = params
            (messagesCardView as CardView).preventCornerOverlap = false
            (messagesCardView as CardView).cardElevation = context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0f
            (messagesCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
            (messagesCardView as CardView).setCardBackgroundColor(null)
        } else {
            // The pre-Lollipop branch mirrors the CardView setup but sets no radius or elevation.
            messagesCardView = RelativeLayout(context)
            messagesCardView!!.setId(R.id.incoming_messages_main_card)
            val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.topMargin = DensityUtils.dpToPx(1)
            params.bottomMargin = DensityUtils.dpToPx(3)
            if (Build.VERSION.SDK_INT >= 17) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            if (isRTL) {
                (messagesCardView as RelativeLayout).setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0,
                        0, 0, 0)
            } else {
                if (Build.VERSION.SDK_INT >= 17) {
                    params.marginStart = context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                } else {
                    params.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                }
            }
            messagesCardView!!.minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
            messagesCardView!!.layoutParams = params
        }
        cardRelative?.addView(messagesCardView)
    }

    /**
     * Restores the incoming bubble drawable, radius and elevation. A row last set by
     * configureWithoutReply keeps elevation 0 until this runs again. The cast below holds because
     * it uses the same API check that chose CardView at creation.
     */
    fun configureWithReply() {
        messagesCardView?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape)
        if (Build.VERSION.SDK_INT >= 21) {
            (messagesCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
            (messagesCardView as CardView).cardElevation = context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0f
        }
    }

    /**
     * Clears the background drawable and, on API 21 and newer, the elevation. The corner radius is
     * left as it was, so calling configureWithReply afterwards brings the elevation back from 0 to
     * the for_elevation dimension.
     */
    fun configureWithoutReply() {
        messagesCardView?.backgroundDrawable = null
        if (Build.VERSION.SDK_INT >= 21) {
            (messagesCardView as CardView).setCardBackgroundColor(null)
            (messagesCardView as CardView).cardElevation = 0f
        }
    }
}

/*
 * Builds, in code, one outgoing row of the conversation list: a vertical LinearLayout whose first
 * child is a centred, bold, upper-case group label and whose second child is a full-width
 * RelativeLayout holding a small end-aligned bubble and the main message container. Every child is
 * created once from init, so all four view fields are set before any public method can run. On
 * Lollipop and later the main container is a CardView with rounded corners and elevation, and on
 * older versions it is a plain RelativeLayout. configureWithReply and configureWithoutReply
 * restyle the bubble and card in place, so a reused row can switch between the two looks without
 * being rebuilt.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.cardview.widget.CardView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.screens.MarginUtils
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class OutgoingMessagesContainer(context: Context, private val isRTL: Boolean) : LinearLayout(context) {
    private var groupText: TextView? = null
    private var cloudLayout: RelativeLayout? = null
    private var smallBubble: View? = null
    /**
     * Typed as View because it holds a CardView on Lollipop and later and a RelativeLayout below
     * that, so code that needs CardView members casts it behind the same version check.
     */
    private var messagesCardView: View? = null

    init {
        createView()
    }

    private fun createView() {
        id = R.id.outgoing_messages_container

        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        backgroundColor = ContextCompat.getColor(context, R.color.color_dark_gray_full_trans)

        // Clickability is read from a bool resource, so it can differ per resource configuration
        // without a code change.
        isClickable = context.resources.getBoolean(R.bool.chat_item_is_clickable)

        // For child views to not take the focus
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // The row can take focus in touch mode only when the two-pane resource is true. It is
        // never focusable otherwise. isFocusable = false also clears focus in touch mode, so it
        // comes first.
        isFocusable = false
        isFocusableInTouchMode = context.resources.getBoolean(R.bool.has_two_panes)

        // Lets the label and cloud layout draw outside their own bounds instead of being clipped
        // to them.
        clipChildren = false

        // The label is added first, so in this vertical layout it always sits above the bubbles.
        createGroupText()
        createCloudLayout()
    }

    private fun createGroupText() {
        groupText = TextView(context)
        groupText?.id = R.id.outgoing_messages_group_text

        val layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        // getDimensionPixelOffset truncates the pixel size, so a dimension resolving to 12.7px
        // gives a 12px margin, and the elvis falls back to 0 only if the chain yields null.
        layoutParams.topMargin =
            context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_top_padding) ?: 0
        layoutParams.bottomMargin =
            context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_bottom_padding) ?: 0

        groupText?.layoutParams = layoutParams

        groupText?.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
        groupText?.setAllCaps(true)
        groupText?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        // The dimension is already in pixels, so it is passed with COMPLEX_UNIT_PX to avoid
        // scaling it a second time, and a 14.6px dimension becomes a 14f text size.
        groupText?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            (context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size) ?: 0).toFloat()
        )
        groupText?.setTypeface(null, Typeface.BOLD)

        addView(groupText)
    }

    private fun createCloudLayout() {
        cloudLayout = RelativeLayout(context)
        cloudLayout?.id = R.id.outgoing_messages_cloud_layout

        val layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        cloudLayout?.layoutParams = layoutParams

        createSmallBubble()
        createOutgoingMessagesCardView()

        addView(cloudLayout)
    }

    @SuppressLint("NewApi")
    private fun createSmallBubble() {
        val context = context
        smallBubble = View(context)
        smallBubble?.id = R.id.outgoing_messages_small_bubble
        // Width and height read the same dimension, so the small bubble is always square.
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble) ?: 0
        val layoutParams = RelativeLayout.LayoutParams(width, height)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // ALIGN_PARENT_END follows the layout direction from API 17, while the older fallback pins
        // the bubble to the right edge whatever the direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        MarginUtils.startEndMargins(
            layoutParams,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_start_end_paddings) ?: 0
        )
        smallBubble?.layoutParams = layoutParams
        smallBubble?.background = ContextCompat.getDrawable(context, R.drawable.conversation_small_bubble_outgoing)

        cloudLayout?.addView(smallBubble)
    }

    /**
     * Puts back the outgoing drawables and reapplies radius and elevation from the same dimensions
     * used at creation, undoing configureWithoutReply. The CardView casts line up with the
     * creation branch, which builds a CardView only on Lollipop and later.
     */
    fun configureWithReply() {
        smallBubble?.background = ContextCompat.getDrawable(context, R.drawable.conversation_small_bubble_outgoing)
        messagesCardView?.background = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_outgoing_shape)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (messagesCardView as CardView).radius =
                context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
            (messagesCardView as CardView).cardElevation =
                context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0f
        }
    }

    /**
     * Swaps the small bubble to the incoming drawable, removes the card's background and, on
     * Lollipop and later, passes null as the card colour and sets elevation to zero so no shadow
     * is drawn.
     */
    fun configureWithoutReply() {
        smallBubble?.background = ContextCompat.getDrawable(context, R.drawable.conversation_small_bubble_incoming)
        messagesCardView?.background = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (messagesCardView as CardView).setCardBackgroundColor(null)
            (messagesCardView as CardView).cardElevation = 0f
        }
    }

    @SuppressLint("NewApi")
    private fun createOutgoingMessagesCardView() {
        // This version check must stay in step with the ones in the two configure methods, because
        // those cast the field to CardView under the same condition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messagesCardView = CardView(context)
            messagesCardView?.id = R.id.outgoing_messages_main_card

            val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            // A 1dp top margin keeps the card just below the top of the cloud layout.
            layoutParams.topMargin = DensityUtils.dp(1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            MarginUtils.startEndMargins(layoutParams, DensityUtils.dp(12))

            messagesCardView?.layoutParams = layoutParams
            messagesCardView?.minimumHeight =
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
            (messagesCardView as CardView).setPreventCornerOverlap(false)
            (messagesCardView as CardView).cardElevation =
                context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0f
            (messagesCardView as CardView).radius =
                context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
            (messagesCardView as CardView).setCardBackgroundColor(null)
        } else {
            // Below Lollipop there is no elevation or corner radius, so only id, position, margins
            // and minimum height are set.
            messagesCardView = RelativeLayout(context)
            messagesCardView?.id = R.id.outgoing_messages_main_card

            val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            layoutParams.topMargin = DensityUtils.dp(1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            MarginUtils.startEndMargins(layoutParams, DensityUtils.dp(12))

            messagesCardView?.layoutParams = layoutParams
            messagesCardView?.minimumHeight =
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
        }
        // The card is added after the small bubble, so with the default child drawing order it is
        // drawn over the bubble where they overlap.
        cloudLayout?.addView(messagesCardView)
    }
}

/*
 * Builds, in code, the view tree for one outgoing text message bubble and rebinds it for each
 * message shown in the conversation list. The constructor adds four children in a fixed order: a
 * reply container, a padded holder for link previews, the message text, and a date row holding the
 * time and a clock animation. The link thumbnail, its card and the link description are created
 * only on first access of their getters. configureView fills the text, turns link handling off
 * when the message info reports no link (on otherwise), and picks the layout orientation.
 * updateItem wires clicks, edit state and the reply view through the shared MessageLayoutHelper,
 * whose spannedCache and maxTextWidth are dereferenced with !! and must be set.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.cardview.widget.CardView
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.LinkMovementHelper
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.TimeFormatter
import com.zalrebex.zangi.utils.ViewUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linkTextColor
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * Vertical LinearLayout whose children end up at indices 0 reply container, 1 link thumb holder, 2
 * message text, 3 date row; the link description, once created, is inserted at index 1 and shifts
 * the others down by one.
 */
class MessageRowTextOutgoingItem(context: Context, private val isRTL: Boolean, conversationAdapterHelper: MessageLayoutHelper) : LinearLayout(context) {
    /**
     * Stays null until configureReplyView meets the first message with a reply; after that the
     * same view is reused for later rows and is only hidden, never removed.
     */
    var outgoingReplyView: ReplyedView? = null
    private var replyContainer: FrameLayout? = null
    private var messageDate: TextView? = null
    private var lottieAnimationView: LottieAnimationView? = null
    private var outgoingMessage: TextView? = null
    private var messageDateContainer: RelativeLayout? = null
    /**
     * Padded holder added at construction so the lazily built link card always lands between the
     * reply container and the text.
     */
    private var RLlinkThumbCardView: RelativeLayout? = null
    /**
     * First access runs createLinkThumbCardView, which also creates _linkThumb, so reading either
     * linkThumbCardView or linkThumb builds both views together.
     */
    val linkThumbCardView: View
        get() {
            if (_linkThumbCardView == null) {
                createLinkThumbCardView()
            }
            return _linkThumbCardView!!
        }

    /**
     * Backing field for linkThumb; configureView checks it for null so it can hide an existing
     * thumbnail without creating one just to hide it.
     */
    var _linkThumb:SimpleDraweeView?=null

    val linkThumb:SimpleDraweeView
        get() {
            if (_linkThumb == null) {
                createLinkThumbCardView()
            }
            return _linkThumb!!
        }

    var mContext: Context? = null
    var _linkDescription: TextView? = null

    /**
     * Created on first access and inserted into this layout at index 1, above the link thumb
     * holder.
     */
    val linkDescription:TextView
        get() {
            if (_linkDescription == null) {
                createLinkDescription()
            }
            return _linkDescription!!
        }

    var _linkThumbCardView:View?=null
    var mConversationAdapterHelper: MessageLayoutHelper? = null
    /**
     * Receives clicks, long clicks and link binding; every call goes through ?. so with no
     * delegate those actions are silently skipped.
     */
    var delegate: ConversationItemDelegate? = null

    /**
     * Child creation order fixes the index of each child, which createLinkDescription depends on
     * when it inserts at index 1.
     */
    init {
        mContext = context
        mConversationAdapterHelper = conversationAdapterHelper
        id = R.id.outgoing_row_message_layout
        orientation = LinearLayout.VERTICAL
        // RelativeLayout params are used so the parent can position the bubble; configureReplyView
        // later changes their width in place.
        layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        backgroundDrawable = ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.conversation_bubble_outgoing_shape)
        createReplyContainer()
        createRLlinkThumbCardView()
        createOutgoingMessage()
        createMessageDateContainer()
    }

    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer?.id = R.id.outgoing_row_message_reply_container
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        replyContainer?.layoutParams = layoutParams
        addView(replyContainer)
    }

    private fun createRLlinkThumbCardView() {
        RLlinkThumbCardView = RelativeLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(wrapContent,wrapContent)
        RLlinkThumbCardView?.layoutParams = layoutParams
        // Left, top and right padding come from dimens and fall back to 0 when resources are
        // missing; the bottom padding is always 0.
        val padding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0
        val padding2 = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0
        val padding3 = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0
        RLlinkThumbCardView?.setPadding(padding,padding2,padding3,0)
        addView(RLlinkThumbCardView)
    }

    private fun createLinkThumbCardView() {
        // On API 21 and above the preview sits in a CardView with elevation and rounded corners;
        // below that it is a plain RelativeLayout with the same id, so code outside must not
        // assume a CardView.
        if (Build.VERSION.SDK_INT >= 21) {
            _linkThumbCardView = CardView(context)
            _linkThumbCardView?.id = R.id.outgoing_row_link_thumb_card_view
            val cardViewLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            // The 1 dp bottom margin is applied only in the CardView branch.
            cardViewLayoutParams.bottomMargin = DensityUtils.dpToPx(1)
            _linkThumbCardView?.layoutParams = cardViewLayoutParams
            (_linkThumbCardView as CardView).preventCornerOverlap = false
            (_linkThumbCardView as CardView).cardElevation = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0f
            (_linkThumbCardView as CardView).radius = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
        } else {
            _linkThumbCardView = RelativeLayout(context)
            _linkThumbCardView?.id = R.id.outgoing_row_link_thumb_card_view
            val cardViewLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            _linkThumbCardView?.layoutParams = cardViewLayoutParams
        }
        // createLinkThumb reads linkThumbCardView through its getter; this does not recurse
        // because _linkThumbCardView is already assigned at this point.
        createLinkThumb()
        RLlinkThumbCardView?.addView(_linkThumbCardView)
    }

    private fun createLinkThumb() {
        _linkThumb = SimpleDraweeView(context)
        _linkThumb?.id = R.id.outgoing_row_link_thumb
        // The thumbnail starts at 0×0 px and GONE, so it takes no space until something resizes it
        // and shows it.
        val layoutParams = LinearLayout.LayoutParams(DensityUtils.dpToPx(0), DensityUtils.dpToPx(0))
        _linkThumb?.layoutParams = layoutParams
        _linkThumb?.visibility = View.GONE
        // Uses the same corner_radius dimen as the card, so the image corners follow the card's
        // rounding.
        val roundingParams = RoundingParams.fromCornersRadius(MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f)
        _linkThumb?.hierarchy = GenericDraweeHierarchyBuilder(resources)
                .setRoundingParams(roundingParams)
                .build()
        // Repeats the SDK check of createLinkThumbCardView so the cast matches the container type
        // built there.
        if (Build.VERSION.SDK_INT >= 21) {
            (linkThumbCardView as CardView).addView(_linkThumb)
        } else {
            (linkThumbCardView as RelativeLayout).addView(_linkThumb)
        }
    }

    private fun createLinkDescription() {
        _linkDescription = TextView(context)
        _linkDescription?.id = R.id.outgoing_row_link_description
        val layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        // Pinned to the end side in RTL and to the start side otherwise, vertically centred in
        // both.
        if (isRTL) {
            layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        } else {
            layoutParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        _linkDescription?.layoutParams = layoutParams
        // At most two lines, and width capped at 200 dp, whatever the text length.
        _linkDescription?.maxLines = 2
        _linkDescription?.maxWidth = DensityUtils.dpToPx(200)
        _linkDescription?.setPadding(MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0,
                MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0,
                MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_photo_date_right_padding) ?: 0,
                MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0)
        _linkDescription?.textColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black)
        _linkDescription?.setTypeface(null,Typeface.BOLD)
        _linkDescription?.visibility = View.VISIBLE
        // Index 1 puts the description right after the reply container and before the link thumb
        // holder.
        addView(_linkDescription, 1)
    }

    private fun createOutgoingMessage() {
        outgoingMessage = TextView(context)
        outgoingMessage?.id = R.id.outgoing_row_outgoing_message
        val layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        layoutParams.topMargin = DensityUtils.dpToPx(1)
        layoutParams.bottomMargin = DensityUtils.dpToPx(1)
        outgoingMessage?.layoutParams = layoutParams
        outgoingMessage?.setPadding(MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_left_padding) ?: 0,
                MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_message_outgoing_top_padding) ?: 0,
                MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_right_padding) ?: 0,
                MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_message_outgoing_bottom_padding) ?: 0
        )
        // textAlignment exists only from API 17; on those versions the text follows its gravity.
        if (Build.VERSION.SDK_INT >= 17) {
            outgoingMessage?.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        }
        outgoingMessage?.textColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.conversation_messages_text_color)
        outgoingMessage?.linkTextColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_color)
        // Size is given in raw pixels from a dimen, so no further sp scaling is applied; a missing
        // resource yields size 0.
        outgoingMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0f)
        addView(outgoingMessage)
    }

    private fun createMessageDateContainer() {
        messageDateContainer = RelativeLayout(context)
        val layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        // Date row sits at the bottom, on the start side in RTL and the end side otherwise.
        if (isRTL) {
            layoutParams.gravity = Gravity.BOTTOM or Gravity.START
        } else {
            layoutParams.gravity = Gravity.BOTTOM or Gravity.END
        }
        messageDateContainer?.layoutParams = layoutParams
        // Only the right padding is set, in both directions.
        messageDateContainer?.rightPadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end__padding) ?: 0
        createMessageDate()
        createLottieAnimationView()
        addView(messageDateContainer)
    }

    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate?.id = R.id.outgoing_row_message_date
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Date text is aligned to the right edge of its row in RTL and the left edge otherwise,
        // with the start padding on the matching side below.
        if (isRTL) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        messageDate?.gravity = Gravity.CENTER_VERTICAL
        messageDate?.layoutParams = layoutParams
        messageDate?.maxLines = 1
        messageDate?.compoundDrawablePadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        messageDate?.bottomPadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        if (isRTL) {
            messageDate?.rightPadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0
        } else {
            messageDate?.leftPadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0
        }
        messageDate?.textColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.conversation_messages_outgoing_date_color)
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f)
        messageDate?.setTypeface(null,Typeface.ITALIC)
        messageDateContainer?.addView(messageDate)
    }

    private fun createLottieAnimationView() {
        lottieAnimationView = LottieAnimationView(context)
        lottieAnimationView?.id = R.id.outgoing_row_lottie_animation
        // Width and height read the same dimen, so the clock animation is always square.
        val lottieAnimationWidth = context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0
        val lottieAnimationHeight = context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0
        val layoutParams = RelativeLayout.LayoutParams(lottieAnimationWidth, lottieAnimationHeight)
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.outgoing_row_message_date)
        if (isRTL) {
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.outgoing_row_message_date)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        lottieAnimationView?.layoutParams = layoutParams
        // Clock animation is loaded from the asset file, plays at half speed and starts hidden;
        // nothing in this class shows it.
        lottieAnimationView?.setAnimation("clock_animation.json")
        lottieAnimationView?.bottomPadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        lottieAnimationView?.leftPadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        lottieAnimationView?.rightPadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        lottieAnimationView?.speed = 0.5f
        lottieAnimationView?.visibility = View.GONE
        messageDateContainer?.addView(lottieAnimationView)
    }

    /**
     * Binds text and link behaviour for one message. Text comes from fresh emoji parsing when the
     * message has info and no cache entry; otherwise the cached Spanned for msgId is used. The
     * parsed result is not stored in the cache here.
     */
    fun configureView(message: ZangiMessage, query: String?, position: Int, holder: ConversationAdapter.MessageHolder, mLinkMovementMethodClickListener: LinkClickListener) {
        // message.time is forced with !!, so a message without a time throws here.
        messageDate?.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getMainContext())
        if (message.zangiMessageInfo != null && !mConversationAdapterHelper?.spannedCache!!.containsKey(message.msgId)) {
            val res = mContext!!.resources
            val builder = StringBuilder()
            // parseEmojisResult fills the builder; only when it returns true is the builder
            // rendered as HTML with SmileGetterItem supplying the images.
            if (SmileGetterItem.parseEmojisResult(message.msg, builder)) {
                val spannedMessage = Html.fromHtml(builder.toString(), SmileGetterItem(res, false), null)!!
                SmileGetterItem.setCentredSpan(builder, spannedMessage)
                // The search query is passed through so matches are highlighted in the bubble
                // text.
                MediaUtils.setHighlightedText(outgoingMessage, spannedMessage, query, TextView.BufferType.SPANNABLE)
            } else {
                val msg = message.msg
                MediaUtils.setHighlightedText(outgoingMessage, msg, query, TextView.BufferType.SPANNABLE)
            }
        } else {
            val spannedMessage = mConversationAdapterHelper?.spannedCache?.get(message.msgId)
            MediaUtils.setHighlightedText(outgoingMessage, spannedMessage, query, TextView.BufferType.SPANNABLE)
        }
        // Branch for messages whose info reports no link. Because rows are reused, it undoes what
        // an earlier link message left behind: it hides preview views that already exist, resets
        // the width, and clears the movement method and long click.
        if (message.zangiMessageInfo != null && message.zangiMessageInfo.hasLink == 0) {
            if (_linkThumb != null) {
                linkThumb.visibility = View.GONE
            }
            if (_linkDescription != null) {
                _linkDescription!!.visibility = View.GONE
            }
            // Restores the helper's width cap, which the link branch may have left changed through
            // delegate binding.
            outgoingMessage?.maxWidth = mConversationAdapterHelper?.maxTextWidth!!
            outgoingMessage?.movementMethod = null
            // Removes the long-click listener the link branch may have set on an earlier bind.
            outgoingMessage?.setOnLongClickListener(null)
            outgoingMessage?.isLongClickable = false
        } else {
            // Turns web URLs, and numbers matching the helper's phone pattern, into links; the
            // phone links get the tel: scheme.
            Linkify.addLinks(outgoingMessage!!, Linkify.WEB_URLS)
            Linkify.addLinks(outgoingMessage!!, this.mConversationAdapterHelper!!.phonePattern, "tel:")
            // The movement method gets the holder's cloudLayout and row position, so link taps are
            // reported to the listener with their row.
            outgoingMessage?.movementMethod = LinkMovementHelper.createMovementMethod(holder.cloudLayout, position, mLinkMovementMethodClickListener)
            // Returning true consumes the long press after the delegate handles it.
            outgoingMessage?.setOnLongClickListener {
                delegate?.onMessageLongClick(position, holder, message)
                true
            }
            outgoingMessage?.linksClickable = true
            // Reading linkThumb and linkDescription here creates them on the first link message
            // this row shows; the delegate then fills them.
            delegate?.bindMessageViews(message, outgoingMessage!!, linkThumb, linkDescription, this, holder, position)
        }
        // Orientation is chosen only after the text is set, because the choice depends on the
        // measured message width.
        setOrientation(message, this, mConversationAdapterHelper?.maxTextWidth!!)
        mConversationAdapterHelper!!.updateHolderAlpha(message, holder)
    }

    /**
     * Rebinds container clicks to the current position, applies edit state, then reply view and
     * bubble layout; it does not set the text itself.
     */
    fun updateItem(message: ZangiMessage, holder: ConversationAdapter.TextMessageHolder, position: Int, isSelected: Boolean) {
        holder.messageContainer.setOnClickListener { delegate?.onMessageClick(position, holder) }
        holder.messageContainer.setOnLongClickListener { delegate?.onMessageLongClick(position, holder, message);true }

        // For an edited message the orientation is recomputed and the cache entry is dropped, so
        // the next configureView parses the new text again; otherwise any compound drawable on the
        // date is cleared.
        if (message.isEdited) {
            setOrientation(message, this, mConversationAdapterHelper?.maxTextWidth!!)
            mConversationAdapterHelper?.spannedCache?.remove(message.msgId)
        } else {
            messageDate?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // Reply width comes from the helper's size for this message and is also applied to the
        // bubble inside configureReplyView.
        configureReplyView(message, mConversationAdapterHelper?.spannedCache!!, mConversationAdapterHelper!!.getMessageSize(message))
        mConversationAdapterHelper?.bindBubbleLayout(holder, position, isSelected)
    }

    /**
     * Chooses how the four children are stacked. Example: with maxTextWidth 600, a reply-less
     * message measuring 250 goes horizontal so the date sits beside the text; measuring 600 or
     * more, or having a reply, goes vertical.
     */
    private fun setOrientation(message: ZangiMessage, linearLayout: LinearLayout, maxTextWidth: Int) {
        // Empty or null text always gives vertical and skips the measuring below.
        if(TextUtils.isEmpty(message.msg)) {
            linearLayout.orientation = LinearLayout.VERTICAL
            return
        }
        // A link message whose text has only digits, as hasNonDigits reports, stays vertical
        // whatever its width.
        if (message.zangiMessageInfo != null && message.zangiMessageInfo.hasLink == 1 && !mConversationAdapterHelper!!.hasNonDigits(message.msg)) {
            linearLayout.orientation = LinearLayout.VERTICAL
        } else if (mConversationAdapterHelper!!.measureMessageWidth(message) < maxTextWidth && message.replyMessage == null) {
            linearLayout.orientation = LinearLayout.HORIZONTAL
        } else {
            linearLayout.orientation = LinearLayout.VERTICAL
        }
    }

    /**
     * Shows, resizes or hides the reply preview and makes the bubble width match it. The reply
     * view is built once with the main application context and the first reply's image URL; later
     * calls only change its width and visibility.
     */
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>, width: Int) {
        if (message.replyMessage != null) {
            var replyedView: ReplyedView? = null
            if (outgoingReplyView == null) {
                replyedView = ReplyedView(MainApplication.getMainContext(), message.replyMessage!!.imageUrl, width)
                outgoingReplyView = replyedView
                replyContainer?.addView(replyedView)
            } else {
                var layoutParams: ViewGroup.LayoutParams? = null
                layoutParams = outgoingReplyView?.layoutParams
                layoutParams?.width = width
                outgoingReplyView?.layoutParams = layoutParams
                replyedView = outgoingReplyView
                replyedView?.visibility = View.VISIBLE
            }
            // A throwaway builder is passed because only the emoji check's boolean is used, to
            // choose the taller heights for replies with emoji.
            if (SmileGetterItem.parseEmojisResult(message.replyMessage!!.msg, StringBuilder())) {
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }
            // Top padding separates the reply from the content below and is reset to 0 when the
            // reply is hidden.
            replyContainer?.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            // Sets this bubble's own width to the reply width so the bubble and the reply line up.
            layoutParams.width = width
            replyedView?.configureView(message, smilesMap)
        } else {
            // If no reply view was ever created, the bubble width was never changed here, so
            // nothing needs resetting.
            if (outgoingReplyView != null) {
                outgoingReplyView?.visibility = View.GONE
                replyContainer?.topPadding = 0
                // Returns the bubble to wrap-content width after a reused row had been widened for
                // a reply.
                layoutParams.width = wrapContent
            }
        }
    }
}

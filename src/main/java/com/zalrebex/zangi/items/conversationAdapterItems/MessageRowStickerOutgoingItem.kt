/*
 * Builds the row view for an outgoing sticker message in code and rebinds it for each message. The
 * constructor stacks three children vertically: a frame for an optional reply preview, the sticker
 * image, and a date container holding the time text and a hidden clock animation. updateItem is
 * the bind entry point: it sets the time, widens the sticker to fit the date, lets the helper
 * apply alpha and bubble layout, picks a loader for the sticker, wires taps to the delegate and
 * shows or hides the reply preview. The reply preview is created on first use and reused on later
 * binds.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * The helper passed in supplies the loaders, the sticker service and the spanned cache that
 * updateItem and loadSticker read.
 */
class MessageRowStickerOutgoingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : LinearLayout(context) {

    private var messageDateContainer: RelativeLayout? = null
    private var stickerImage: ImageView? = null
    private var messageDate: TextView? = null
    private var lottieAnimationView: LottieAnimationView? = null
    private var replyContainer: FrameLayout? = null
    /**
     * updateItem reads this with !!, so it must be non-null before binding; the constructor sets
     * it.
     */
    var mConversationAdapterHelper: MessageLayoutHelper? = null
    /**
     * Receives click and long-click callbacks; while it is null, taps do nothing.
     */
    var delegate: ConversationItemDelegate? = null
    /**
     * Extra pixel width added to the measured date text when sizing the sticker and the reply
     * preview: a dimension resource plus 50 dp converted to pixels.
     */
    var stickerDateLength = 0f
    /**
     * Created on the first bound message that has a reply and kept afterwards, so later binds
     * reuse it instead of adding another child.
     */
    var outgoingReplyView: ReplyedView? = null


    init {
        this.mConversationAdapterHelper = conversationAdapterHelper
        this.stickerDateLength = context.resources.getDimensionPixelSize(R.dimen.conversation_outgoing_left_sticker_date_right_padding).toFloat() + MediaUtils.dpToPx(50)
        this.orientation = LinearLayout.VERTICAL
        this.id = R.id.outgoing_sticker_main_layout
        this.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)


        // The call order fixes the vertical order of children: reply on top, sticker in the
        // middle, date at the bottom.
        createReplyContainer()
        createStickerImage()
        createMessageDateContainer()
    }

    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer!!.id = R.id.outgoing_sticker_reply_container
        val specialLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        replyContainer!!.layoutParams = specialLayoutParams
        this.addView(replyContainer)
    }

    private fun createStickerImage() {
        stickerImage = ImageView(context)
        val layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        stickerImage!!.layoutParams = layoutParams
        // Margins are set after the params are attached; this still takes effect because the image
        // holds the same params instance.
        layoutParams.setMargins(DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5))
        stickerImage!!.scaleType = ImageView.ScaleType.FIT_CENTER
        this.addView(stickerImage)
    }

    private fun createMessageDateContainer() {
        messageDateContainer = RelativeLayout(context)
        val specialLayoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        specialLayoutParams.gravity = Gravity.END or Gravity.BOTTOM
        messageDateContainer!!.layoutParams = specialLayoutParams
        messageDateContainer?.rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_location_date_right_end__padding)
                ?: 0
        // The date text and animation add themselves to messageDateContainer, so they must be
        // built after the container exists and before it is added to this layout.
        createMessageDate()
        createLottieAnimationView()
        addView(messageDateContainer)
    }

    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate!!.id = R.id.message_date
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        messageDate!!.layoutParams = params
        messageDate!!.gravity = Gravity.CENTER_VERTICAL
        messageDate?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0
        messageDate.apply { this@apply?.setCompoundDrawablePadding(context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0) }
        // COMPLEX_UNIT_PX is used because the dimension is already in pixels, so no further
        // scaling is applied.
        messageDate.apply { this@apply?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f) }
        messageDate.apply { this@apply?.setTypeface(null, Typeface.ITALIC) }
        messageDate?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_outgoing_date_color)
        messageDateContainer?.addView(messageDate)
    }

    private fun createLottieAnimationView() {
        lottieAnimationView = LottieAnimationView(context)
        lottieAnimationView!!.id = R.id.outgoing_row_lottie_animation
        // The animation is square, with the same dimension used for width and height; a null
        // context would give 0 by 0.
        val params = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height)
                ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height)
                ?: 0)
        params.addRule(RelativeLayout.RIGHT_OF, R.id.outgoing_image_row_message_date)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        lottieAnimationView!!.layoutParams = params
        // The clock animation loads from the assets at half speed but starts GONE; nothing in this
        // class makes it visible.
        lottieAnimationView!!.setAnimation("clock_animation.json")
        lottieAnimationView?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        lottieAnimationView?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        lottieAnimationView?.speed = 0.5f
        lottieAnimationView!!.visibility = View.GONE
        messageDateContainer?.addView(lottieAnimationView)
    }

    fun updateItem(message: ZangiMessage, position: Int, holder: ConversationAdapter.MessageHolder, showBubble: Boolean) {
        // message.time must be non-null, since !! throws otherwise.
        val date = message.time!!
        val dateText = TimeFormatter.formatShortTime(date, MainApplication.getMainContext())
        messageDate?.text = dateText
        // Example: if the date text measures 60 px and stickerDateLength is 130 px, the minimum
        // width becomes 190 px, so the sticker is never narrower than the date row below it.
        val width = ViewUtils.measureSpannedWidth(dateText, messageDate!!.textSize, context)
        stickerImage?.minimumWidth = (width + stickerDateLength).toInt()
        mConversationAdapterHelper!!.updateHolderAlpha(message, holder)
        // Runs after the alpha update and before the bubble layout; loadSticker may change the
        // image height for thumbnail stickers.
        loadSticker(message)
        makeClickListeners(position, holder, message)
        mConversationAdapterHelper?.bindBubbleLayout(holder, position, showBubble)
        // The same width goes to the reply preview so it matches the sticker's minimum width.
        configureReplyView(message, mConversationAdapterHelper?.spannedCache!!, (width + stickerDateLength).toInt())
    }

    private fun makeClickListeners(position: Int, holder: ConversationAdapter.MessageHolder, message: ZangiMessage) {
        this.setOnClickListener {
            delegate?.onMessageClick(position, holder)
        }
        // Returning true consumes the long press, so a normal click does not follow it.
        this.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                delegate?.onMessageLongClick(position, holder, message)

                return true
            }
        })
        // Setting listeners makes the image clickable, so it consumes its own taps; repeating the
        // row's handlers makes taps on the image behave like taps on the row.
        stickerImage?.setOnClickListener { delegate?.onMessageClick(position, holder) }
        stickerImage?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                delegate?.onMessageLongClick(position, holder, message)
                return true
            }
        })
    }

    private fun loadSticker(message: ZangiMessage) {
        // The numeric bucket name decides which loader shows the sticker
        var type = 0

        try {
            // If any step yields null or the name is not a number, Integer.valueOf throws and the
            // catch below leaves type at 0.
            val stickerId = mConversationAdapterHelper?.stickerService?.parseStickerFileName(message.msgInfo)?.name
            type = Integer.valueOf(stickerId)
        } catch (e: Exception) {
            // no numeric bucket name, type stays 0
        }

        // Example buckets: a name of 2001 goes to imageLoader, 1500 goes to thumbnailLoader, and a
        // non-numeric name gives 0. Values from 1 to 999, and negatives, match no branch, so the
        // image keeps whatever it showed before.
        if (type >= 2000) {
            mConversationAdapterHelper?.imageLoader?.loadImage(message, stickerImage, R.drawable.sticker_loading)
        } else if (type >= 1000) {
            // The height comes from the thumbnail loader and is set before loading, so the row
            // reserves the sticker's space.
            stickerImage?.layoutParams?.height = mConversationAdapterHelper?.thumbnailLoader?.getImageHeight(message.msgInfo)!!
            mConversationAdapterHelper?.thumbnailLoader?.loadImage(message.msgInfo, stickerImage, 0)
        } else if (type == 0) {
            val msgInfo = message.msgInfo
            // For type 0, stickerIds maps a message's msgInfo to a thumbnail id. A known key loads
            // that thumbnail with its own height; otherwise the gif loader shows the message with
            // a loading placeholder.
            if (!TextUtils.isEmpty(msgInfo) && mConversationAdapterHelper?.thumbnailLoader?.stickerIds!!.containsKey(msgInfo)) {
                val thumbnailId = mConversationAdapterHelper?.thumbnailLoader!!.stickerIds[msgInfo]
                stickerImage?.layoutParams?.height = mConversationAdapterHelper?.thumbnailLoader!!.getImageHeight(thumbnailId)
                mConversationAdapterHelper?.thumbnailLoader!!.loadImage(thumbnailId, stickerImage, 0)
            } else {

                mConversationAdapterHelper?.gifLoader?.loadImage(message, stickerImage, R.drawable.sticker_loading)
            }
        }
    }

    fun configureWithReply(){
        // With a reply, the date has no bubble background; configureWithoutReply restores the
        // sticker date bubble. Neither is called from this class.
        messageDateContainer?.backgroundDrawable = null
    }

    fun configureWithoutReply(){
        messageDateContainer?.let { it.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.message_sticker_date_bubble) }

    }
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>, width: Int) {
        if (message.replyMessage != null) {

            // On first use the preview is built with the reply's image URL and the given width and
            // added to the container; afterwards the same view is resized and shown again.
            var currentReplyView: ReplyedView ?= null
            if (outgoingReplyView == null) {
                currentReplyView = ReplyedView(context, message.replyMessage!!.imageUrl, width)

                outgoingReplyView = currentReplyView
                replyContainer?.addView(currentReplyView)
            } else {
                val currentLayoutParams = outgoingReplyView?.layoutParams
                currentLayoutParams?.width = width
                outgoingReplyView?.layoutParams = currentLayoutParams
                currentReplyView = outgoingReplyView
                // Needed because the no-reply branch below may have set it to GONE on an earlier
                // bind.
                currentReplyView?.visibility = View.VISIBLE
            }

            val strBuilder = StringBuilder()
            // Whether the quoted text contains emoji selects taller heights for the preview, its
            // text container and its vertical line; otherwise the regular heights are used.
            val hasEmoj = SmileGetterItem.parseEmojisResult(message.replyMessage!!.msg, strBuilder)
            if (hasEmoj){
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()

            }else{
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()

            }
            // Top padding separates the preview from the top of the row; the no-reply branch
            // resets it to 0.
            replyContainer?.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            currentReplyView?.configureView(message, smilesMap)
        } else {
            // Without a reply, an existing preview is hidden rather than removed so it can be
            // reused, and the container's width and padding are reset. If no preview was ever
            // created, there is nothing to undo.
            if (outgoingReplyView != null) {
                replyContainer?.layoutParams?.width = wrapContent
                outgoingReplyView?.visibility = View.GONE
                replyContainer?.topPadding = 0

            }
        }
    }
}

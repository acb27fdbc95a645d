/*
 * Builds the row for an incoming video message entirely in code, then rebinds it for each message
 * shown. The init block creates the child views in a fixed order, because each RelativeLayout rule
 * points at the id of a view made earlier. The order is reply area, contact name, video container
 * with its overlay controls, link description, media info line and date. updateItem runs on every
 * bind. It fills the text, picks the loading, failed or normal media state through the
 * MessageLayoutHelper given to the constructor, and rewires every click listener with the current
 * position and message. It then sizes the video and reply areas. Taps and image loading go through
 * the nullable delegate, so these calls are skipped while no delegate is set.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.cardview.widget.CardView
import android.text.Spanned
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.LinkMovementHelper
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dimen
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * A RelativeLayout that is its own bubble: it gets the incoming bubble drawable as background, and
 * all children are added in init. The helper argument is kept in mConversationAdapterHelper for
 * every later bind.
 */
class MessageRowVideoIncomingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : RelativeLayout(context) {
    /**
     * Receives row, image and button clicks, long clicks, and the thumbnail and avatar loading
     * requests; while it is null, each of these calls does nothing.
     */
    var delegate: ConversationItemDelegate? = null

    /**
     * Holds the thumbnail card plus the centred overlay controls. Its id anchors the link
     * description (below it, start-aligned) and the date (end-aligned).
     */
    private var videoContainer: RelativeLayout? = null
    /**
     * Top child of the row with no layout rules. It stays empty until configureReplyView adds a
     * ReplyedView, and its top padding is set only while a reply is shown.
     */
    private var replyContainer: FrameLayout? = null
    private var messageDate: TextView? = null
    private var contactName: TextView? = null
    /**
     * Spinner-style progress, created hidden and placed at the same centred spot as the buttons.
     */
    private var mediaProgress: CircularProgressBar? = null
    private var linkDescription: TextView? = null
    private var mediaImage: ImageView? = null
    private var reloadMediaButton: ImageView? = null
    private var playMediaButton: ImageView? = null
    private var mediaCancelButton: ImageView? = null
    private var uploadDownloadTV: TextView? = null
    /**
     * A TextView label, not a numeric size. It sits below the reload button, and updateItem hides
     * it whenever the reload button is hidden.
     */
    private var textSize: TextView? = null
    /**
     * Typed as View because it is a CardView on Lollipop and later but a FrameLayout below that.
     * createImageView casts it using the same SDK check.
     */
    private var videoCardView: View? = null
    private var mediaMessageInfo: TextView? = null
    /**
     * Created lazily by the first reply message bound to this row and reused after that; stays
     * null for rows that never showed a reply.
     */
    var incomingReplyView: ReplyedView? = null
    /**
     * Set once in init. updateItem dereferences it with !! in several places, so it must not be
     * set to null.
     */
    var mConversationAdapterHelper: MessageLayoutHelper? = null

    /**
     * Order matters here: each create method reads an earlier view's id with !!. The contact name
     * needs replyContainer, the video container needs contactName, the link description and the
     * date need videoContainer, and the media info needs linkDescription. Moving a call earlier
     * throws a NullPointerException.
     */
    init {
        mConversationAdapterHelper = conversationAdapterHelper
        id = R.id.incoming_video_row_message_container
        layoutParams = LayoutParams(wrapContent, wrapContent)
        setBackground(ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape))
        createReplyContainer()
        crateContactName()
        createVideoContainer()
        createLinkDescription()
        createMediaMessageInfo()
        createMessageDate()
    }

    /**
     * With wrap_content and no children or padding, this container takes no height, so a row
     * without a reply starts directly with the name or video.
     */
    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer?.id = R.id.incoming_video_row_reply_container
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        replyContainer?.layoutParams = layoutParams
        addView(replyContainer)
    }

    private fun crateContactName() {
        contactName = TextView(context)
        contactName?.id = R.id.incoming_video_row_contact_name
        // Fixed width from the _170sdp dimension, so together with single-line mode a long name
        // does not change how wide the bubble is.
        val layoutParams = LayoutParams(context.dimen(R.dimen._170sdp), wrapContent)
        layoutParams.addRule(BELOW, replyContainer!!.id)
        // Start/end alignment rules exist from API 17, so older devices fall back to the
        // left-based rule; the same pattern recurs in the other create methods.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        contactName?.layoutParams = layoutParams
        // Each padding value falls back to 0 through the elvis operator if the resources lookup
        // yields null.
        contactName?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_left_start_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_right_end_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_bottom_padding)
                ?: 0)
        contactName?.ellipsize
        contactName?.isSingleLine = true
        contactName?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        contactName?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        contactName?.textSize = 14f
        contactName?.visibility = View.VISIBLE
        addView(contactName)
    }

    /**
     * Caption text under the video. It starts GONE and is shown only by updateItem when the
     * message has non-empty text.
     */
    private fun createLinkDescription() {
        linkDescription = TextView(context)
        linkDescription?.id = R.id.incoming_video_row_link_description
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        // Placed below the video container and aligned with its start edge, so the caption lines
        // up with the thumbnail rather than the bubble edge.
        layoutParams.addRule(BELOW, videoContainer!!.id)
        val id = videoContainer!!.id
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_START, id)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, id)
        }
        linkDescription?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0)
        linkDescription?.layoutParams = layoutParams
        linkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        linkDescription?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_desc_text_color))
        // The dimension is already converted to pixels, so the size is applied in COMPLEX_UNIT_PX
        // to avoid scaling it a second time.
        linkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f)
        linkDescription?.visibility = View.GONE
        addView(linkDescription)
    }

    /**
     * Single-line, centred info line below the caption. When the caption is GONE, RelativeLayout
     * follows the gone view's own BELOW rule, so this line ends up under the video container
     * instead.
     */
    private fun createMediaMessageInfo() {
        mediaMessageInfo = TextView(context)
        mediaMessageInfo?.id = R.id.incoming_video_row_media_message_info
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(BELOW, linkDescription!!.id)
        mediaMessageInfo?.layoutParams = layoutParams
        mediaMessageInfo?.gravity = Gravity.CENTER
        mediaMessageInfo?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_right_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_bottom_padding)
                ?: 0)
        mediaMessageInfo?.isSingleLine = true
        mediaMessageInfo?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        mediaMessageInfo?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_text_size)?.toFloat() ?: 0f)
        addView(mediaMessageInfo)
    }

    /**
     * Time label pinned to the bubble's bottom and aligned with the video's end edge, drawn in
     * italics with the incoming date colour.
     */
    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate?.id = R.id.incoming_video_row_message_date
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        val id = videoContainer!!.id
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_END, id)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, id)
        }
        layoutParams.addRule(ALIGN_PARENT_BOTTOM)
        messageDate?.layoutParams = layoutParams
        messageDate?.gravity = Gravity.CENTER
        messageDate?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end__padding) ?: 0
        messageDate?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0
        messageDate?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f)
        messageDate?.setTypeface(null, Typeface.ITALIC)
        addView(messageDate)
    }

    /**
     * Children are added in draw order: the card first, so the thumbnail sits beneath the buttons
     * and labels added later. The two labels depend on the cancel and reload buttons already
     * existing, because they read those ids with !!.
     */
    private fun createVideoContainer() {
        videoContainer = RelativeLayout(context)
        videoContainer?.id = R.id.incoming_video_row_image_container
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(BELOW, contactName!!.id)
        videoContainer?.layoutParams = layoutParams
        createVideoCardView()
        createMediaReloadButton()
        createPlayMediaButton()
        createMediaCancelButton()
        createMediaProgress()
        createUploadDownloadTV()
        createTextSizeTV()
        addView(videoContainer)
    }

    /**
     * On Lollipop and later a CardView gives rounded corners with no shadow (elevation 0) and no
     * extra inset (preventCornerOverlap false). Older versions use a plain FrameLayout with the
     * same margins and no rounding.
     */
    private fun createVideoCardView() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoCardView = CardView(context)
            videoCardView?.id = R.id.incoming_video_row_layout_card
            // The card uses match_parent and the FrameLayout uses wrap_content; in both cases the
            // final size comes from the container, which applyMediaSize sizes during binding.
            val layoutParams = LayoutParams(matchParent, matchParent)
            layoutParams.setMargins(context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_bottom_padding) ?: 0)
            videoCardView?.layoutParams = layoutParams
            (videoCardView as CardView).preventCornerOverlap = false
            (videoCardView as CardView).cardElevation = 0f
            (videoCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.video_photo_corner_radius)?.toFloat() ?: 0f
        } else {
            videoCardView = FrameLayout(context)
            videoCardView?.id = R.id.incoming_video_row_layout_card
            val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            layoutParams.setMargins(context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_bottom_padding) ?: 0)
            videoCardView?.layoutParams = layoutParams
        }
        // Must run after videoCardView is assigned, because createImageView casts that field and
        // adds the image into it; the card is then added to the container.
        createImageView()
        videoContainer?.addView(videoCardView)
    }

    private fun createImageView() {
        mediaImage = ImageView(context)
        mediaImage?.id = R.id.incoming_video_row_image_view
        // FrameLayout params also suit the CardView branch, since CardView is a FrameLayout.
        // CENTER_CROP fills the card and trims whatever overflows.
        val layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
        mediaImage?.layoutParams = layoutParams
        mediaImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (videoCardView as CardView).addView(mediaImage)
        } else {
            (videoCardView as FrameLayout).addView(mediaImage)
        }
    }

    /**
     * The reload, play and cancel buttons and the progress bar share one square size and
     * CENTER_IN_PARENT. All start GONE, so whichever one binding makes visible appears at the same
     * spot over the thumbnail.
     */
    private fun createMediaReloadButton() {
        reloadMediaButton = ImageView(context)
        reloadMediaButton?.id = R.id.incoming_video_row_media_reload_img
        val layoutParams = LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height)
                ?: 0)
        layoutParams.addRule(CENTER_IN_PARENT)
        reloadMediaButton?.layoutParams = layoutParams
        reloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.download_media_button)
        reloadMediaButton?.visibility = View.GONE
        videoContainer?.addView(reloadMediaButton)
    }

    private fun createPlayMediaButton() {
        playMediaButton = ImageView(context)
        playMediaButton?.id = R.id.incoming_video_row_play_media_img
        val layoutParams = LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height)
                ?: 0)
        layoutParams.addRule(CENTER_IN_PARENT)
        playMediaButton?.layoutParams = layoutParams
        playMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.play_button)
        playMediaButton?.visibility = View.GONE
        videoContainer?.addView(playMediaButton)
    }

    private fun createMediaCancelButton() {
        mediaCancelButton = ImageView(context)
        mediaCancelButton?.id = R.id.incoming_video_row_media_cancel_img
        val layoutParams = LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height)
                ?: 0)
        layoutParams.addRule(CENTER_IN_PARENT)
        mediaCancelButton?.layoutParams = layoutParams
        mediaCancelButton?.background = ContextCompat.getDrawable(context, R.drawable.cancel_media_button)
        mediaCancelButton?.visibility = View.GONE
        videoContainer?.addView(mediaCancelButton)
    }

    private fun createMediaProgress() {
        mediaProgress = CircularProgressBar(context)
        mediaProgress?.id = R.id.incoming_video_row_media_progress_bar
        val layoutParams = LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height)
                ?: 0)
        layoutParams.addRule(CENTER_IN_PARENT)
        mediaProgress?.layoutParams = layoutParams
        mediaProgress?.setColor(ContextCompat.getColor(context, R.color.color_white))
        mediaProgress?.visibility = View.GONE
        videoContainer?.addView(mediaProgress)
    }

    /**
     * Transfer label placed below the cancel button and centred horizontally. It shares the
     * textSize label's white bold style on the media_mb_background pill and starts GONE.
     */
    private fun createUploadDownloadTV() {
        uploadDownloadTV = TextView(context)
        uploadDownloadTV?.id = R.id.incoming_video_row_upload_download_tv
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(BELOW, mediaCancelButton!!.id)
        layoutParams.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0
        layoutParams.addRule(CENTER_HORIZONTAL)
        uploadDownloadTV?.layoutParams = layoutParams
        uploadDownloadTV?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0)
        uploadDownloadTV?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        uploadDownloadTV?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        uploadDownloadTV?.setTypeface(null, Typeface.BOLD)
        uploadDownloadTV?.setBackgroundResource(R.drawable.media_mb_background)
        uploadDownloadTV?.visibility = View.GONE
        videoContainer?.addView(uploadDownloadTV)
    }

    /**
     * Same style as the transfer label but anchored below the reload button; the two overlap,
     * because both buttons sit at the same centred spot.
     */
    private fun createTextSizeTV() {
        textSize = TextView(context)
        textSize?.id = R.id.incoming_video_row_text_size_tv
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(BELOW, reloadMediaButton!!.id)
        layoutParams.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0
        layoutParams.addRule(CENTER_HORIZONTAL)
        textSize?.layoutParams = layoutParams
        textSize?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0)
        textSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        textSize?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        textSize?.setTypeface(null, Typeface.BOLD)
        textSize?.setBackgroundResource(R.drawable.media_mb_background)
        textSize?.visibility = View.GONE
        videoContainer?.addView(textSize)
    }

    /**
     * Rebinds every part of the row for one message. selectionMode makes the cancel and reload
     * buttons act as row clicks. highlightQuery marks matching caption text, and showExtra is
     * passed through to bindMessageLayout.
     */
    fun updateItem(message: ZangiMessage, position: Int, holder: ConversationAdapter.MediaMessageHolder, selectionMode: Boolean,
                   highlightQuery: String?, mLinkMovementMethodClickListener: LinkClickListener, showExtra: Boolean) {
        // The name is hidden unless the row is the first of a group in a group chat, or no active
        // conversation is set.
        setGroupChatContactName(contactName!!, message)
        // A null or empty msg hides the caption; the comparison with true covers the null case.
        if (message.msg?.isNotEmpty() == true) {
            linkDescription?.visibility = View.VISIBLE
            // Emoji conversion comes first and highlighting second. The SPANNABLE buffer type lets
            // Linkify add URL and phone spans to the same text afterwards.
            MediaUtils.setHighlightedText(linkDescription, mConversationAdapterHelper?.getEmojiText(message.msgId, message.msg), highlightQuery, TextView.BufferType.SPANNABLE)
            Linkify.addLinks(linkDescription!!, Linkify.WEB_URLS)
            // Phone numbers matching the helper's pattern become links with the tel: scheme; web
            // URLs were linked just before.
            Linkify.addLinks(linkDescription!!, mConversationAdapterHelper!!.phonePattern, "tel:")
            // A new movement method is made on every bind, so link taps report the current
            // position rather than the one from a recycled row.
            linkDescription?.movementMethod = LinkMovementHelper.createMovementMethod(holder.cloudLayout, position, mLinkMovementMethodClickListener)
            linkDescription?.setLinksClickable(true)
            // A long press on the caption triggers the same message long-click as the rest of the
            // row. Returning true consumes the press, so no link tap follows.
            linkDescription?.setOnLongClickListener { v ->
                delegate?.onMessageLongClick(position, holder as ConversationAdapter.MessageHolder, message)
                return@setOnLongClickListener true
            }
        } else {
            linkDescription?.visibility = View.GONE
        }
        // Cleared on each bind, and nothing later in this method fills it, so recycled rows never
        // keep an old value.
        mediaMessageInfo?.text = ""
        // A download still running shows its progress while signalling is connected; otherwise the
        // row is bound as usual
        if (message.fileTransferId > 0 && message.msgStatus == -3 &&
                Engine.getInstance().signallingService.isConnected) {
            // The row shows loading and listens to the transfer, which reports from then on.
            messageDate?.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getAppContext())
            MessageLayoutHelper.showMediaLoading(MainApplication.getAppContext(), message, holder)
            // The download listener is stored on the shared helper as messageSender and then
            // registered with the messaging service for this message.
            mConversationAdapterHelper?.messageSender = MessageLayoutHelper.createDownloadListener(message, holder)
            Engine.getInstance().messagingService.setTransferListener(message, mConversationAdapterHelper?.messageSender)
        } else {
            // Clears any listener an earlier bind left on the shared helper before the static
            // state is drawn.
            mConversationAdapterHelper?.messageSender = null
            // time is dereferenced with !!, so a message without a time throws in both branches.
            messageDate?.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getAppContext())
            // Only statuses of -5 or lower take the failed view. For example, -6 shows the failed
            // view, while -4 and 2 both go to bindMediaControls.
            if (message.msgStatus <= -5) {
                MessageLayoutHelper.showMediaFailed(message, holder)
            } else {
                mConversationAdapterHelper?.bindMediaControls(message, holder)
            }
        }
        holder.bindMessage(message)
        // Reinstalled on each bind, so the lambda captures this bind's message, position and
        // selectionMode rather than stale values.
        mediaCancelButton?.setOnClickListener { v ->
            if (selectionMode) {
                delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
            } else {
                // A status of 1 or more makes the cancel button do nothing. Lower statuses are
                // cancelled only when the message service stops the transfer.
                if (message.msgStatus >= 1) {
                    return@setOnClickListener
                }
                // If cancelTransfer returns false, the status and the views are left unchanged.
                if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                    // -5 is the same value range that selects the retry path during binding.
                    message.setStatus(-5)
                    MessageLayoutHelper.showMediaFailed(message, holder)
                }
            }
        }
        // The size label is forced GONE whenever the reload button is hidden. When the reload
        // button is visible, the label keeps whatever visibility the helper calls above gave it.
        if (reloadMediaButton != null) {
            if (reloadMediaButton?.visibility == View.GONE) {
                textSize?.visibility = View.GONE
            }
        }
        // Alpha is applied after the media state is drawn, so it covers the final visible
        // controls.
        mConversationAdapterHelper!!.updateHolderAlpha(message, holder as ConversationAdapter.MessageHolder)
        delegate?.loadImage(message.msgId, mediaImage!!)
        // Taps on the bubble itself go to onMessageClick; long presses return true, so they do not
        // also count as a click.
        setOnClickListener { v -> delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder) }
        setOnLongClickListener { v ->
            delegate?.onMessageLongClick(position, holder as ConversationAdapter.MessageHolder, message)
            return@setOnLongClickListener true
        }
        // Tapping the thumbnail passes the tapped view to the delegate, unlike the bubble click.
        mediaImage?.setOnClickListener { v -> delegate?.onMessageViewClick(position, holder as ConversationAdapter.MessageHolder, message, v) }
        mediaImage?.setOnLongClickListener { v ->
            delegate?.onMessageLongClick(position, holder as ConversationAdapter.MessageHolder, message)
            return@setOnLongClickListener true
        }
        // Outside selection mode, the reload button starts a download through the helper; in
        // selection mode it only selects or deselects like a row tap.
        reloadMediaButton?.setOnClickListener { v ->
            if (selectionMode) {
                delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
            } else {
                mConversationAdapterHelper!!.handleMediaDownload(message, holder)
            }
        }
        delegate?.loadAvatar(holder.contactAvatar, message)
        // Gives the video container its per-message size; the card inside then fills it.
        mConversationAdapterHelper?.applyMediaSize(videoContainer!!, message)
        mConversationAdapterHelper?.bindMessageLayout(message, holder as ConversationAdapter.MessageHolder, position, showExtra)
        // getSpannedCache is dereferenced with !!. The reply view width comes from the helper's
        // size for this message, so the reply matches the bubble width.
        configureReplyView(message, mConversationAdapterHelper?.getSpannedCache()!!, mConversationAdapterHelper!!.getMessageSize(message))
    }

    /**
     * Decides whether the group sender name shows. When no active conversation exists, only the
     * first-in-group check applies.
     */
    private fun setGroupChatContactName(view: TextView, message: ZangiMessage) {
        if (ConversationHolder.ActiveConversation.getConversation() != null) {
            // isGroup is dereferenced with !!, so an active conversation whose isGroup is null
            // throws here.
            if (!ConversationHolder.ActiveConversation.getConversation()?.isGroup!!) {
                view.visibility = View.GONE
                return
            }
        }

        // Only the first message of a run from one sender gets a name; the others hide it, so
        // consecutive bubbles do not repeat it.
        if (!message.isFirstInGroup) {
            view.visibility = View.GONE
            return
        }
        mConversationAdapterHelper!!.bindContactName(view, message)
    }

    /**
     * Shows, resizes or hides the quoted-reply block for this bind. One ReplyedView is created per
     * row and reused on later binds, with only its width, heights, visibility and content updated.
     */
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>, width: Int) {
        if (message.replyMessage != null) {
            if (incomingReplyView == null) {
                // On first use the width is given to the ReplyedView constructor; later binds
                // write it into the existing layout params instead.
                incomingReplyView = ReplyedView(context, message.replyMessage.imageUrl, width)
                replyContainer?.addView(incomingReplyView)
            } else {
                // Reassigning the params makes the view request a new layout, and VISIBLE undoes
                // an earlier hide from a bind without a reply.
                val params = incomingReplyView?.layoutParams
                params?.width = width
                incomingReplyView?.layoutParams = params
                incomingReplyView?.visibility = View.VISIBLE
            }

            // The StringBuilder is thrown away; only the boolean result is used. When it is true,
            // the smile-height dimensions replace the normal ones for the block, its text
            // container and its vertical line.
            if (SmileGetterItem.parseEmojisResult(message.replyMessage.msg, StringBuilder())) {
                // Heights are written into the existing params objects, each guarded against a
                // null params object.
                if (incomingReplyView?.layoutParams != null) {
                    incomingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                }
                if (incomingReplyView?.titleAndMessageContainer?.layoutParams != null) {
                    incomingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                }
                if (incomingReplyView?.replyStartVerticalLine?.layoutParams != null) {
                    incomingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
                }
            } else {
                if (incomingReplyView?.layoutParams != null) {
                    incomingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                }
                if (incomingReplyView?.titleAndMessageContainer?.layoutParams != null) {
                    incomingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                }
                if (incomingReplyView?.replyStartVerticalLine?.layoutParams != null) {
                    incomingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
                }
            }
            // Top padding is added only while a reply is shown, so the reply block is spaced from
            // the bubble's top edge.
            replyContainer?.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            incomingReplyView?.configureView(message, smilesMap)
        } else {
            // A row that never showed a reply has no reply view, so nothing changes; otherwise the
            // view is hidden and the padding removed, so the container collapses to no height.
            if (incomingReplyView != null) {
                incomingReplyView?.visibility = View.GONE
                replyContainer?.topPadding = 0
            }
        }
    }
}

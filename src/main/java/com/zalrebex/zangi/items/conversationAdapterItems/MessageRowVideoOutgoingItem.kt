/*
 * Builds the view tree of an outgoing video message bubble in code, then binds a ZangiMessage to
 * it on each adapter pass. The constructor calls the create* helpers in a fixed order: reply slot,
 * video container with its overlay widgets, link description, media info and date row. Several
 * helpers read ids or fields set by earlier ones through !!, so that order cannot change.
 * updateItem asks MessageLayoutHelper to size the media and bubble, then shows, resizes or hides
 * the reply preview. It also installs click listeners that route to ConversationItemDelegate,
 * MediaCacheManager and the Engine services. Every overlay widget starts GONE, and nothing in this
 * class makes one visible.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.media.MediaCacheManager
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * A RelativeLayout that is itself the bubble. Child views are positioned by RelativeLayout rules
 * that point at the R.id values assigned in the create* helpers.
 */
class MessageRowVideoOutgoingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : RelativeLayout(context) {
    /**
     * Nullable, yet updateItem dereferences it with !!, so it must be non-null by the time a
     * message is bound.
     */
    var mConversationAdapterHelper: MessageLayoutHelper? = conversationAdapterHelper
    private var textSize: TextView? = null
    private var playMediaButton: ImageView? = null
    private var reloadMediaButton: ImageView? = null
    private var uploadDownloadTV: TextView? = null
    /**
     * Typed as View because it holds a CardView on Lollipop and later and a FrameLayout before
     * that. createImageView casts it back using the same SDK check.
     */
    private var videoCardView: View? = null
    private var mediaImage: ImageView? = null
    private var messageDate: TextView? = null
    private var mediaProgress: CircularProgressBar? = null
    private var mediaCancelButton: ImageView? = null
    private var lottieAnimationView: LottieAnimationView? = null
    private var videoContainer: RelativeLayout? = null
    private var replyContainer: FrameLayout? = null
    private var linkDescription: TextView? = null
    private var messageDateContainer: RelativeLayout? = null
    private var mediaMessageInfo: TextView? = null
    /**
     * Created lazily by configureReplyView the first time a bound message has a reply, then reused
     * and shown or hidden on later binds.
     */
    var outgoingReplyView: ReplyedView? = null
    /**
     * Target for all click callbacks. While it is null, every listener below calls it with ?. and
     * so does nothing.
     */
    var delegate: ConversationItemDelegate? = null


    /**
     * The order of calls matters. createVideoContainer anchors to replyContainer!!.id,
     * createLinkDescription to videoContainer!!.id, and createMediaMessageInfo to
     * linkDescription!!.id. Moving a call earlier would throw a NullPointerException from the !!.
     */
    init {
        this.id = R.id.outgoing_video_row_message_container
        layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // The outgoing bubble shape is the background of the whole row, so every child is drawn
        // inside it.
        backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_outgoing_shape)
        createReplyContainer()
        createVideoContainer()


        createLinkDescription()

        createMediaMessageInfo()

        createMessageDateContainer()
    }


    /**
     * Starts as an empty wrap-content FrameLayout with no padding, so it takes no space.
     * configureReplyView later adds the ReplyedView and the top padding when a message has a
     * reply.
     */
    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer?.id = R.id.outgoing_video_row_reply_container
        val replayContainerParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        replyContainer?.layoutParams = replayContainerParams
        addView(replyContainer)
    }


    private fun createLinkDescription() {
        linkDescription = TextView(context)
        linkDescription?.id = R.id.outgoing_video_row_link_description
        val linkDescriptionParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        linkDescriptionParams.addRule(RelativeLayout.BELOW, videoContainer!!.id)
        // ALIGN_START only exists from API 17. Older devices fall back to ALIGN_LEFT against the
        // same anchor.
        linkDescriptionParams.addRule(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) RelativeLayout.ALIGN_START else RelativeLayout.ALIGN_LEFT, videoContainer!!.id)
        // Each padding value falls back to 0 when context or resources is null.
        // getDimensionPixelOffset truncates, so a dimension of 8.6px becomes 8.
        linkDescription?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0)
        linkDescription?.layoutParams = linkDescriptionParams
        linkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        linkDescription?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_desc_text_color)
        // The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time. It is truncated to a whole pixel before the conversion to
        // Float.
        linkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f)
        // Hidden by default. Because RelativeLayout skips GONE anchors and follows their own
        // rules, mediaMessageInfo then lays out as if it were directly below videoContainer.
        linkDescription?.visibility = View.GONE
        addView(linkDescription)
    }


    private fun createMediaMessageInfo() {
        mediaMessageInfo = TextView(context)
        mediaMessageInfo?.id = R.id.outgoing_video_row_media_message_info
        val mediaMessageInfoParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Anchored below linkDescription. createLinkDescription must therefore have run first, or
        // the !! throws.
        mediaMessageInfoParams.addRule(RelativeLayout.BELOW, linkDescription!!.id)
        mediaMessageInfo?.layoutParams = mediaMessageInfoParams
        mediaMessageInfo?.gravity = Gravity.CENTER
        mediaMessageInfo?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_right_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_bottom_padding) ?: 0)
        mediaMessageInfo?.setAllCaps(true)
        mediaMessageInfo?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_outgoing_date_color)
        mediaMessageInfo?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_text_size)?.toFloat() ?: 0f)
        addView(mediaMessageInfo)
    }

    /**
     * The date row is pinned to the bubble's bottom edge, with its right edge lined up to the
     * video container's. Its right padding keeps the text off that edge.
     */
    private fun createMessageDateContainer() {
        messageDateContainer = RelativeLayout(context)
        val messageDateContainerParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        messageDateContainerParams.addRule(RelativeLayout.ALIGN_RIGHT, videoContainer!!.id)
        messageDateContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        messageDateContainer?.layoutParams = messageDateContainerParams
        messageDateContainer?.rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end__padding) ?: 0
        // The date must be added before the animation. The animation's RIGHT_OF rule names the
        // date's id, and both views live in this inner container.
        createMessageDate()
        createLottieAnimationView()
        addView(messageDateContainer)
    }

    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate?.id = R.id.outgoing_video_row_message_date
        val messageDateParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        messageDate?.layoutParams = messageDateParams
        messageDate?.gravity = Gravity.CENTER
        messageDate?.compoundDrawablePadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        messageDate?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0
        messageDate?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_outgoing_date_color)
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f)
        // Passing null as the typeface keeps the default family and only applies the italic style.
        messageDate?.setTypeface(null, Typeface.ITALIC)
        messageDateContainer?.addView(messageDate)
    }

    /**
     * Sets up a square clock animation beside the date, sized by one dimension for both width and
     * height. It is loaded from the assets file, plays at half speed and starts GONE.
     */
    private fun createLottieAnimationView() {
        lottieAnimationView = LottieAnimationView(context)
        lottieAnimationView?.id = R.id.outgoing_row_lottie_animation
        val lottieParams = RelativeLayout.LayoutParams(
                context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0).apply {
            // RIGHT_OF resolves only against siblings inside messageDateContainer, which is where
            // createMessageDate put the date view.
            addRule(RelativeLayout.RIGHT_OF, R.id.outgoing_video_row_message_date)
            addRule(RelativeLayout.CENTER_VERTICAL)
        }
        lottieAnimationView?.layoutParams = lottieParams
        lottieAnimationView?.setAnimation("clock_animation.json")
        lottieAnimationView?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        lottieAnimationView?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        lottieAnimationView?.speed = 0.5f
        lottieAnimationView?.visibility = View.GONE
        messageDateContainer?.addView(lottieAnimationView)

    }

    /**
     * Sits below the reply slot. Its children are added in drawing order: the card holding the
     * image goes first, so the reload, play, cancel, progress and size widgets are drawn over it.
     */
    private fun createVideoContainer() {
        videoContainer = RelativeLayout(context)
        videoContainer?.id = R.id.outgoing_video_row_image_container
        val imageContainerParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // replyContainer!! means createReplyContainer must already have run.
        imageContainerParams.addRule(RelativeLayout.BELOW, replyContainer!!.id)
        videoContainer?.layoutParams = imageContainerParams
        createVideoCardView()
        createMediaReloadButton()
        createPlayMediaButton()
        createMediaCancelButton()
        createMediaProgress()
        createUploadDownloadTV()
        // Both size labels anchor to earlier widgets with !!. createUploadDownloadTV needs
        // mediaCancelButton and createTextSizeTV needs reloadMediaButton, so these two calls must
        // stay after the button helpers.
        createTextSizeTV()

        addView(videoContainer)
    }

    private fun createVideoCardView() {
        // On Lollipop and later a CardView gives rounded corners, with no elevation and no
        // corner-overlap padding. Older devices get a plain FrameLayout with the same margins and
        // no rounding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoCardView = CardView(context)
            videoCardView?.id = R.id.outgoing_video_row_layout_card
            // The card fills the video container. The container itself is wrap-content and gets
            // its real size from applyMediaSize in updateItem.
            val videoCardViewParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            videoCardViewParams.setMargins(context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_bottom_padding) ?: 0)
            videoCardView?.layoutParams = videoCardViewParams
            (videoCardView as CardView).preventCornerOverlap = false
            (videoCardView as CardView).cardElevation = 0f
            (videoCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.video_photo_corner_radius)?.toFloat() ?: 0f
        } else {
            videoCardView = FrameLayout(context)
            videoCardView?.id = R.id.outgoing_video_row_layout_card
            val imageCardViewParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            imageCardViewParams.setMargins(context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_bottom_padding) ?: 0)
            videoCardView?.layoutParams = imageCardViewParams
        }
        // Must run after videoCardView is assigned, because createImageView casts that field to
        // add the image into it.
        createImageView()
        videoContainer?.addView(videoCardView)
    }

    private fun createImageView() {
        mediaImage = ImageView(context)
        val imageMesgParams = FrameLayout.LayoutParams(matchParent, matchParent)
        mediaImage?.layoutParams = imageMesgParams
        mediaImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        // This SDK check matches the one in createVideoCardView. If the two ever disagree, the
        // cast throws a ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (videoCardView as CardView).addView(mediaImage)
        } else {
            (videoCardView as FrameLayout).addView(mediaImage)
        }

    }

    private fun createMediaReloadButton() {
        reloadMediaButton = ImageView(context)
        reloadMediaButton?.id = R.id.outgoing_video_row_media_reload_img
        val imageReloadParams = RelativeLayout.LayoutParams(
                context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0)
        // The reload, play and cancel buttons and the progress bar share the same square size and
        // CENTER_IN_PARENT. They overlap in one spot, and whichever is visible shows there.
        imageReloadParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        reloadMediaButton?.layoutParams = imageReloadParams
        reloadMediaButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)
        reloadMediaButton?.visibility = View.GONE
        videoContainer?.addView(reloadMediaButton)
    }

    private fun createPlayMediaButton() {
        playMediaButton = ImageView(context)
        playMediaButton?.id = R.id.outgoing_video_row_play_media_img
        val imagePlayParams = RelativeLayout.LayoutParams(
                context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0)
        imagePlayParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        playMediaButton?.layoutParams = imagePlayParams
        playMediaButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.play_button)
        playMediaButton?.visibility = View.GONE
        videoContainer?.addView(playMediaButton)
    }

    private fun createMediaCancelButton() {
        mediaCancelButton = ImageView(context)
        mediaCancelButton?.id = R.id.outgoing_video_row_media_cancel_img
        val imageCancelParams = RelativeLayout.LayoutParams(
                context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0)
        imageCancelParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        mediaCancelButton?.layoutParams = imageCancelParams
        mediaCancelButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.cancel_media_button)
        mediaCancelButton?.visibility = View.GONE
        videoContainer?.addView(mediaCancelButton)
    }

    private fun createMediaProgress() {
        mediaProgress = CircularProgressBar(context)
        mediaProgress?.id = R.id.outgoing_video_row_media_progress_bar
        val imageBarParams = RelativeLayout.LayoutParams(
                context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0)
        imageBarParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        mediaProgress?.layoutParams = imageBarParams
        // White, so the progress ring stands out when drawn over the video thumbnail.
        mediaProgress?.setColor(ContextCompat.getColor(context, R.color.color_white))
        mediaProgress?.visibility = View.GONE
        videoContainer?.addView(mediaProgress)
    }

    private fun createUploadDownloadTV() {
        uploadDownloadTV = TextView(context)
        uploadDownloadTV?.id = R.id.outgoing_video_row_upload_download_tv
        val uploadDownloadParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Placed centered just below the cancel button, with a top margin. createTextSizeTV does
        // the same relative to the reload button.
        uploadDownloadParams.addRule(RelativeLayout.BELOW, mediaCancelButton!!.id)
        uploadDownloadParams.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0
        uploadDownloadParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        uploadDownloadTV?.layoutParams = uploadDownloadParams
        uploadDownloadTV?.setPadding(
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0)
        uploadDownloadTV?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        uploadDownloadTV?.textColor = ContextCompat.getColor(context, R.color.color_white)
        uploadDownloadTV?.setTypeface(null, Typeface.BOLD)
        uploadDownloadTV?.setBackgroundResource((R.drawable.media_mb_background))
        uploadDownloadTV?.visibility = View.GONE
        videoContainer?.addView(uploadDownloadTV)
    }

    private fun createTextSizeTV() {
        textSize = TextView(context)
        textSize?.id = R.id.outgoing_video_row_text_size_tv
        val textSizeParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        textSizeParams.addRule(RelativeLayout.BELOW, reloadMediaButton!!.id)
        textSizeParams.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0
        textSizeParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        textSize?.layoutParams = textSizeParams
        textSize?.setPadding(
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0)
        textSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        textSize?.textColor = ContextCompat.getColor(context, R.color.color_white)
        textSize?.setTypeface(null, Typeface.BOLD)
        textSize?.setBackgroundResource((R.drawable.media_mb_background))
        textSize?.visibility = View.GONE
        videoContainer?.addView(textSize)
    }


    /**
     * Called on every bind. Listener closures capture position, holder and message, and each
     * setOnClickListener call replaces the previous listener. A recycled row therefore only ever
     * reports the message it currently shows.
     */
    fun updateItem(message: ZangiMessage, position: Int, holder: ConversationAdapter.MediaMessageHolder,
                   mShowUserInfoForGroup: Boolean, mConversationJid: String?, mLinkMovementMethodClickListener: LinkClickListener, isPlayImage: Boolean) {

        // Sizing the media container comes first. getMessageSize then supplies the width that the
        // reply preview is stretched to.
        mConversationAdapterHelper?.applyMediaSize(videoContainer!!, message)
        mConversationAdapterHelper?.bindBubbleLayout(holder, position,  isPlayImage)
        // Throws if mConversationAdapterHelper is null, unlike the ?. calls just above.
        configureReplyView(message, mConversationAdapterHelper!!.getMessageSize(message))
        makeClickListeners(mShowUserInfoForGroup, position, holder, message)
    }


    private fun makeClickListeners(mShowUserInfoForGroup: Boolean, position: Int, holder: ConversationAdapter.MediaMessageHolder, message: ZangiMessage) {

        // When mShowUserInfoForGroup is true, this button forwards to onMessageRetry. Otherwise it
        // calls MediaCacheManager.cancelDownload with a null argument, then asks the messaging
        // service to cancel this message's transfer.
        mediaCancelButton?.setOnClickListener {
            if (mShowUserInfoForGroup) {
                delegate?.onMessageRetry(position, holder)
            } else {
                MediaCacheManager.getInstance().cancelDownload(null)
                // The status is set to -5 and saved only when cancelTransfer reports that it
                // stopped a transfer, so a cancel with nothing running changes nothing.
                if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                    message.setStatus(-5)
                    Engine.getInstance().storageService.updateMessage(message)
                    mConversationAdapterHelper?.updateHolderAlpha(message, holder)
                }
            }
        }
        setOnClickListener {
            holder.messageContainer.setOnClickListener {
                delegate?.onMessageClick(position, holder)
            }
        }

        // Returning true consumes the long press, so no click is delivered after it.
        setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder, message)
            true
        }
        // Passes the tapped view as the last argument along with position, holder and message.
        mediaImage?.setOnClickListener {
            delegate?.onMessageViewClick(position, holder, message, it)
        }

        // Gives the image the same long-press handling as the row. Without it, a long press on the
        // image would not reach the row's listener.
        mediaImage?.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder, message)
            true
        }
        // Same split as the cancel button. With mShowUserInfoForGroup true it asks the delegate to
        // retry; otherwise the helper's handleMediaCancel deals with the message and holder.
        reloadMediaButton?.setOnClickListener {
            if (mShowUserInfoForGroup) {
                delegate?.onMessageRetry(position, holder)
            } else {
                mConversationAdapterHelper?.handleMediaCancel(message, holder)
            }
        }

    }


    /**
     * Creates the ReplyedView at most once per row. For example, a first reply bound at width 600
     * builds it with 600, and a later reply at 480 only rewrites the layout width to 480 and makes
     * it visible. The image URL is passed only at construction; every later bind goes through
     * configureView.
     */
    fun configureReplyView(message: ZangiMessage, messageWidth: Int) {
        if (message.replyMessage != null) {
            if (outgoingReplyView == null) {
                val view = ReplyedView(context, message.replyMessage!!.imageUrl, messageWidth)
                outgoingReplyView = view
                replyContainer?.addView(view)
            } else {
                val messageBodyLayoutParams = outgoingReplyView?.layoutParams
                messageBodyLayoutParams?.width = messageWidth
                outgoingReplyView?.layoutParams = messageBodyLayoutParams
                outgoingReplyView?.visibility = View.VISIBLE
            }
            // parseEmojisResult decides between the smile heights and the normal heights. The
            // StringBuilder is a throwaway buffer whose contents are not read here.
            if (SmileGetterItem.parseEmojisResult(message.replyMessage!!.msg, StringBuilder())) {
                // The heights are written straight into the existing layoutParams of the reply
                // view, its title/message container and its vertical line, so all three stay the
                // same height.
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }
            // Adds space above the reply only while a reply is shown. The else branch puts it back
            // to 0 when the reply is hidden.
            replyContainer?.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            // Both mConversationAdapterHelper and spannedCache must be non-null here, or the !!
            // throws.
            outgoingReplyView?.configureView(message, mConversationAdapterHelper?.spannedCache!!)
        } else {
            // If the row has never shown a reply, there is nothing to hide, and the padding is
            // still 0 from createReplyContainer.
            if (outgoingReplyView != null) {
                outgoingReplyView?.visibility = View.GONE
                replyContainer?.topPadding = 0
            }
        }

    }

}

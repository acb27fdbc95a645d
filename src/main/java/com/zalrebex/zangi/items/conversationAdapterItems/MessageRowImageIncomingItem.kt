/*
 * Builds the chat bubble row for an incoming image or gif message entirely in code, then rebinds
 * it for each message it shows. The init block creates the child views in a fixed order, because
 * each later view positions itself with a RelativeLayout rule that reads an earlier view's id
 * through a non-null assertion. updateItem is the entry point for each bind: it loads the picture
 * through Glide, sets caption, date and sender name, picks which download controls are visible
 * from the message's gif flag and status, and installs click listeners that report to the
 * delegate. It ends by calling configureReplyView, which shows, resizes or hides the quoted-reply
 * view at the top of the bubble.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.cardview.widget.CardView
import android.text.Spanned
import android.text.TextUtils
import android.text.util.Linkify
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
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.LinkMovementHelper
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding

/**
 * The row is a RelativeLayout that is itself the bubble. It keeps no message of its own: all
 * message state arrives through updateItem, and the helper passed in supplies sizing, gif
 * autoplay, emoji text and media-control binding for every update.
 */
class MessageRowImageIncomingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : RelativeLayout(context) {
    /**
     * Sender name line. It is shown only when setGroupChatContactName binds it, and is hidden in
     * one-to-one chats.
     */
    private var contactName: TextView? = null
    private var mediaMessageInfo: TextView? = null
    /**
     * Caption text of the media message, with web and phone links made clickable. It is hidden
     * when the message has no text.
     */
    private var linkDescription: TextView? = null
    /**
     * Holds the picture card and every overlay control. applyMediaSize resizes it from the message
     * on each update.
     */
    private var imageContainer: RelativeLayout? = null
    /**
     * This is a CardView with rounded corners on Lollipop and later, and a plain RelativeLayout
     * before that. It is typed as View because of that split.
     */
    private var imageCardView: View? = null
    private var gifMediaButton: ImageView? = null
    private var mediaImage: ImageView? = null
    /**
     * Label placed under the reload button. Its visibility follows the reload button for invalid
     * gifs, and it is hidden whenever the reload button is hidden.
     */
    private var textSize: TextView? = null
    private var reloadMediaButton: ImageView? = null
    /**
     * Label placed under the cancel button. It is built hidden.
     */
    private var uploadDownloadTV: TextView? = null
    private var cancelMediaButton: ImageView? = null
    private var mediaProgress: CircularProgressBar? = null
    /**
     * Looping animation shown after the gif button is tapped. Each update cancels and hides it
     * first, so a recycled row does not keep playing.
     */
    private var mediaAnimationView: LottieAnimationView? = null
    private var messageDate: TextView? = null
    /**
     * Receives the row's clicks and long clicks and loads the image and avatar. While it is null,
     * those actions do nothing.
     */
    private var delegate: ConversationItemDelegate? = null
    /**
     * Opened once in init with mode 0, which is Context.MODE_PRIVATE.
     */
    private val gifSharedPreferences: SharedPreferences
    private var replyContainer: FrameLayout? = null
    /**
     * Created for the first message that has a reply and then reused, so a recycled row never adds
     * a second reply view to replyContainer.
     */
    private var incomingReplyView: ReplyedView? = null

    fun getIncomingReplyView(): ReplyedView? {
        return incomingReplyView
    }

    fun setIncomingReplyView(incomingReplyView: ReplyedView?) {
        this.incomingReplyView = incomingReplyView
    }

    fun getDelegate(): ConversationItemDelegate? {
        return delegate
    }

    fun setDelegate(delegate: ConversationItemDelegate?) {
        this.delegate = delegate
    }

    /**
     * Assigned from the constructor argument in init. It must be non-null whenever updateItem
     * runs, because several calls there assert it with !!.
     */
    var mConversationAdapterHelper: MessageLayoutHelper? = null
    /**
     * Order matters. Contact name anchors below replyContainer, the image container below the
     * contact name, the caption below the image container, and the info line below the caption.
     * Calling a create method before the view it anchors to exists makes its !! throw.
     */
    init {
        id = R.id.incoming_image_row_message_container
        layoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The row's own background draws the incoming bubble shape, so every child sits inside it.
        background = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape)
        mConversationAdapterHelper = conversationAdapterHelper
        gifSharedPreferences = MainApplication.getContext().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", 0)

        createReplyContainer()

        createContactName()
        createIncomingImageContainer()
        createLinkDescription()
        createMediaMessageInfo()
        createMessageDate()
    }

    /**
     * Starts as an empty wrap-content frame with no padding, so it takes no height.
     * configureReplyView later adds the ReplyedView to it and sets its top padding.
     */
    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer?.id = R.id.incoming_image_row_reply_container
        val replyContainerLayoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        replyContainer?.layoutParams = replyContainerLayoutParams
        addView(replyContainer)
    }

    /**
     * Fixed-width single line, ellipsized at the end, so a long name is cut rather than widening
     * the bubble. It starts hidden; setGroupChatContactName decides when it appears.
     */
    private fun createContactName() {
        contactName = TextView(context)
        contactName?.id = R.id.incoming_image_row_contact_name
        val contactNameLayoutParams = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen._170sdp) ?: 0, FrameLayout.LayoutParams.WRAP_CONTENT)
        contactNameLayoutParams.addRule(BELOW, replyContainer!!.id)
        // ALIGN_PARENT_START exists only from API 17. Older versions fall back to the left edge,
        // which equals start only in left-to-right layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            contactNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            contactNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        contactName?.layoutParams = contactNameLayoutParams
        contactName?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_left_start_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_right_end_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_bottom_padding) ?: 0)
        contactName?.ellipsize = TextUtils.TruncateAt.END
        contactName?.setSingleLine()
        contactName?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        contactName?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        contactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_contact_name_text_size)?.toFloat() ?: 0f)
        contactName?.visibility = View.GONE
        addView(contactName)

    }

    /**
     * Placed under the image container and aligned to its start edge. Its maximum width is capped
     * by a dimension, so a long caption wraps inside the bubble instead of stretching it.
     */
    private fun createLinkDescription() {
        linkDescription = TextView(context)
        linkDescription?.id = R.id.incoming_image_row_link_description
        val linkDescriptionLayoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        linkDescriptionLayoutParams.addRule(RelativeLayout.BELOW, imageContainer!!.id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            linkDescriptionLayoutParams.addRule(RelativeLayout.ALIGN_START, imageContainer!!.id)
        } else {
            linkDescriptionLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageContainer!!.id)
        }
        linkDescription?.layoutParams = linkDescriptionLayoutParams

        linkDescription?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0)
        linkDescription?.setMaxWidth(context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0)

        linkDescription?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_desc_text_color))
        linkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f)
        linkDescription?.visibility = View.GONE
        addView(linkDescription)

    }

    /**
     * Single centered line below the caption. updateItem clears its text on every bind.
     */
    private fun createMediaMessageInfo() {

        mediaMessageInfo = TextView(context)
        mediaMessageInfo?.id = R.id.incoming_image_row_media_message_info
        val mediaMessageInfoLayoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        mediaMessageInfoLayoutParams.addRule(RelativeLayout.BELOW, linkDescription!!.id)
        mediaMessageInfo?.layoutParams = mediaMessageInfoLayoutParams
        mediaMessageInfo?.gravity = Gravity.CENTER
        mediaMessageInfo?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_right_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_bottom_padding) ?: 0)

        mediaMessageInfo?.setSingleLine()
        mediaMessageInfo?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        mediaMessageInfo?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_text_size)?.toFloat() ?: 0f)
        addView(mediaMessageInfo)

    }

    /**
     * Anchored to the end edge of the image container and to the bottom of the row, so the time
     * sits at the lower corner under the picture and caption.
     */
    private fun createMessageDate() {

        messageDate = TextView(context)
        messageDate?.id = R.id.incoming_image_row_message_date
        val messageDateLayoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            messageDateLayoutParams.addRule(RelativeLayout.ALIGN_END, imageContainer!!.id)
        } else {
            messageDateLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, imageContainer!!.id)
        }
        messageDateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        messageDate?.layoutParams = messageDateLayoutParams
        messageDate?.gravity = Gravity.CENTER

        // Each side-padding property here changes one side only and keeps the others, so the top
        // padding stays at its default.
        messageDate?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        messageDate?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_left_start_padding) ?: 0

        messageDate?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f)
        // Passing a null typeface with ITALIC keeps the default font family and only changes the
        // style.
        messageDate?.setTypeface(null, android.graphics.Typeface.ITALIC)
        addView(messageDate)
    }

    /**
     * Builds the card first and the overlay controls after it. RelativeLayout draws children in
     * the order they were added, so the reload, cancel, gif, progress and animation views, all
     * centered, draw over the picture. The two labels come last because they anchor below the
     * cancel and reload buttons.
     */
    private fun createIncomingImageContainer() {

        imageContainer = RelativeLayout(context)
        imageContainer?.id = R.id.incoming_image_row_image_container
        val imageContainerLayoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        imageContainerLayoutParams.addRule(BELOW, contactName!!.id)
        imageContainer?.layoutParams = imageContainerLayoutParams
        createImageCardView()
        createMediaReloadButton()
        createMediaCancelButton()
        createMediaGifButton()
        createMediaProgress()
        createMediaAnimationView()

        createUploadDownloadTV()
        createTextSizeTV()
        addView(imageContainer)
    }

    private fun createImageCardView() {
        // This SDK check must match the one in createImageView, which casts imageCardView to
        // whichever type is chosen here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            imageCardView = CardView(context)
            imageCardView?.id = R.id.incoming_image_row_layout_card
            var imagrCardViewLayoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            imagrCardViewLayoutParams.setMargins(context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_bottom_padding) ?: 0)
            // Zero elevation keeps the card in normal index drawing order, so the overlay buttons
            // added after it stay above it. The radius rounds the picture's corners.
            imageCardView?.layoutParams = imagrCardViewLayoutParams
            (imageCardView as CardView).preventCornerOverlap = false
            (imageCardView as CardView).cardElevation = 0f
            (imageCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.video_photo_corner_radius)?.toFloat() ?: 0f
        } else {
            // Before Lollipop a plain RelativeLayout takes the card's place, with the same
            // margins, so the picture's position matches and only the rounding is lost.
            imageCardView = RelativeLayout(context)
            imageCardView?.id = R.id.incoming_image_row_layout_card
            var imagrCardViewLayoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            imagrCardViewLayoutParams.setMargins(context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0,
                    context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_bottom_padding) ?: 0)
            imageCardView?.layoutParams = imagrCardViewLayoutParams


        }
        // Runs only after imageCardView has been assigned, because createImageView casts it and
        // adds the image to it.
        createImageView()
        imageContainer?.addView(imageCardView)

    }

    /**
     * The picture fills its card and is center-cropped. Its actual size comes from applyMediaSize
     * in updateItem.
     */
    private fun createImageView() {

        mediaImage = ImageView(context)
        mediaImage?.id = R.id.incoming_image_row_image_view
        var mediaLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        mediaImage?.layoutParams = mediaLayoutParams
        mediaImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (imageCardView as CardView).addView(mediaImage)
        } else {
            (imageCardView as RelativeLayout).addView(mediaImage)
        }

    }

    /**
     * Hidden reload button centered over the picture. updateItem shows it when the media must be
     * fetched again, and its click calls handleMediaDownload. It shares one square size dimension
     * with the cancel, gif and progress views.
     */
    private fun createMediaReloadButton() {

        reloadMediaButton = ImageView(context)
        reloadMediaButton?.id = R.id.incoming_image_row_media_reload_img
        val downloadMediaButtonLayoutParams = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0)
        downloadMediaButtonLayoutParams.addRule(CENTER_IN_PARENT)
        reloadMediaButton?.layoutParams = downloadMediaButtonLayoutParams
        reloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.download_media_button)
        reloadMediaButton?.visibility = View.GONE
        imageContainer?.addView(reloadMediaButton)

    }

    /**
     * Built hidden, but updateItem makes it visible on every bind. The status rules there hide it
     * again only for gifs at status -5 or lower.
     */
    private fun createMediaCancelButton() {
        cancelMediaButton = ImageView(context)
        cancelMediaButton?.id = R.id.incoming_image_row_media_cancel_img
        val cancelMediaButtonLayoutParams = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0)
        cancelMediaButtonLayoutParams.addRule(CENTER_IN_PARENT)
        cancelMediaButton?.layoutParams = cancelMediaButtonLayoutParams
        cancelMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.cancel_media_button)
        cancelMediaButton?.visibility = View.GONE
        imageContainer?.addView(cancelMediaButton)
    }

    /**
     * Play badge for gifs that are not autoplayed or not yet downloaded. Tapping it starts the
     * download through downloadFileMessage.
     */
    private fun createMediaGifButton() {

        gifMediaButton = ImageView(context)
        gifMediaButton?.id = R.id.incoming_image_row_media_gif_img
        val gifMediaButtonLayoutParams = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0)
        gifMediaButtonLayoutParams.addRule(CENTER_IN_PARENT)
        gifMediaButton?.layoutParams = gifMediaButtonLayoutParams
        gifMediaButton?.setImageResource(R.drawable.ic_gif_icon)
        gifMediaButton?.setBackgroundResource(R.drawable.gif_background)
        gifMediaButton?.visibility = View.GONE
        imageContainer?.addView(gifMediaButton)

    }

    /**
     * White circular progress centered over the picture, with the same square size as the buttons.
     */
    private fun createMediaProgress() {

        mediaProgress = CircularProgressBar(context)
        mediaProgress?.id = R.id.incoming_image_row_media_progress_bar
        val cancelMediaButtonLayoutParams = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0)
        cancelMediaButtonLayoutParams.addRule(CENTER_IN_PARENT)
        mediaProgress?.layoutParams = cancelMediaButtonLayoutParams
        mediaProgress?.setColor(ContextCompat.getColor(context, R.color.color_white))
        mediaProgress?.visibility = View.GONE
        imageContainer?.addView(mediaProgress)

    }

    /**
     * Uses its own square size and a top margin, and loops until updateItem cancels it.
     */
    private fun createMediaAnimationView() {

        mediaAnimationView = LottieAnimationView(context)
        mediaAnimationView?.id = R.id.incoming_image_row_media_animate_view
        val animationViewLayoutParams = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.animation_view_with_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.animation_view_with_height) ?: 0)
        animationViewLayoutParams.addRule(CENTER_IN_PARENT)
        animationViewLayoutParams.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.animation_view_text_size) ?: 0
        mediaAnimationView?.layoutParams = animationViewLayoutParams
        mediaAnimationView?.loop(true)
        mediaAnimationView?.visibility = View.GONE
        imageContainer?.addView(mediaAnimationView)

    }

    /**
     * The BELOW rule needs cancelMediaButton to exist, which is why createMediaCancelButton runs
     * earlier inside createIncomingImageContainer.
     */
    private fun createUploadDownloadTV() {
        uploadDownloadTV = TextView(context)
        uploadDownloadTV?.id = R.id.incoming_image_row_upload_download_tv
        val uploadTVLayoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        uploadTVLayoutParams.addRule(RelativeLayout.BELOW, cancelMediaButton!!.id)
        uploadTVLayoutParams.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0
        uploadTVLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        uploadDownloadTV?.layoutParams = uploadTVLayoutParams
        uploadDownloadTV?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0)
        uploadDownloadTV?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        uploadDownloadTV?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        uploadDownloadTV?.setTypeface(null, Typeface.BOLD)
        uploadDownloadTV?.setBackgroundResource(R.drawable.media_mb_background)
        uploadDownloadTV?.visibility = View.GONE
        imageContainer?.addView(uploadDownloadTV)

    }

    /**
     * The BELOW rule needs reloadMediaButton, so this runs after createMediaReloadButton.
     */
    private fun createTextSizeTV() {
        textSize = TextView(context)
        textSize?.id = R.id.incoming_image_row_text_size_tv
        val textSizeLayoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        textSizeLayoutParams.addRule(RelativeLayout.BELOW, reloadMediaButton!!.id)
        textSizeLayoutParams.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0
        textSizeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        textSize?.layoutParams = textSizeLayoutParams
        textSize?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0)
        textSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        textSize?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        textSize?.setTypeface(null, Typeface.BOLD)
        textSize?.setBackgroundResource(R.drawable.media_mb_background)
        textSize?.visibility = View.GONE
        imageContainer?.addView(textSize)
    }


    /**
     * The steps run in this order: reset the gif controls, load the picture, size the container,
     * bind the caption, install listeners, choose control visibility from the status, attach or
     * clear the transfer listener, then lay out the header and reply. Later steps override
     * visibilities set earlier, so the status block near the end decides which buttons remain.
     * holder is cast to ConversationAdapter.MessageHolder and must be one.
     */
    fun updateItem(message: ZangiMessage, filterText: String?, position: Int, holder: ConversationAdapter.MediaMessageHolder, mLinkMovementMethodClickListener: LinkClickListener, isSelectionMode: Boolean, isShowHeader: Boolean) {
        mediaAnimationView?.cancelAnimation()
        mediaAnimationView?.visibility = View.GONE
        gifMediaButton?.visibility = View.GONE
        // Gifs are sized and loaded here directly. Other media go through holder.bindMessage
        // instead.
        if (message.isGif()) {
            mConversationAdapterHelper?.applyMediaSize(mediaImage!!, message)
            // With autoplay on, the gif plays in place and the play badge stays hidden. With it
            // off, the badge is shown over a still frame.
            if (mConversationAdapterHelper?.gifAutoplay!!) {
                gifMediaButton?.visibility = View.GONE
            } else {
                gifMediaButton?.visibility = View.VISIBLE
            }
            // Corner radius in pixels for RoundedCorners: 18 on Lollipop and older, 16 on newer
            // versions. CenterCrop is listed first, so the rounding applies to the already cropped
            // bitmap.
            var sdkApiVal = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) 18 else 16
            val options = RequestOptions().transforms(com.bumptech.glide.load.resource.bitmap.CenterCrop(), RoundedCorners(sdkApiVal))
            // Without a valid gif or a cached local file, only the thumbnail can be shown, and it
            // is loaded as a still bitmap.
            if (!message.isValidGif() || MediaFileUtils.getGifFile(message.getFileRemotePath()) == null) {
                Glide.with(MainApplication.getContext())
                        .asBitmap()
                        .apply(options)
                        .load(message.getThumbPath())
                        .into(mediaImage!!)
            } else {
                // Skip reloading when the view already shows this gif
                if (mediaImage?.tag == null || mediaImage?.tag != message.getFileRemotePath()) {
                    // The file is looked up again. If this lookup returns null, the reload button
                    // is shown and the holder rebinds instead of loading.
                    var gifFile = MediaFileUtils.getGifFile(message.getFileRemotePath())
                    if (gifFile != null) {
                        // Autoplay decides between an animated load and a still first frame of the
                        // same local file.
                        if (mConversationAdapterHelper?.gifAutoplay!!) {
                            Glide.with(MainApplication.getContext())
                                    .asGif()
                                    .apply(options)
                                    .load(gifFile)
                                    .into(mediaImage!!)
                        } else {
                            Glide.with(MainApplication.getContext())
                                    .asBitmap()
                                    .apply(options)
                                    .load(gifFile)
                                    .into(mediaImage!!)
                        }
                    } else {
                        reloadMediaButton?.visibility = View.VISIBLE
                        holder?.bindMessage(message)
                    }
                }
            }

        } else {
            // Non-gif images are bound by the holder here and also loaded through
            // delegate.loadImage further down.
            holder?.bindMessage(message)
        }
        // The container is sized for every message type. For non-gifs, mediaImage is sized near
        // the end of this method.
        mConversationAdapterHelper?.applyMediaSize(imageContainer!!, message)

        // Only a non-null, non-empty message text shows the caption. Otherwise the caption is
        // hidden so it takes no space under the picture.
        if (message.getMsg() != null && message.getMsg().isNotEmpty()) {
            linkDescription?.visibility = View.VISIBLE
            // The emoji-expanded text is highlighted where it matches filterText. It is set as a
            // spannable buffer so the link spans added next can attach to it.
            MediaUtils.setHighlightedText(linkDescription, mConversationAdapterHelper?.getEmojiText(message.getMsgId(), message.getMsg()), filterText, TextView.BufferType.SPANNABLE)
            // The mask form of addLinks replaces existing URL spans, so it runs first. The pattern
            // form then adds phone links with the tel: scheme on top without removing the web
            // links.
            Linkify.addLinks(linkDescription!!, Linkify.WEB_URLS)
            Linkify.addLinks(linkDescription!!, mConversationAdapterHelper!!.phonePattern, "tel:")
            // The movement method routes link taps for this position to
            // mLinkMovementMethodClickListener, using the holder's cloud layout.
            linkDescription?.movementMethod = LinkMovementHelper.createMovementMethod(holder?.cloudLayout, position, mLinkMovementMethodClickListener)
            linkDescription?.setLinksClickable(true)
            // A long press on the caption reports the same long click as the row, and returns true
            // so the press is consumed and no click follows.
            linkDescription?.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    delegate?.onMessageLongClick(position, holder, message)
                    return true
                }
            })
        } else {
            linkDescription?.visibility = View.GONE
        }

        // At this point the size label follows the reload button. The status block below can set
        // both again.
        if (reloadMediaButton?.visibility == View.GONE) {
            textSize?.visibility = View.GONE
        }

        // A tap on the play badge swaps it for the looping animation and the cancel button, then
        // asks for the download. A new listener is installed on each bind, so it always acts on
        // the message of the latest update.
        gifMediaButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mediaAnimationView?.visibility = View.VISIBLE
                mediaAnimationView?.playAnimation()
                gifMediaButton?.visibility = View.GONE
                cancelMediaButton?.visibility = View.VISIBLE

               downloadFileMessage(message)

            }

        })
        mConversationAdapterHelper!!.bindMessageLayout(message, holder as ConversationAdapter.MessageHolder, position, true)

        // The delegate loads the picture by message id for every message type, after the direct
        // Glide loads above.
        delegate?.loadImage(message.getMsgId(), mediaImage!!)
        // In selection mode a tap only toggles selection. Otherwise a gif is set to status -5 and
        // downloaded again. Any other message whose status is 1 or above is left as it is. The
        // remaining messages are moved to -5 only when the transfer service cancels the download.
        cancelMediaButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isSelectionMode) {
                    delegate?.onMessageClick(position, holder)
                    return
                }
                if (message.isGif()) {
                    message.setStatus(-5)
                    Engine.getInstance().messagingService.requestDownload(message)
                    mConversationAdapterHelper!!.bindMediaControls(message, holder)
                    return
                }
                if (message.getMsgStatus() >= 1) {
                    return
                }
                // cancelTransfer's boolean result decides what happens. On success the controls
                // are rebound through bindMediaControls after the status changes.
                if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                    message.setStatus(-5)
                    mConversationAdapterHelper!!.bindMediaControls(message, holder)
                }
            }
        })
        setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                holder.messageContainer?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
                    }

                })
            }

        })
        // Returning true consumes the long press, so the row's click listener does not also fire.
        setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                delegate?.onMessageLongClick(position, holder, message)
                return true
            }

        })

        // A tap on the picture goes to onMessageViewClick with the tapped view, which is separate
        // from the row's message click.
        mediaImage?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                delegate?.onMessageViewClick(position, holder as ConversationAdapter.MessageHolder, message, v)
            }

        })

        mediaImage?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                delegate?.onMessageLongClick(position, holder, message)
                return true
            }

        })

        // In selection mode the reload button behaves like a tap on the message and starts no
        // download.
        reloadMediaButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isSelectionMode) {
                    delegate?.onMessageClick(position, holder)
                    return
                }
                // After handleMediaDownload acts on the message, updateItem runs again with the
                // same arguments to recompute which controls show. That call also replaces every
                // listener set in this method.
                mConversationAdapterHelper!!.handleMediaDownload(message, holder)
                updateItem(message, filterText, position, holder, mLinkMovementMethodClickListener, isSelectionMode, isShowHeader)
            }
        })
        delegate?.loadAvatar(holder.contactAvatar, message)
        mediaMessageInfo?.setText("")
        // getTime is asserted non-null here, so a message without a time throws.
        messageDate?.setText(TimeFormatter.formatShortTime(message.getTime()!!.toLong(), MainApplication.getContext()))
        // Cancel is shown by default. Only the gif case at status -5 or lower hides it again
        // below.
        cancelMediaButton?.visibility = View.VISIBLE
        setGroupChatContactName(contactName!!, message)
        // Example: a photo at status -5 shows both cancel and reload. A gif at -5 shows only the
        // play badge. An invalid gif at -3 hides reload and its size label. An invalid gif at any
        // other status above -5 shows both, and a valid gif or photo above -5 hides reload.
        if (message.getMsgStatus() <= -5) {
            if (message.isGif()) {
                cancelMediaButton?.visibility = View.GONE
                reloadMediaButton?.visibility = View.GONE
                gifMediaButton?.visibility = View.VISIBLE
            } else {
                reloadMediaButton?.visibility = View.VISIBLE
            }
        } else {
            if (message.isGif() && !message.isValidGif()) {
                if (message.getMsgStatus() != -3) {
                    reloadMediaButton?.visibility = View.VISIBLE
                    textSize?.visibility = View.VISIBLE
                } else {
                    reloadMediaButton?.visibility = View.GONE
                    textSize?.visibility = View.GONE

                }
            } else {
                reloadMediaButton?.visibility = View.GONE
            }
        }
        // A transfer counts as in progress only with a positive transfer id, status -3 and a
        // connected signalling service. In that case the loading state is shown. For non-gif
        // messages, a download listener is also created, stored on the helper as messageSender and
        // registered with the messaging service.
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3 && Engine.getInstance().signallingService.isConnected()) {
            MessageLayoutHelper.showMediaLoading(MainApplication.getContext(), message, holder)
            if (!message.isGif()) {
                mConversationAdapterHelper?.setMessageSender(MessageLayoutHelper.createDownloadListener(message, holder))
                Engine.getInstance().messagingService.setTransferListener(message, mConversationAdapterHelper?.messageSender)
            }
        } else {
            // Otherwise the helper's messageSender is cleared. Then messages at status -5 or lower
            // get their media controls rebound, and any other status only updates the holder's
            // alpha.
            mConversationAdapterHelper?.setMessageSender(null)
            if (message.getMsgStatus() <= -5) {
                mConversationAdapterHelper!!.bindMediaControls(message, holder)
            } else {
                mConversationAdapterHelper?.updateHolderAlpha(message, holder)
            }
        }
        // Gifs were already sized at the top, so only other media are sized here.
        if (!message.isGif()) {
            mConversationAdapterHelper?.applyMediaSize(mediaImage!!, message)
        }
        mConversationAdapterHelper?.bindMessageLayout(message, holder as ConversationAdapter.MessageHolder, position, isShowHeader)
        // spannedCache is asserted non-null. It supplies the emoji spans, and getMessageSize
        // supplies the width for the reply view.
        configureReplyView(message, mConversationAdapterHelper?.spannedCache!!, mConversationAdapterHelper!!.getMessageSize(message))
    }

    /**
     * Requests a download only for messages at status -5 or lower. When signalling is disconnected
     * it shows a toast instead, and any other status does nothing.
     */
    private fun downloadFileMessage(message: ZangiMessage) {
        if (message.getMsgStatus() <= -5) {
            if (Engine.getInstance().signallingService.isConnected()) {
                Engine.getInstance().messagingService.requestDownload(message)
            } else {
                BaseScreenFragment.showCustomToastRes(MainApplication.getContext(), R.string.not_connected_system_error)
            }
        }
    }


    /**
     * In an active conversation that is not a group, the name is always hidden. With no active
     * conversation, or in a group, it is bound only when message.isFirstInGroup() is true and
     * hidden otherwise.
     */
    private fun setGroupChatContactName(v: TextView, message: ZangiMessage) {
        if (ConversationHolder.getActiveConversation() != null && !ConversationHolder.getActiveConversation()!!.isGroup) {
            v.visibility = View.GONE
            return
        }
        if (message.isFirstInGroup()) {
            mConversationAdapterHelper!!.bindContactName(v, message)
        } else {
            v.visibility = View.GONE
        }
    }

    /**
     * Shows the quoted message above the picture when message has a reply, and hides it otherwise.
     * The ReplyedView is built once with the reply's image url and the given width. Later binds
     * reuse it and only update its width and make it visible again.
     */
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>, width: Int) {
        if (message.getReplyMessage() != null) {
            val view: ReplyedView? = when {
                incomingReplyView == null -> {
                    val result = ReplyedView(context, message.getReplyMessage().getImageUrl(), width)
                    incomingReplyView = result
                    replyContainer?.addView(result)
                    result
                }
                else -> {
                    val params = incomingReplyView?.getLayoutParams()
                    params?.width = width
                    incomingReplyView?.setLayoutParams(params)
                    incomingReplyView?.visibility = View.VISIBLE
                    incomingReplyView
                }
            }
            // parseEmojisResult is called with a throwaway StringBuilder only for its boolean
            // result. When it returns true, the taller smile heights are applied to the view, its
            // text container and its vertical line; otherwise the regular heights are used.
            if (SmileGetterItem.parseEmojisResult(message.getReplyMessage().msg, StringBuilder())) {
                val params = incomingReplyView?.layoutParams
                params?.let {
                    it.height = resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                }

                val textParams = incomingReplyView?.titleAndMessageContainer?.layoutParams
                textParams?.let {
                    it.height = resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                }

                val imageParams = incomingReplyView?.replyStartVerticalLine?.layoutParams
                imageParams?.let {
                    it.height = resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
                }
            } else {
                val params = incomingReplyView?.layoutParams
                params?.let {
                    it.height = resources.getDimension(R.dimen.reply_view_height).toInt()
                }

                val textParams = incomingReplyView?.titleAndMessageContainer?.layoutParams
                textParams?.let {
                    it.height = resources.getDimension(R.dimen.reply_view_height).toInt()
                }

                val imageParams = incomingReplyView?.replyStartVerticalLine?.layoutParams
                imageParams?.let {
                    it.height = resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
                }
            }
            // Top padding gives the reply room above the contact name. It is reset to 0 when the
            // reply is hidden.
            replyContainer?.topPadding = resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            // view is the same object as incomingReplyView in both branches. configureView fills
            // it with the reply's content, using the emoji span map.
            view?.configureView(message, smilesMap)
        } else {
            // A reply view exists only after a reply has been shown once. When it does, it is
            // hidden and its container padding removed, so a recycled row leaves no gap.
            if (incomingReplyView != null) {
                incomingReplyView?.visibility = View.GONE
                replyContainer?.topPadding = 0
            }

        }
    }
}

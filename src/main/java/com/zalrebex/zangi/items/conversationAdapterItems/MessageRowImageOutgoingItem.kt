/*
 * Builds the chat bubble for an outgoing image or GIF message in code, then rebinds it each time a
 * message is shown. The init block creates the view tree once, in a fixed order: the reply slot,
 * the media container with its overlay buttons, progress and labels, the link description, the
 * media info line, and the date with its clock. Views created later anchor to views created
 * earlier. updateItem fills that tree from a ZangiMessage: it sizes and loads the media, sets the
 * date and caption, picks upload, failed or normal media controls from the message status, and
 * routes clicks to the delegate. At its end, updateItem calls configureReplyView, which adds,
 * reuses or hides a quoted-reply preview sized to the media width.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.cardview.widget.CardView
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
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.LinkMovementHelper
import com.zalrebex.zangi.core.util.DateUtils
import com.zalrebex.zangi.utils.MediaUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class MessageRowImageOutgoingItem
/**
 * Constructor of the outgoing image item view
 *
 * @param context Current view context
 * @param conversationAdapterHelper Object which contains all usefull method used for releted operations
 */
(context: Context, conversationAdapterHelper: MessageLayoutHelper) : RelativeLayout(context) {

    // Stays empty until configureReplyView first needs a reply preview; imageContainer is placed
    // below it.
    private var replyContainer: FrameLayout? = null
    // Created on the first bind that has a reply and reused on later binds; it is public, so code
    // holding the row can reach the preview.
    var outgoingReplyView: ReplyedView? = null
    private var imageContainer: RelativeLayout? = null
    private var messageDateContainer: RelativeLayout? = null
    // Despite its name this is a TextView label; it sits below reloadMediaButton and is shown
    // together with it when the status is -5.
    private var textSize: TextView? = null

    // Typed as View because it is a CardView on API 21 and up and a plain RelativeLayout below
    // that; any code casting it must use the same version check.
    private var imageCardView: View? = null
    // Sits below the cancel button, styled like textSize, and starts gone.
    private var uploadDownloadTV: TextView? = null
    private var mediaImage: ImageView? = null
    private var reloadMediaButton: ImageView? = null
    private var mediaCancelButton: ImageView? = null
    private var gifMediaButton: ImageView? = null
    private var messageDate: TextView? = null
    private var lottieAnimationView: LottieAnimationView? = null
    private var mediaProgress: CircularProgressBar? = null
    private var linkDescription: TextView? = null
    private var mediaMessageInfo: TextView? = null

    // Supplies media sizing, the GIF autoplay setting, emoji text, the phone pattern and
    // media-control binding; several calls read it with !!, so updateItem and configureReplyView
    // throw if it becomes null.
    var mConversationAdapterHelper: MessageLayoutHelper? = conversationAdapterHelper

    // Receives clicks, long clicks and the image-loading request; while it is null those events
    // are dropped and loadImage is skipped.
    var delegate: ConversationItemDelegate? = null

    // Order matters here: each create call reads earlier views' ids through !!. imageContainer
    // must exist before the link description and date container, and linkDescription before
    // mediaMessageInfo; reordering throws a NullPointerException during construction.
    init {
        id = R.id.outgoing_image_row_message_container
        layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_outgoing_shape)
        createReplyContainer()
        createOutgoingImageContainer()
        createLinkDescription()
        createMediaMessageInfo()
        createMessageDateContainer()
    }

    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer?.id = R.id.outgoing_image_row_reply_container
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        replyContainer?.layoutParams = params
        this.addView(replyContainer)
    }

    private fun createLinkDescription() {
        linkDescription = TextView(context)
        linkDescription?.id = ViewCompat.generateViewId()
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // The view gets a generated id so the BELOW rule in createMediaMessageInfo that
        // refers to this view anchors to it.
        params.addRule(RelativeLayout.BELOW, imageContainer!!.id)
        val id = imageContainer!!.id
        // ALIGN_START follows right-to-left layouts but only exists from API 17, so older devices
        // fall back to ALIGN_LEFT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_START, id)
        } else {
            params.addRule(RelativeLayout.ALIGN_LEFT, id)
        }

        linkDescription?.layoutParams = params
        // The ?: 0 fallbacks only apply when context or resources are null; in that case padding
        // is zero instead of the dimension.
        linkDescription?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0)
        // Caps the caption width so long text wraps instead of widening the bubble.
        linkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        linkDescription?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_desc_text_color)
        // COMPLEX_UNIT_PX is used because getDimensionPixelOffset already converted the dimension
        // to pixels; passing the value as sp would scale it a second time.
        linkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f)
        // Starts hidden; updateItem shows it only when the message has non-empty text.
        linkDescription?.visibility = View.GONE
        this.addView(linkDescription)
    }

    private fun createMediaMessageInfo() {
        mediaMessageInfo = TextView(context)
        mediaMessageInfo?.id = R.id.outgoing_image_row_media_message_info
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Stacks under the caption; linkDescription is read with !!, so createLinkDescription must
        // run first.
        params.addRule(RelativeLayout.BELOW, linkDescription!!.id)
        mediaMessageInfo?.layoutParams = params
        mediaMessageInfo?.gravity = Gravity.CENTER
        mediaMessageInfo?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_left_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_top_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_right_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_bottom_padding) ?: 0)
        mediaMessageInfo?.singleLine = true
        mediaMessageInfo?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color)
        mediaMessageInfo?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_media_info_text_size)?.toFloat() ?: 0f)
        this.addView(mediaMessageInfo)
    }

    /** Creating layout for showing all date info like time, clock icon or any status  */
    private fun createMessageDateContainer() {
        messageDateContainer = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Keeps the date block's right edge in line with the media container and pins it to the
        // bubble's bottom; the block has no id, so no sibling anchors to it.
        params.addRule(RelativeLayout.ALIGN_RIGHT, imageContainer!!.id)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        messageDateContainer?.layoutParams = params
        messageDateContainer?.rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_location_date_right_end__padding) ?: 0
        // The clock is placed RIGHT_OF the date by id, so both must be children of
        // messageDateContainer.
        createMessageDate()
        createLottieAnimationView()
        this.addView(messageDateContainer)
    }

    /** Creating layout which used for showing date/time  */
    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate?.id = R.id.outgoing_image_row_message_date
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        messageDate?.layoutParams = params
        messageDate?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0
        messageDate?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_outgoing_date_color)
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f)
        // A null typeface keeps the default family and applies only italic.
        messageDate?.setTypeface(null, Typeface.ITALIC)
        messageDateContainer?.addView(messageDate)
    }

    /** Creating clock animation item (clock icon)  */
    private fun createLottieAnimationView() {
        lottieAnimationView = LottieAnimationView(context)
        lottieAnimationView?.id = R.id.outgoing_row_lottie_animation
        // Width and height read the same dimension, so the clock is square.
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0
        val params = RelativeLayout.LayoutParams(width, height)
        params.addRule(RelativeLayout.RIGHT_OF, R.id.outgoing_image_row_message_date)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        lottieAnimationView?.layoutParams = params
        // Loads the clock animation from an asset file by name.
        lottieAnimationView?.setAnimation("clock_animation.json")
        lottieAnimationView?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        lottieAnimationView?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        // Plays the clock at half the file's own speed.
        lottieAnimationView?.speed = 0.5f
        // Hidden until updateItem sees status 0.
        lottieAnimationView?.visibility = View.GONE
        messageDateContainer?.addView(lottieAnimationView)
    }

    /** Creating layout for image/video and ohter views witch au visble on the item  */
    private fun createOutgoingImageContainer() {
        imageContainer = RelativeLayout(context)
        imageContainer?.id = R.id.outgoing_image_row_image_container
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Sits below the reply slot, so the media moves down only when a preview is added there.
        params.addRule(RelativeLayout.BELOW, replyContainer!!.id)
        imageContainer?.layoutParams = params
        // Children are added in this order, so the buttons, progress and labels draw above the
        // media card. The four overlay controls all use CENTER_IN_PARENT and share one spot, and
        // binding decides which one is visible.
        createImageCardView()
        createMediaReloadButton()
        createMediaCancelButton()
        createMediaGifButton()
        createMediaProgress()
        // createUploadDownloadTV and createTextSizeTV read mediaCancelButton and reloadMediaButton
        // with !!, so they must run after those buttons are created.
        createUploadDownloadTV()
        createTextSizeTV()
        this.addView(imageContainer)
    }

    /** Creating layout for displaing image/video  */
    private fun createImageCardView() {
        // On API 21 and up, CardView clips the image to rounded corners. Zero elevation keeps it
        // flat and below the overlay buttons in drawing order. preventCornerOverlap = false stops
        // the card from adding inner padding to clear its corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageCardView = CardView(context)
            imageCardView?.id = R.id.outgoing_image_row_layout_card
            val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            params.setMargins(context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_bottom_padding) ?: 0)
            imageCardView?.layoutParams = params
            (imageCardView as CardView).preventCornerOverlap = false
            (imageCardView as CardView).cardElevation = 0f
            (imageCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.video_photo_corner_radius)?.toFloat() ?: 0f
        } else {
            // Older devices get a plain RelativeLayout with the same margins and no rounding.
            imageCardView = RelativeLayout(context)
            imageCardView?.id = R.id.outgoing_image_row_layout_card
            val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            params.setMargins(context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_bottom_padding) ?: 0)
            imageCardView?.layoutParams = params
        }

        // Must run after imageCardView is assigned, because createImageView casts it.
        createImageView()
        imageContainer?.addView(imageCardView)
    }

    private fun createImageView() {
        mediaImage = ImageView(context)
        val params = FrameLayout.LayoutParams(matchParent, matchParent)
        mediaImage?.layoutParams = params
        // CENTER_CROP fills the card that applyMediaSize sizes and trims whatever overflows.
        mediaImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        // The cast repeats the SDK check from createImageCardView; if the two checks ever
        // disagreed, this cast would throw ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (imageCardView as CardView).addView(mediaImage)
        } else {
            (imageCardView as RelativeLayout).addView(mediaImage)
        }
    }

    private fun createMediaReloadButton() {
        reloadMediaButton = ImageView(context)
        reloadMediaButton?.id = R.id.outgoing_image_row_media_reload_img
        // All four overlay controls use this one square dimension, so they have the same size at
        // the centre of the media.
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0
        val params = RelativeLayout.LayoutParams(width, height)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        reloadMediaButton?.layoutParams = params
        reloadMediaButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)
        reloadMediaButton?.visibility = View.GONE
        imageContainer?.addView(reloadMediaButton)
    }

    private fun createMediaCancelButton() {
        mediaCancelButton = ImageView(context)
        mediaCancelButton?.id = R.id.outgoing_image_row_media_cancel_img
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0
        val params = RelativeLayout.LayoutParams(width, height)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        mediaCancelButton?.layoutParams = params
        mediaCancelButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.cancel_media_button)
        mediaCancelButton?.visibility = View.GONE
        imageContainer?.addView(mediaCancelButton)
    }

    private fun createMediaGifButton() {
        gifMediaButton = ImageView(context)
        gifMediaButton?.id = R.id.outgoing_image_row_media_gif_img
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0
        val params = RelativeLayout.LayoutParams(width, height)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        gifMediaButton?.layoutParams = params
        // The GIF badge draws its icon over its own background drawable.
        gifMediaButton?.setImageResource(R.drawable.ic_gif_icon)
        gifMediaButton?.backgroundResource = R.drawable.gif_background
        gifMediaButton?.visibility = View.GONE
        imageContainer?.addView(gifMediaButton)
    }

    private fun createMediaProgress() {
        mediaProgress = CircularProgressBar(context)
        mediaProgress?.id = R.id.outgoing_image_row_media_progress_bar
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0
        val params = RelativeLayout.LayoutParams(width, height)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        mediaProgress?.layoutParams = params
        // Colours the progress ring white over the media.
        mediaProgress?.setColor(ContextCompat.getColor(context, R.color.color_white))
        mediaProgress?.visibility = View.GONE
        imageContainer?.addView(mediaProgress)
    }

    private fun createUploadDownloadTV() {
        uploadDownloadTV = TextView(context)
        uploadDownloadTV?.id = R.id.outgoing_image_row_upload_download_tv
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Places the label under the centred cancel button, offset by a top margin and centred
        // horizontally.
        params.addRule(RelativeLayout.BELOW, mediaCancelButton!!.id)
        params.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        uploadDownloadTV?.layoutParams = params
        uploadDownloadTV?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0)
        uploadDownloadTV?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        uploadDownloadTV?.textColor = ContextCompat.getColor(context, R.color.color_white)
        uploadDownloadTV?.setTypeface(null, Typeface.BOLD)
        uploadDownloadTV?.backgroundResource = R.drawable.media_mb_background
        uploadDownloadTV?.visibility = View.GONE
        imageContainer?.addView(uploadDownloadTV)
    }

    private fun createTextSizeTV() {
        textSize = TextView(context)
        textSize?.id = R.id.outgoing_image_row_text_size_tv
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Same placement as uploadDownloadTV, but anchored under the reload button, which occupies
        // the same centred spot.
        params.addRule(RelativeLayout.BELOW, reloadMediaButton!!.id)
        params.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        textSize?.layoutParams = params
        textSize?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size__padding) ?: 0)
        textSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)?.toFloat() ?: 0f)
        textSize?.textColor = ContextCompat.getColor(context, R.color.color_white)
        textSize?.setTypeface(null, Typeface.BOLD)
        textSize?.backgroundResource = R.drawable.media_mb_background
        textSize?.visibility = View.GONE
        imageContainer?.addView(textSize)
    }

    /**
     * Binds the given message to this item
     *
     * @param message ZangiMessage object which current item holds
     * @param searchPattern Currently searched item which should be hightlighted on the item
     * @param position Position of item object in the adapter
     * @param holder Message holder of this item in the adapter
     * @param mLinkMovementMethodClickListener Click implementation for listenign the call back of ClickableSpan on text view
     * @param isMultiSelectMode Flag which will true if multiple items selection is On
     * @param isItemSelected Flag which is used for setting up selected item
     */
    fun updateItem(message: ZangiMessage, searchPattern: String?, position: Int, holder: ConversationAdapter.MediaMessageHolder, mLinkMovementMethodClickListener: LinkClickListener, isMultiSelectMode: Boolean, isItemSelected: Boolean) {
        // Sizing comes first so the image view already has its final size before any Glide load or
        // holder binding targets it.
        mConversationAdapterHelper?.applyMediaSize(this.mediaImage!!, message)

        run {
            // GIFs are loaded here; every other media type is left to holder.bindMessage.
            if (message.isGif()) {
                mConversationAdapterHelper?.applyMediaSize(this.mediaImage!!, message)
                // With autoplay off, the GIF badge is shown over a still first frame; with
                // autoplay on, the badge is hidden and the file animates.
                if (mConversationAdapterHelper?.getGifAutoplay()!!) {
                    gifMediaButton?.visibility = View.GONE
                } else {
                    gifMediaButton?.visibility = View.VISIBLE
                }
                // Glide's RoundedCorners takes pixels: 18 on API 21 and below, 16 above.
                val cornerRadius = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) 18 else 16
                // CenterCrop runs before RoundedCorners, so the corners are cut on the already
                // cropped frame.
                val requestOptions = RequestOptions()
                        .transforms(CenterCrop(), RoundedCorners(cornerRadius))
                // Only a valid GIF whose file is found locally is loaded from disk; otherwise the
                // thumbnail path is shown as a still bitmap.
                if (message.isValidGif() && MediaFileUtils.getGifFile(message.getFileRemotePath()) != null) {
                    // the same gif is already bound to this view
                    if (this.mediaImage?.tag != null && this.mediaImage?.tag == message.getFileRemotePath()) {
                        // return@run leaves only this run block; the rest of updateItem still
                        // runs.
                        return@run
                    }
                    val path = MediaFileUtils.getGifFile(message.getFileRemotePath())
                    if (path != null) {
                        if (mConversationAdapterHelper?.getGifAutoplay()!!) {
                            // The request is bound to the application context rather than an
                            // activity, and loading into mediaImage replaces any earlier request
                            // on that view.
                            Glide.with(MainApplication.getMainContext())
                                    .asGif()
                                    .apply(requestOptions)
                                    .load(path).into(this.mediaImage!!)
                        } else {
                            // asBitmap decodes just the first frame, so the GIF stays still.
                            Glide.with(MainApplication.getMainContext())
                                    .asBitmap()
                                    .apply(requestOptions)
                                    .load(path).into(this.mediaImage!!)
                        }
                    } else {
                        // Reached only when the second getGifFile lookup returns null; the reload
                        // button is shown and the holder binds the message.
                        reloadMediaButton?.visibility = View.VISIBLE
                        holder.bindMessage(message)
                    }
                } else {
                    Glide.with(MainApplication.getMainContext())
                            .asBitmap()
                            .apply(requestOptions)
                            .load(message.getThumbPath()).into(this.mediaImage!!)
                }
            } else {
                holder.bindMessage(message)
            }
        }

        // The container gets the same size as the media, so the centred overlay controls line up
        // with the image.
        mConversationAdapterHelper?.applyMediaSize(imageContainer!!, message)
        // getTime()!! throws if the message has no time.
        messageDate?.text = DateUtils.formatMessageTime(message.getTime()!!.toLong(), MainApplication.getMainContext())
        // Clears any info text left from an earlier bind of this row.
        mediaMessageInfo?.text = ""

        run {
            val desc = message.getMsg()
            // A null or empty caption hides the description view.
            if (desc != null && desc.isNotEmpty()) {
                linkDescription?.visibility = View.VISIBLE
                // Emoji conversion runs first, then the search pattern is highlighted in the
                // resulting spannable text.
                val text = mConversationAdapterHelper?.getEmojiText(message.getMsgId(), message.getMsg())
                MediaUtils.setHighlightedText(linkDescription, text, searchPattern, TextView.BufferType.SPANNABLE)
                // Web links are added before phone links: the mask form of Linkify.addLinks
                // removes existing URL spans first, so swapping the two calls would drop the tel:
                // links.
                Linkify.addLinks(linkDescription!!, Linkify.WEB_URLS)
                Linkify.addLinks(linkDescription!!, mConversationAdapterHelper!!.getPhonePattern(), "tel:")
                // Link taps go to the click listener together with holder.cloudLayout and this
                // position.
                linkDescription?.movementMethod = LinkMovementHelper.createMovementMethod(holder.cloudLayout, position, mLinkMovementMethodClickListener)
                linkDescription?.linksClickable = true
                // A long press on the caption goes to the same delegate callback as the row;
                // returning true consumes it.
                linkDescription?.setOnLongClickListener {
                    delegate?.onMessageLongClick(position, holder, message)
                    true
                }
            } else {
                linkDescription?.visibility = View.GONE
            }
        }

        run {
            // a new outgoing file is uploaded right away while signalling is connected
            if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
                // For status -2 with a transfer id while signalling is connected: show loading,
                // create a listener, store it as the helper's message sender and register it with
                // the messaging service. return@run then skips the reset and control binding
                // below.
                if (Engine.getInstance().signallingService.isConnected()) {
                    MessageLayoutHelper.showMediaLoading(MainApplication.getMainContext(), message, holder)
                    mConversationAdapterHelper?.setMessageSender(MessageLayoutHelper.createDownloadListener(message, holder))
                    Engine.getInstance().messagingService.setTransferListener(message, mConversationAdapterHelper?.getMessageSender())
                    return@run
                }
            }
            // Every other path clears the stored sender before choosing controls. Example: status
            // -2 while disconnected ends up here, and since -2 > -5 it goes to bindMediaControls.
            mConversationAdapterHelper?.setMessageSender(null)
            // Status -5 or lower, for example -6, shows the failed state.
            if (message.getMsgStatus() <= -5) {
                MessageLayoutHelper.showMediaFailed(message, holder)
            } else {
                mConversationAdapterHelper?.bindMediaControls(message, holder)
            }
        }

        // Upcast for updateHolderAlpha, which takes the general holder type.
        val messageHolder: ConversationAdapter.MessageHolder = holder
        // Outgoing status: the clock plays while the message is pending (status 0).
        lottieAnimationView?.visibility = if (message.getMsgStatus() == 0) View.VISIBLE else View.GONE
        delegate?.loadImage(message.getMsgId(), this.mediaImage!!)

        // Runs after the transfer block, so this has the last word on these two views: visible for
        // status -5, hidden for any other status.
        if (message.getMsgStatus() == -5) {
            reloadMediaButton?.visibility = View.VISIBLE
            textSize?.visibility = View.VISIBLE
        } else {
            reloadMediaButton?.visibility = View.GONE
            textSize?.visibility = View.GONE
        }
        if (message.getMsgStatus() == -5) {
            reloadMediaButton?.visibility = View.VISIBLE
            textSize?.visibility = View.VISIBLE
        } else {
            reloadMediaButton?.visibility = View.GONE
            textSize?.visibility = View.GONE
        }

        mConversationAdapterHelper?.applyMediaSize(this.mediaImage!!, message)

        // The returned width also sizes the reply preview, keeping it as wide as the media.
        val layoutWidth = mConversationAdapterHelper!!.applyMediaSize(this.mediaImage!!, message)
        configureReplyView(message, layoutWidth)

        // Listeners are replaced on every bind and capture this bind's message, position, holder
        // and multi-select flag.
        mediaCancelButton?.setOnClickListener {
            // In multi-select mode, tapping cancel acts like tapping the row.
            if (isMultiSelectMode) {
                delegate?.onMessageClick(position, holder)
                return@setOnClickListener
            }
            // Changes state only when the service reports the transfer cancelled: status -5,
            // stored through the storage service, failed UI shown. On false nothing changes.
            if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                message.setStatus(-5)
                Engine.getInstance().storageService.updateMessage(message)
                MessageLayoutHelper.showMediaFailed(message, holder)
            }
        }

        // A tap on this row calls the delegate's onMessageClick.
        this.setOnClickListener { delegate?.onMessageClick(position, holder) }

        // Returning true consumes the long press, so no click follows it.
        this.setOnLongClickListener { delegate?.onMessageLongClick(position, holder, message); true }

        // The tapped view is passed on together with the message.
        mediaImage?.setOnClickListener { view -> delegate?.onMessageViewClick(position, holder, message, view) }
        mediaImage?.setOnLongClickListener { delegate?.onMessageLongClick(position, holder, message); true }

        // In multi-select mode this acts like a row tap. Otherwise it asks the service to upload
        // and rebinds with the same arguments, so visibility and controls are recomputed from the
        // message.
        reloadMediaButton?.setOnClickListener {
            if (isMultiSelectMode) {
                delegate?.onMessageClick(position, holder)
            } else {
                Engine.getInstance().messagingService.uploadMessage(message)
                updateItem(message, searchPattern, position, holder, mLinkMovementMethodClickListener, isMultiSelectMode, isItemSelected)
            }
        }

        // Alpha is applied last, after all visibility changes for this bind.
        mConversationAdapterHelper?.updateHolderAlpha(message, messageHolder)
    }
    /**
     * this function is used to configure replyView
     */
    fun configureReplyView(message: ZangiMessage, cloudLayoutWidth: Int) {

        // In both reply branches, view ends up referring to the same object as outgoingReplyView.
        var view: ReplyedView? = null
        if (message.getReplyMessage() != null) {
            // There is one ReplyedView per row. It is built on the first reply with that reply's
            // image URL and width and added to replyContainer; later binds reuse it, updating its
            // width and making it visible again.
            if (outgoingReplyView == null) {
                view = ReplyedView(this.context, message.getReplyMessage()!!.getImageUrl(), cloudLayoutWidth)
                outgoingReplyView = view
                replyContainer?.addView(view)
            } else {
                // The params are reassigned, not only edited, so the view picks up the new width.
                val layoutParams = outgoingReplyView?.layoutParams
                layoutParams?.width = cloudLayoutWidth
                outgoingReplyView?.layoutParams = layoutParams
                view = outgoingReplyView
                view?.visibility = View.VISIBLE
            }
            // When parseEmojisResult returns true for the quoted text, the preview, its text
            // container and its vertical line get the taller emoji heights; otherwise they get the
            // normal heights.
            if (SmileGetterItem.parseEmojisResult(message.getReplyMessage()!!.getMsg(), StringBuilder())) {
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }
            // The top padding separates the preview from the bubble's top edge; it goes back to 0
            // when the preview is hidden.
            replyContainer?.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            // getSpannedCache()!! throws if the helper is null or returns null.
            view?.configureView(message, mConversationAdapterHelper?.getSpannedCache()!!)
        } else {
            // Without a reply, an existing preview is hidden and the padding reset; if no preview
            // was ever created, there is nothing to undo.
            if (outgoingReplyView != null) {
                outgoingReplyView?.visibility = View.GONE
                replyContainer?.topPadding = 0
            }
        }
    }

}

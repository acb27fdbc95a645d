/*
 * Renders one video message in a conversation list: a rounded thumbnail, one centred control
 * (play, reload, cancel, progress or gif), an optional linkified caption beneath it, and the time
 * at the bottom right. updateItem binds a message to this reused view. It resets the thumbnail,
 * rewires the click listeners to the delegate, and shows or hides the caption. It then chooses a
 * transfer state: in progress with a listener, failed, or idle. onMeasure ignores the incoming
 * specs and totals the image, padding and caption heights into baseItemWidth and baseItemHeight.
 * onLayout places every child from those same fields, so it depends on a prior onMeasure. The
 * caption TextView is created only when first needed, and a StaticLayout is rebuilt on each
 * measure to size it.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import androidx.core.content.ContextCompat
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.media.MediaCacheManager
import com.zalrebex.zangi.mediabrowser.RoundImageView
import com.zalrebex.zangi.utils.LinkMovementHelper
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.pcglobalco.bingotelapp.R

class VideoItem(context: Context, simpleView: Boolean) : BaseMediaView(context) {
    /**
     * Rebuilt in every onMeasure that shows the caption; its width and height become the caption's
     * exact measured size.
     */
    private var descriptionLayout: StaticLayout? = null
    private val descriptionLeftPadding: Int
    private val descriptionTopPadding: Int
    private val descriptionRightPadding: Int
    private var descriptionBottomPadding: Int
    private val textSizeTopMargin: Int

    /**
     * Backing field, null until a caption is first shown; code that must not create the caption
     * reads this with ?. instead of going through linkDescription.
     */
    private var mLinkDescription: TextView? = null

    /**
     * Set only while the caption is visible; chooses between marquee and end ellipsizing.
     */
    private var isEmojy: Boolean = false

    /**
     * Reading this property has a side effect: the first read creates the TextView and adds it as
     * a child.
     */
    private val linkDescription: TextView
        get() {
            if (mLinkDescription == null) {
                createLinkDescription()
            }
            return mLinkDescription!!
        }

    init {
        // Each dimension falls back to 0 when resources are null, so the later padding arithmetic
        // still runs.
        this.descriptionLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?:0
        this.descriptionTopPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?:0
        this.descriptionRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0
        this.descriptionBottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0
        this.textSizeTopMargin = context.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0

        // A simple view skips the image and the button drawables. For such a view, onMeasure
        // counts the missing image's height as 0.
        if (!simpleView) {
            this.iconsWidthHeight = context.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?:0
            setPlayButtonId(R.drawable.play_button)
            setCancelButtonId(R.drawable.cancel_media_button)
            createMediaImage()
        }
    }

    /**
     * Called on every bind of this recycled view, so every visual state is overwritten here rather
     * than assumed: play visibility, thumbnail bitmap, caption, listeners, progress and time
     * paddings. It must run before the first measure, because onMeasure and onLayout dereference
     * message with !!.
     */
    fun updateItem(
            message: ZangiMessage,
            type: Int,
            conversationAdapterHelper: MessageLayoutHelper,
            lastMessage: Boolean,
            baseView: ConversationItemView,
            searchValue: String?,
            mLinkMovementMethodClickListener: LinkClickListener
    ) {
        // Hides the play button only when the row now shows a different message, so rebinding the
        // same message leaves it as it was.
        if (messageId != message.msgId) {
            mPlayMediaButton?.visibility = View.GONE
        }
        messageId = message.msgId
        if (message.isIncoming) {
            reloadMediaButton.background = ContextCompat.getDrawable(context, R.drawable.download_media_button)
        } else {
            reloadMediaButton.background = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)
        }
        this.message = message
        this.lastMessage = lastMessage
        val bitmapImage = mediaImage
        // Clears the previous bitmap before reloadThumbnail, so the old message's frame is not
        // left on screen.
        bitmapImage?.setImageBitmap(null)
        reloadThumbnail(message)
        this.messageDate.text = getDate(message)
        conversationAdapterHelper.updateViewAlpha(message, baseView)
        makeClickListeners(type, baseView, message)

        // A null or empty msg hides the caption through the nullable field, so captionless videos
        // never create the TextView.
        val visible = message.msg != null && message.msg!!.isNotEmpty()
        if (visible) {
            this.linkDescription.visibility = View.VISIBLE
            // The highlighted text is set as spannable first; Linkify then adds URL spans and,
            // after that, tel: spans for matches of pattern on that same text.
            MediaUtils.setHighlightedText(this.linkDescription, conversationAdapterHelper.getEmojiText(message.msgId, message.msg), searchValue, TextView.BufferType.SPANNABLE)
            Linkify.addLinks(linkDescription, Linkify.WEB_URLS)
            Linkify.addLinks(linkDescription, pattern, "tel:")
            this.linkDescription.movementMethod = LinkMovementHelper.createMovementMethod(baseView, type, mLinkMovementMethodClickListener)
            this.linkDescription.setLinksClickable(true)
            // Returning true consumes the long press, so a long press on the caption reaches the
            // delegate just like one on the bubble.
            this.linkDescription.setOnLongClickListener {
                delegate?.itemsOnLongClickFunctionality(type, baseView)
                true
            }
        } else {
            mLinkDescription?.visibility = View.GONE
        }

        // A positive transfer id with status -2 or -3 is treated as an active transfer. A new
        // callback for the current messageId is registered, so progress updates reach this row.
        if (message.fileTransferId > 0 && (message.msgStatus == -2 || message.msgStatus == -3)) {
            BaseMediaView.showMediaProgress(message, this)
            awsEventCallback = BaseMediaView.createAwsEventCallback(message, this, messageId)
            Engine.getInstance().messagingService.setTransferListener(message, awsEventCallback)
        } else {
            // With no active transfer the info text is cleared; status -5 or lower, such as the -5
            // set by the cancel button, shows the failed state.
            infoMediaText.text = ""
            if (message.msgStatus <= -5) {
                BaseMediaView.showFailedState(message, this)
            } else {
                hideMediaProgress(message, this)
            }
        }

        // Outgoing rows reserve left padding for a drawable next to the time and use the outgoing
        // end padding; incoming rows use 0 and the incoming end padding.
        if (!message.isIncoming) {
            this.timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            this.timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
        } else {
            this.timeRightDrawableLeftPadding = 0
            this.timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        }
        if (mLinkDescription?.visibility == View.VISIBLE) {
            // A true result from parseEmojisResult switches to MARQUEE; false keeps END, the same
            // mode set when the caption is created.
            isEmojy = SmileGetterItem.parseEmojisResult(message.msg, java.lang.StringBuilder())
            if (isEmojy) {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.MARQUEE
            } else {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.END
            }
        }

        setImageAspectRatio(message)
        setMessageStatus()
    }

    /**
     * Rewired on every bind so the lambdas capture this bind's message and row instead of a
     * recycled one. While the row is in selection mode, the cancel and reload buttons act as a
     * selection tap.
     */
    private fun makeClickListeners(type: Int, view: ConversationItemView, _message: ZangiMessage) {
        this.cancelMediaButton.setOnClickListener {
            if (view.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(type, view)
            } else {
                // Status becomes -5 and is stored only when cancelTransfer returns true; on false
                // the row is left unchanged.
                MediaCacheManager.getInstance().cancelDownload(null)
                val sms = Engine.getInstance().messagingService.cancelTransfer(_message)
                if (sms) {
                    _message.setStatus(-5)
                    Engine.getInstance().storageService.updateMessage(_message)
                    BaseMediaView.showFailedState(_message, this@VideoItem)
                }
            }
        }
        this.setOnClickListener {
            delegate?.bubbleClick(type, view, _message)
        }
        this.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(type, view)
            true
        }
        this.mediaImage?.setOnClickListener { v ->
            delegate?.mediaImageClick(type, view, _message, v)
        }
        this.mediaImage?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(type, view)
            true
        }
        // Incoming messages are downloaded and outgoing ones uploaded again.
        this.reloadMediaButton.setOnClickListener {
            if (view.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(type, view)
            } else if (_message.isIncoming) {
                downloadMessage(_message)
            } else {
                uploadMessage(_message)
            }
        }
    }

    /**
     * The width and height specs from the parent are never read. The size depends only on
     * paddings, image dimensions and the caption, and the totals are kept in fields for onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        baseItemHeight = (imageBottomPadding + imageTopPadding)
        // With trashDrawable set, the vertical image size is used and the width comes from the
        // measured image, which is 0 for a simple view. Otherwise the width uses imageWidth even
        // when there is no image.
        if (trashDrawable != null) {
            mediaImage?.measure(
                    MeasureSpec.makeMeasureSpec(
                            verticalImageWidth,
                            MeasureSpec.EXACTLY
                    ), MeasureSpec.makeMeasureSpec(
                    verticalImageHeight,
                    MeasureSpec.EXACTLY
            )
            )
            baseItemWidth = (imageLeftPadding + (mediaImage?.measuredWidth ?: 0) + imageRightPadding)
        } else {
            mediaImage?.measure(
                    MeasureSpec.makeMeasureSpec(
                            imageWidth,
                            MeasureSpec.EXACTLY
                    ), MeasureSpec.makeMeasureSpec(
                    imageHeight,
                    MeasureSpec.EXACTLY
            )
            )
            baseItemWidth = (imageLeftPadding + imageWidth + imageRightPadding)
        }
        // For example, top and bottom padding of 8 and an image height of 200 give 216 plus
        // dpToPx(10).
        baseItemHeight = (baseItemHeight + ((mediaImage?.measuredHeight ?: 0) + DensityUtils.dpToPx(10)))

        // Each control is measured as an exact iconsWidthHeight square, and only while visible.
        if (mPlayMediaButton?.visibility == View.VISIBLE) {
            this.playMediaButton.measure(
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY)
            )
        }
        if (mReloadMediaButton?.visibility == View.VISIBLE) {
            this.reloadMediaButton.measure(
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY)
            )
        }
        if (mCancelMediaButton?.visibility == View.VISIBLE) {
            this.cancelMediaButton.measure(
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY)
            )
        }
        if (mMediaProgressBar?.visibility == View.VISIBLE) {
            this.mediaProgressBar.measure(
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY)
            )
        }
        if (mGifMediaButton?.visibility == View.VISIBLE) {
            this.gifMediaButton.measure(
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight,
                            MeasureSpec.EXACTLY)
            )
        }

        if (mInfoMediaText?.visibility == View.VISIBLE) {
            // The info text is measured exactly to its string's pixel width and height in its own
            // paint.
            this.infoMediaText.measure(
                    MeasureSpec.makeMeasureSpec(getTextWidth(this.infoMediaText.text.toString(), this.infoMediaText.paint), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getTextHeight(this.infoMediaText.text.toString(), this.infoMediaText.paint), MeasureSpec.EXACTLY))
        }

        if (!message!!.isIncoming) {
            if (mLoadingView?.visibility == View.VISIBLE) {
                mLoadingView?.measure(BaseItem.loadingViewMeasureSpec(), BaseItem.loadingViewMeasureSpec())
            }
        }
        // A raw spec of 1 carries mode UNSPECIFIED in its top bits, so these views size themselves
        // to their content.
        if (mUploadDownloadTextSize?.visibility == View.VISIBLE) {
            this.uploadDownloadTextSize.measure(
                    1,
                    1
            )
        }
        if (mTextSize?.visibility == View.VISIBLE) {
            this.textSize.measure(
                    1,
                    1
            )
        }
        // The width is capped at the text width plus the drawable's left padding; the height is
        // exactly the text height.
        this.messageDate.measure(
                MeasureSpec.makeMeasureSpec(this.messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(this.messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        // With a caption, this adds the caption height and its top and bottom padding, plus the
        // info text height when that text is shown and non-empty. Without a caption, it adds the
        // date height and timeBottomPadding.
        baseItemHeight = baseItemHeight + (if (mLinkDescription?.visibility == View.VISIBLE) {
            val textWidth = getTextWidth(this.linkDescription.text.toString(), this.linkDescription.paint)
            // The caption wraps at the bubble width minus the side paddings. For example, width
            // 300 with paddings of 12 and 12 wraps at 276 px, and that layout's size becomes the
            // exact measure.
            createDescriptionLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding)
            this.linkDescription.measure(
                    MeasureSpec.makeMeasureSpec(
                            descriptionLayout?.width ?: 0,
                            MeasureSpec.EXACTLY
                    ), MeasureSpec.makeMeasureSpec(
                    descriptionLayout?.height ?: 0,
                    MeasureSpec.EXACTLY
            ))
            if ((mInfoMediaText?.visibility == View.VISIBLE) && !TextUtils.isEmpty(mInfoMediaText?.text)) {
                linkDescription!!.measuredHeight + descriptionTopPadding + descriptionBottomPadding + (mInfoMediaText?.measuredHeight ?: 0)
            } else {
                if ((textWidth + messageDate!!.measuredWidth + descriptionLeftPadding + timeLeftPadding + timeRightPadding) < baseItemWidth) {
                    linkDescription!!.measuredHeight + descriptionTopPadding + descriptionBottomPadding
                } else {
                    linkDescription!!.measuredHeight + descriptionTopPadding + descriptionBottomPadding
                }
            }
        } else {
            messageDate!!.measuredHeight + timeBottomPadding
        })
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * The passed bounds are shadowed and unused; positions come from the fields onMeasure set. The
     * image spans imageTopPadding down to imageHeight below it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val left = imageLeftPadding
        val top = imageTopPadding
        val right = baseItemWidth - imageRightPadding
        val bottom = imageHeight + top
        mediaImage?.layout(left, top, right, bottom)

        // All controls share one square centred on half the right and bottom edges. For example,
        // right 280, bottom 208 and icon size 48 give a square from (116, 80) to (164, 128).
        val leftButtonPadding = right / 2 - iconsWidthHeight / 2
        val topButtonPadding = bottom / 2 - iconsWidthHeight / 2
        val rightButtonPadding = leftButtonPadding + iconsWidthHeight
        val bottomButtonPadding = topButtonPadding + iconsWidthHeight

        if (mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.layout(leftButtonPadding, topButtonPadding, rightButtonPadding, bottomButtonPadding)
        }
        if (mPlayMediaButton?.visibility == View.VISIBLE) {
            playMediaButton.layout(leftButtonPadding, topButtonPadding, rightButtonPadding, bottomButtonPadding)
        }
        if (mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.layout(leftButtonPadding, topButtonPadding, rightButtonPadding, bottomButtonPadding)
        }
        if (mMediaProgressBar?.visibility == View.VISIBLE) {
            mediaProgressBar.layout(leftButtonPadding, topButtonPadding, rightButtonPadding, bottomButtonPadding)
        }
        if (mGifMediaButton?.visibility == View.VISIBLE) {
            gifMediaButton.layout(leftButtonPadding, topButtonPadding, rightButtonPadding, bottomButtonPadding)
        }

        if (mUploadDownloadTextSize?.visibility == View.VISIBLE) {
            // The size label is centred horizontally under the control square, textSizeTopMargin
            // below it.
            val upLeft = leftButtonPadding + ((rightButtonPadding - leftButtonPadding) / 2) - (uploadDownloadTextSize!!.measuredWidth / 2)
            val upTop = bottomButtonPadding + textSizeTopMargin
            val upRight = upLeft + uploadDownloadTextSize!!.measuredWidth
            val upBottom = upTop + uploadDownloadTextSize!!.measuredHeight
            uploadDownloadTextSize?.layout(upLeft, upTop, upRight, upBottom)
        }

        if (mTextSize?.visibility == View.VISIBLE) {
            val tLeft = leftButtonPadding + ((rightButtonPadding - leftButtonPadding) / 2) - (textSize!!.measuredWidth / 2)
            val tTop = bottomButtonPadding + textSizeTopMargin
            val tRight = tLeft + textSize!!.measuredWidth
            val tBottom = tTop + textSize!!.measuredHeight
            textSize?.layout(tLeft, tTop, tRight, tBottom)
        }
        // The date is pinned to the bubble's bottom-right corner, inset by timeRightPadding and
        // timeBottomPadding.
        messageDate!!.layout((baseItemWidth - messageDate!!.measuredWidth - timeRightPadding), (baseItemHeight - messageDate!!.measuredHeight - timeBottomPadding), (baseItemWidth - timeRightPadding), (baseItemHeight - timeBottomPadding))

        if (!message!!.isIncoming) {
            if (mLoadingView?.visibility == View.VISIBLE) {
                // This square has the date's height as its outer size, inset by loadingViewPadding
                // on every side. It shares the date's right and bottom edges, so it overlaps the
                // right end of the date area.
                loadingView?.layout((baseItemWidth - timeRightPadding - messageDate!!.measuredHeight + BaseItem.loadingViewPadding()), (baseItemHeight - timeBottomPadding - messageDate!!.measuredHeight + BaseItem.loadingViewPadding()), (baseItemWidth - timeRightPadding - BaseItem.loadingViewPadding()), (baseItemHeight - timeBottomPadding - BaseItem.loadingViewPadding()))
            }
        }
        if (mLinkDescription?.visibility == View.VISIBLE) {
            val lLeft = descriptionLeftPadding
            // The caption starts below the image, and its bounds include the bottom padding.
            val lTop = bottom + descriptionTopPadding
            val lRight = baseItemWidth - descriptionRightPadding
            val lBottom = lTop + linkDescription.measuredHeight + descriptionBottomPadding
            linkDescription.layout(lLeft, lTop, lRight, lBottom)
        }
        if (mInfoMediaText?.visibility == View.VISIBLE) {
            // The info text sits at the bottom left, on the same bottom line as the date.
            infoMediaText.layout(descriptionLeftPadding, (baseItemHeight - infoMediaText.measuredHeight - timeBottomPadding), (descriptionLeftPadding + infoMediaText.measuredWidth), (baseItemHeight - timeBottomPadding))
        }
    }

    /**
     * Used only for non-simple views. Adding the image as a child puts it under the measure and
     * layout code above.
     */
    private fun createMediaImage() {
        this.mediaImage = RoundImageView(context)
        (this.mediaImage as RoundImageView).cornerRadius = DensityUtils.dpToPx(12).toFloat()
        mediaImage?.id = R.id.video_row_image_view
        mediaImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(mediaImage)
    }

    private fun createLinkDescription() {
        mLinkDescription = TextView(context)
        mLinkDescription?.id = R.id.link_description
        // Max width falls back to 0 when there are no resources; the text size, by contrast, is
        // read from the application context's resources.
        mLinkDescription?.maxWidth = (if ((context == null || (context.resources == null)))
            0
        else {
            context.resources!!.getDimensionPixelOffset(R.dimen.link_description_max_width)
        })

        mLinkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0f)
        mLinkDescription?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        mLinkDescription?.ellipsize = TextUtils.TruncateAt.END

        // mLinkDescription is already set here, so the getter returns it without creating a second
        // view.
        addView(this.linkDescription)
    }

    /**
     * Wraps the caption at the given width with normal alignment, line spacing multiplier 1, no
     * extra spacing and no font padding; the return value is always true.
     */
    private fun createDescriptionLayout(width: Int): Boolean {
        descriptionLayout = StaticLayout(
                linkDescription.text,
                0,
                this.linkDescription.text.length,
                this.linkDescription.paint,
                width,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f, false)
        return true
    }

    /**
     * Static helpers that receive the row explicitly, for callers that hold a VideoItem rather
     * than run inside it.
     */
    companion object {
        /** The video is still being compressed before upload: the ring shows how far. */
        fun updateCompressProgress(message: ZangiMessage, progress: Int, item: VideoItem) {
            // The progress state is shown first, so the ring is visible before its value is set.
            BaseMediaView.showMediaProgress(message, item)
            item.mediaProgressBar.setProgress(progress.toFloat())
        }

        /**
         * Clears the info text and then shows the failed state, as updateItem does for a failed
         * status.
         */
        fun showCompressFailed(message: ZangiMessage, item: VideoItem) {
            item.infoMediaText.text = ""
            BaseMediaView.showFailedState(message, item)
        }
    }
}

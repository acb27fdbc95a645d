/*
 * Draws one image or GIF message bubble in a conversation, with an optional caption, transfer
 * controls, the date and a status mark. updateItem binds a message to the view: it sets the click
 * handlers, loads the picture through Glide, fills in the caption and its links, picks the
 * progress, failed or idle transfer state, and sets the date padding. onMeasure then works out
 * baseItemWidth and baseItemHeight from the image size plus either the caption or the date row,
 * and onLayout reads those sizes to place each child. updateItem must run before measuring,
 * because onMeasure dereferences message and mediaImage with !!.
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
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.mediabrowser.RoundImageView
import com.zalrebex.zangi.utils.LinkMovementHelper
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.pcglobalco.bingotelapp.R

import java.io.File

class ImageItem(context: Context, isVertical: Boolean) : com.zalrebex.zangi.items.conversationAdapterItems.BaseMediaView(context) {
    /**
     * Padding around the caption, in pixels from dimension resources. Each falls back to 0 when
     * resources is null.
     */
    private val descriptionLeftPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0
    private val descriptionTopPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0
    private val descriptionRightPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0
    private var descriptionBottomPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0

    /**
     * Default Glide options: center crop, 13dp rounded corners, and an error drawable shown when
     * loading fails. The horizontal setup in init replaces this object.
     */
    private var option: RequestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(DensityUtils.dpToPx(13))).error(R.drawable.deletet_file)
    /**
     * Vertical gap between the centred icon and the size text drawn below it in onLayout.
     */
    private val textSizeTopMargin = context.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_top_margin) ?: 0

    /**
     * Backing field for the caption. It stays null until linkDescription is first read, so any
     * code that must not create the TextView checks this field instead.
     */
    private var mLinkDescription: TextView? = null

    /**
     * Creates the caption TextView and adds it as a child on first access. Later reads return the
     * same instance.
     */
    private val linkDescription: TextView
        get() {
            if (mLinkDescription == null) {
                createLinkDescription()
            }
            return mLinkDescription!!
        }

    /**
     * Rebuilt in every onMeasure pass while the caption is visible and read right after to size
     * it. It is never read before createDescriptionLayout has assigned it.
     */
    private lateinit var descriptionLayout: StaticLayout
    /**
     * Set in updateItem from the emoji parse of the caption. onLayout makes the caption 13dp
     * taller when it is true.
     */
    private var isEmojy = false

    init {
        // Horizontal mode makes Glide decode at horizontalImageWidth by horizontalImageHeight with
        // 12dp corners, and reads the GIF autoplay flag from shared preferences, defaulting to
        // true. The new RequestOptions carries no error drawable. The media image is created only
        // on this path.
        if (!isVertical) {
            option = RequestOptions().override(horizontalImageWidth, horizontalImageHeight)
            option.transform(CenterCrop(), RoundedCorners(DensityUtils.dpToPx(12)))
            isAutoPlayTurnedOn = MainApplication.getMainContext().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)
            iconsWidthHeight = context?.resources?.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height) ?: 0
            cancelButtonId = R.drawable.cancel_media_button
            createMediaImage()
        }
    }

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: MessageLayoutHelper, isLastMessage: Boolean, baseView: ConversationItemView, highlightText: String?, mLinkMovementMethodClickListener: LinkClickListener) {
        // A recycled view that now shows a different message hides the play button left over from
        // the previous one. The null-safe field avoids creating it.
        if (messageId != message.msgId) {
            mPlayMediaButton?.visibility = View.GONE
        }
        messageId = message.msgId
        // The reload button shows a download icon for incoming messages and an upload icon for
        // outgoing ones.
        if (message.isIncoming) {
            reloadMediaButton.setBackground(ContextCompat.getDrawable(context, R.drawable.download_media_button))
        } else {
            reloadMediaButton.setBackground(ContextCompat.getDrawable(context, R.drawable.uploadl_media_button))
        }

        // Handlers are rebound on every call because they capture this message, position and
        // helper.
        makeClickListeners(message, position, conversationAdapterHelper, isLastMessage, baseView, highlightText, mLinkMovementMethodClickListener)

        this.message = message
        this.lastMessage = isLastMessage
        messageDate.text = getDate(message)
        conversationAdapterHelper.updateViewAlpha(message, baseView)

        // Clearing trashDrawable sends onMeasure into the imageWidth by imageHeight branch unless
        // something sets it again before measuring.
        trashDrawable = null
        mInfoMediaText?.text = ""

        // gifAutoplay is dereferenced with !!, so the helper must hold a value. With autoplay on,
        // the GIF button stays hidden. With autoplay off, it is shown so the user can start
        // playback.
        if (message.isGif) {
            setImageAspectRatio(message)
            if (conversationAdapterHelper.gifAutoplay!!) {
                mGifMediaButton?.visibility = View.GONE
            } else {
                gifMediaButton.visibility = View.VISIBLE
            }
            mediaImage?.invalidate()
            // Uses the local GIF file only when the message is a valid GIF and MediaFileUtils
            // returns a file for its remote path.
            if (message.isValidGif && MediaFileUtils.getGifFile(message.fileRemotePath) != null) {
                // the same gif is already shown, nothing to reload
                if (mediaImage?.tag == null || mediaImage?.tag != message.fileRemotePath) {
                    // The file is looked up again. If this lookup returns null, the view falls
                    // back to the reload button plus the thumbnail.
                    val file: File? = MediaFileUtils.getGifFile(message.fileRemotePath)
                    if (file != null) {
                        setGifAspectRatio()
                        // asGif animates the file. asBitmap shows only a still frame while
                        // autoplay is off.
                        if (conversationAdapterHelper.gifAutoplay!!) {
                            Glide.with(context).asGif().load(file).apply(option).into(mediaImage!!)
                        } else {
                            Glide.with(context).asBitmap().load(file).apply(option).into(mediaImage!!)
                        }
                    } else {
                        reloadMediaButton.visibility = View.VISIBLE
                        reloadThumbnail(message)
                        setImageAspectRatio(message)
                    }
                }
            } else {
                // With no usable local GIF file, the thumbnail path is drawn as a still image.
                setGifAspectRatio()
                Glide.with(context).asBitmap().load(message.thumbPath).apply(option).into(mediaImage!!)
            }
        } else {
            reloadThumbnail(message)
            setImageAspectRatio(message)
        }

        // A non-empty caption gets highlighted emoji text, web links, and phone-style matches of
        // pattern turned into tel: links. Link taps go through the helper's movement method.
        if (!TextUtils.isEmpty(message.msg)) {
            linkDescription.visibility = View.VISIBLE
            MediaUtils.setHighlightedText(linkDescription, conversationAdapterHelper.getEmojiText(message.msgId, message.msg), highlightText, TextView.BufferType.SPANNABLE)
            Linkify.addLinks(linkDescription, Linkify.WEB_URLS)
            Linkify.addLinks(linkDescription, pattern, "tel:")
            linkDescription.movementMethod = LinkMovementHelper.createMovementMethod(baseView, position, mLinkMovementMethodClickListener)
            linkDescription.setLinksClickable(true)
            // Long-pressing the caption does the same as long-pressing the bubble. Returning true
            // stops the press from also reaching the parent.
            linkDescription.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    val delegate = this@ImageItem.delegate
                    if (delegate != null) {
                        delegate.itemsOnLongClickFunctionality(position, baseView)
                    }
                    return true
                }
            })
        }else {
            // Hides an existing caption without creating one.
            mLinkDescription?.visibility = View.GONE
        }

        // An active transfer has a positive fileTransferId and status -2 or -3. When signalling is
        // connected, progress is shown. Outgoing messages and GIFs also register a callback so the
        // messaging service can report progress to this view.
        if (message.fileTransferId > 0 && (message.msgStatus == -2 || message.msgStatus == -3)) {
            val signallingService = Engine.getInstance().signallingService

            if (signallingService.isConnected()) {
                BaseMediaView.showMediaProgress(message, this)
                if (!message.isIncoming || message.isGif) {
                    awsEventCallback = BaseMediaView.createAwsEventCallback(message, this, messageId)

                    Engine.getInstance().messagingService.setTransferListener(message, awsEventCallback)
                }
            } else {
                // Offline, no callback is kept. For example, status -2 stays above -5, so the
                // progress is only hidden, while any status of -5 or lower shows the failed state.
                awsEventCallback = null
                if (message.msgStatus <= -5) {
                    BaseMediaView.showFailedState(message, this)
                } else {
                    hideMediaProgress(message, this)
                }
            }
        } else {
            // With no transfer running, the same rule applies: a status of -5 or lower is failed,
            // and anything else just hides the progress.
            awsEventCallback = null
            if (message.msgStatus <= -5) {
                BaseMediaView.showFailedState(message, this)
            } else {
                hideMediaProgress(message, this)
            }
        }

        // Only status -5 exactly shows the reload button, with the size text for non-GIF media.
        // Every other status hides both, using null-safe fields so they are not created.
        if (message.msgStatus == -5) {
            reloadMediaButton.visibility = View.VISIBLE
            if (!message.isGif) {
                textSize.visibility = View.VISIBLE
            }
        } else {
            mReloadMediaButton?.visibility = View.GONE
            mTextSize?.visibility = View.GONE
        }

        // Outgoing dates leave room on the left for the status drawable and use the outgoing end
        // padding. Incoming dates have no drawable padding.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        }

        if (mLinkDescription?.visibility == View.VISIBLE) {
            // An emoji caption uses marquee ellipsizing and plain text ends with an ellipsis. The
            // flag is also kept for onLayout.
            isEmojy = SmileGetterItem.parseEmojisResult(message.msg, StringBuilder())
            if (isEmojy) {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.MARQUEE
            } else {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.END
            }
        }

        // Runs last, after the date padding for this message is set.
        setMessageStatus()
    }

    private fun makeClickListeners(message: ZangiMessage, position: Int, conversationAdapterHelper: MessageLayoutHelper, isLastMessage: Boolean, baseView: ConversationItemView, highlightText: String?, linkClickListener: LinkClickListener) {
        // In selection mode, a tap selects or deselects the item. Otherwise, a successful cancel
        // marks the message -5, saves it and shows the failed state, which is the status
        // updateItem turns into a reload button.
        cancelMediaButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                if (baseView.isInSelectedMode) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                } else {
                    if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                        message.setStatus(-5)
                        Engine.getInstance().storageService.updateMessage(message)
                        BaseMediaView.showFailedState(message, this@ImageItem)
                    }
                }
            }
        })

        this.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                delegate?.bubbleClick(position, baseView, message)
            }
        })

        this.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                delegate?.itemsOnLongClickFunctionality(position, baseView)
                return true
            }
        })

        // In selection mode, an image tap toggles selection instead of opening the media.
        mediaImage?.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                if (baseView.isInSelectedMode) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                } else {
                    delegate?.mediaImageClick(position, baseView, message, view)
                }
            }
        })

        mediaImage?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                if (baseView.isInSelectedMode) {
                    delegate?.itemsOnLongClickFunctionality(position, baseView)
                } else {
                    delegate?.itemsOnLongClickFunctionality(position, baseView)
                }
                return true
            }
        })

        // Reload starts a download for incoming messages or an upload for outgoing ones. It then
        // rebinds with the same arguments so the controls match the new status.
        reloadMediaButton.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                if (baseView.isInSelectedMode) {
                    delegate?.itemsOnClickFunctionality(position, baseView)
                } else {
                    if (message.isIncoming) {
                        downloadMessage(message)
                    } else {
                        uploadMessage(message)
                    }
                    updateItem(message, position, conversationAdapterHelper, isLastMessage, baseView, highlightText, linkClickListener)
                }
            }
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height starts from the image's top and bottom padding. Width is the image plus its left
        // and right padding.
        baseItemHeight = imageTopPadding + imageBottomPadding

        if (trashDrawable != null ) {
            // With a trash drawable set, the image is forced to the vertical size and the width is
            // taken from its measured width.
            mediaImage?.measure(View.MeasureSpec.makeMeasureSpec(verticalImageWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(verticalImageHeight, View.MeasureSpec.EXACTLY))
            baseItemWidth = imageLeftPadding + (mediaImage?.measuredWidth ?: 0) + imageRightPadding
        } else {
            mediaImage?.measure(View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.EXACTLY))
            baseItemWidth = imageWidth + imageLeftPadding + imageRightPadding
        }
        // mediaImage must exist here. The image height plus a 10dp gap is added below it.
        baseItemHeight += mediaImage!!.measuredHeight + DensityUtils.dpToPx(10)

        if (mReloadMediaButton != null && mReloadMediaButton!!.visibility == View.VISIBLE) {
            // Each overlay control is measured as an iconsWidthHeight square, and only while it is
            // visible.
            reloadMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }

        if (mCancelMediaButton != null && mCancelMediaButton!!.visibility == View.VISIBLE) {
            cancelMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }

        if (mMediaProgressBar != null && mMediaProgressBar!!.visibility == View.VISIBLE) {
            mediaProgressBar.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }

        if (mGifMediaButton != null && mGifMediaButton!!.visibility == View.VISIBLE) {
            gifMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }

        if (mInfoMediaText != null && mInfoMediaText!!.visibility == View.VISIBLE) {
            val infoMediaText = this.infoMediaText
            // Info text is measured to exactly the size of its current text in its own paint.
            val width = View.MeasureSpec.makeMeasureSpec(getTextWidth(infoMediaText.text.toString(), infoMediaText.paint), View.MeasureSpec.EXACTLY)
            val height = View.MeasureSpec.makeMeasureSpec(getTextHeight(infoMediaText.text.toString(), infoMediaText.paint), View.MeasureSpec.EXACTLY)
            infoMediaText.measure(width, height)
        }

        val message = message!!

        // The loading view is measured only for outgoing messages.
        if (!message.isIncoming) {
            if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
                mLoadingView!!.measure(BaseItem.loadingViewMeasureSpec(), BaseItem.loadingViewMeasureSpec())
            }
        }

        if (mUploadDownloadTextSize != null && mUploadDownloadTextSize!!.visibility == View.VISIBLE) {
            // A measure spec of 1 carries the UNSPECIFIED mode, so these TextViews take their
            // natural size.
            uploadDownloadTextSize.measure(1, 1)
        }

        if (mTextSize != null && mTextSize!!.visibility == View.VISIBLE) {
            textSize.measure(1, 1)
        }

        // The date may be as wide as its text plus the drawable padding, but no wider, and exactly
        // as tall as its text.
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))

        // With a caption, the added height is the caption's laid-out height plus its top and
        // bottom padding, plus the info text height when that text is visible and non-empty.
        // Without a caption, the date row height plus timeBottomPadding is added. The
        // linkDescription getter is only reached after the field is known to be non-null.
        baseItemHeight += if (mLinkDescription != null && mLinkDescription!!.visibility == View.VISIBLE) {

            val linkDescriptionWidth = getTextWidth(linkDescription.text.toString(), linkDescription.paint)

            // Wraps the caption to the bubble width minus its side padding. For example, a width
            // of 600 with 20 on each side gives 560.
            createDescriptionLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding)

            linkDescription.measure(View.MeasureSpec.makeMeasureSpec(descriptionLayout.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(descriptionLayout.height, View.MeasureSpec.EXACTLY))
            if (mInfoMediaText != null && mInfoMediaText!!.visibility == View.VISIBLE) {
                if (!TextUtils.isEmpty(mInfoMediaText?.text)) linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding + (mInfoMediaText?.measuredHeight
                        ?: 0) else if (linkDescriptionWidth + messageDate.measuredWidth + descriptionLeftPadding + timeLeftPadding + timeRightPadding < baseItemWidth) {
                    linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
                } else {
                    linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
                }
            } else {
                if (linkDescriptionWidth + messageDate.measuredWidth + descriptionLeftPadding + timeLeftPadding + timeRightPadding < baseItemWidth) {
                    linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
                } else {
                    linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding
                }
            }
        } else {
            messageDate.measuredHeight + timeBottomPadding
        }
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The image spans from the left padding to baseItemWidth minus the right padding, and from
        // the top padding to imageHeight.
        val imageStartX = imageLeftPadding
        val imageStartY = imageTopPadding
        val imageEndX = baseItemWidth - imageRightPadding
        val imageEndY = imageHeight

        mediaImage?.layout(imageStartX, imageStartY, imageEndX, imageEndY)

        // Overlay icons are centred on imageEndX/2 and imageEndY/2. For example, imageEndX 600 and
        // 96px icons give startX 252 and endX 348. All four controls share this square.
        val startX = imageEndX / 2 - iconsWidthHeight / 2
        val startY = imageEndY / 2 - iconsWidthHeight / 2
        val endX = startX + iconsWidthHeight
        val endY = startY + iconsWidthHeight

        if (mReloadMediaButton != null && mReloadMediaButton!!.visibility == View.VISIBLE) {
            reloadMediaButton.layout(startX, startY, endX, endY)
        }

        if (mCancelMediaButton != null && mCancelMediaButton!!.visibility == View.VISIBLE) {
            cancelMediaButton.layout(startX, startY, endX, endY)
        }

        if (mMediaProgressBar != null && mMediaProgressBar!!.visibility == View.VISIBLE) {
            mediaProgressBar.layout(startX, startY, endX, endY)
        }

        if (mGifMediaButton != null && mGifMediaButton!!.visibility == View.VISIBLE) {
            gifMediaButton.layout(startX, startY, endX, endY)
        }

        if (mUploadDownloadTextSize != null && mUploadDownloadTextSize!!.visibility == View.VISIBLE) {
            // The upload size text sits under the icon square, widened by 2dp on each side around
            // its measured width.
            val uploadStartX = imageEndX / 2 - uploadDownloadTextSize.measuredWidth / 2 - DensityUtils.dpToPx(2)
            val uploadStartY = endY + textSizeTopMargin
            val uploadEndX = uploadStartX + uploadDownloadTextSize.measuredWidth + DensityUtils.dpToPx(4)
            val uploadEndY = uploadStartY + uploadDownloadTextSize.measuredHeight

            uploadDownloadTextSize.layout(uploadStartX, uploadStartY, uploadEndX, uploadEndY)
        }

        if (mTextSize != null && mTextSize!!.visibility == View.VISIBLE) {
            val textStartX = imageEndX / 2 - textSize.measuredWidth / 2 - DensityUtils.dpToPx(2)
            val textStartY = endY + textSizeTopMargin
            val textEndX = textStartX + textSize.measuredWidth + DensityUtils.dpToPx(4)
            val textEndY = textStartY + textSize.measuredHeight

            textSize.layout(textStartX, textStartY, textEndX, textEndY)
        }

        // The date is anchored to the bottom-right corner, inset by timeRightPadding and
        // timeBottomPadding.
        val paddingBottom = measuredHeight - timeBottomPadding
        val messageStartX = measuredWidth - timeRightPadding - messageDate.measuredWidth

        messageDate.layout(messageStartX, paddingBottom - messageDate.measuredHeight, messageStartX + messageDate.measuredWidth, paddingBottom)

        if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
            // The loading view fills a square about the date row's height at the right edge, inset
            // on each side by loadingViewPadding.
            val startY = measuredHeight - timeBottomPadding - messageDate.measuredHeight + BaseItem.loadingViewPadding()
            val startX = measuredWidth - timeRightPadding - messageDate.measuredHeight +  BaseItem.loadingViewPadding()
            val endX = measuredWidth - timeRightPadding - BaseItem.loadingViewPadding()
            loadingView.layout(startX, startY, endX, measuredHeight - timeBottomPadding - BaseItem.loadingViewPadding())
        }

        if (mLinkDescription != null && mLinkDescription!!.visibility == View.VISIBLE) {
            val startX = descriptionLeftPadding
            // The caption starts below imageHeight plus its top padding. For an emoji caption, it
            // is laid out 13dp taller.
            val startY = imageHeight + descriptionTopPadding
            val endX = baseItemWidth - descriptionRightPadding
            val endY = startY + linkDescription.measuredHeight + descriptionBottomPadding

            if (isEmojy) {
                linkDescription.layout(startX, startY, endX, endY + DensityUtils.dpToPx(13))
            } else {
                linkDescription.layout(startX, startY, endX, endY)
            }
        }

        if (mInfoMediaText != null && mInfoMediaText!!.visibility == View.VISIBLE) {
            // Info text sits at the bottom-left, ending timeBottomPadding above baseItemHeight.
            infoMediaText.layout(descriptionLeftPadding, baseItemHeight - infoMediaText.measuredHeight - timeBottomPadding, descriptionLeftPadding + infoMediaText.measuredWidth, baseItemHeight - timeBottomPadding)
        }
    }

    private fun createMediaImage() {
        // The rounded image view uses 12dp corners and center crop. It is added as a child and
        // keeps this id for lookups.
        mediaImage = RoundImageView(context)
        (mediaImage as RoundImageView).cornerRadius = DensityUtils.dpToPx(12).toFloat()
        mediaImage?.id = R.id.image_row_image_view
        mediaImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(mediaImage)
    }

    private fun createLinkDescription() {
        // The caption width is capped by a dimension resource. The text size comes in pixels from
        // the application context's resources, or 0 when those are absent.
        mLinkDescription = TextView(context)
        mLinkDescription?.id = R.id.link_description
        mLinkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        mLinkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0.toFloat())
        mLinkDescription?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        mLinkDescription?.ellipsize = TextUtils.TruncateAt.END
        // mLinkDescription is already assigned here, so this getter call returns it without
        // creating another view.
        addView(linkDescription)
    }

    private fun createDescriptionLayout(width: Int): Boolean {
        // Lays out the whole caption at the given width with spacing multiplier 1.0, no extra
        // spacing and no font padding. The result is always true and onMeasure ignores it.
        this.descriptionLayout = StaticLayout(linkDescription.text, 0, linkDescription.text.length, linkDescription.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }
}

/*
 * Adds a media picture and transfer controls to a chat bubble. Each overlay getter creates its
 * control on first read, adds it as a hidden child and then returns that same view. The setters
 * for button ids, voice background and voice flag only affect controls created after they are
 * called. setImageAspectRatio or setGifAspectRatio picks the picture size, and reloadThumbnail
 * fills mediaImage. The listener from createAwsEventCallback moves the row between three states:
 * transfer running (showMediaProgress), idle (hideMediaProgress) and failed (showFailedState).
 * Each state only toggles visibility and requests layout.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.transfer.api.TransferListener
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.services.navigation.VoiceMessageManager
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import java.io.File
import java.util.regex.Pattern

/**
 * Bubble content with a transfer: the media image and the overlay controls (reload, cancel, play,
 * gif, progress, size and info labels). Controls are made on first use; the m-prefixed fields stay
 * null for a control this row never needed, so measuring and laying out can skip it.
 */
open class BaseMediaView(context: Context) : BaseItem(context) {
    /**
     * Supplied by a subclass; reloadThumbnail does nothing while this is null.
     */
    var mediaImage: ImageView? = null
    /**
     * Holds the deleted-file picture after reloadThumbnail fell back to it, and is cleared once a
     * file is found. The branch for incoming messages with status -5 or below leaves it as it was.
     */
    var trashDrawable: Drawable? = null
    var isAutoPlayTurnedOn = true
    var iconsWidthHeight: Int = context.resources.getDimensionPixelOffset(R.dimen.reload_cancel_gif_progress_with_height)
    /**
     * A value of 0 means the cancel button gets no background. The value is read only when that
     * button is first created.
     */
    @JvmField var cancelButtonId = 0
    private var playButtonId = 0
    private var voiceIconsBackground = 0
    private var isVoiceItem = false

    /** Id of the message this row shows; transfer callbacks made for another message are ignored. */
    var messageId: String? = null
    var awsEventCallback: TransferListener? = null
    /**
     * Matches a run of 9 to 20 digits, with or without a leading plus.
     */
    val pattern: Pattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
    /**
     * Walks the chain of wrapped contexts through baseContext until it reaches an Activity.
     * Returns null when the chain ends without one, for example on the application context.
     */
    val mActivity: Activity?
        get() {
            var c = context
            while (c is ContextWrapper) {
                if (c is Activity) return c
                c = c.baseContext
            }
            return null
        }

    /**
     * Only the smaller of the two sizes is used below, so their order does not matter.
     */
    private val imageSizes = MediaUtils.getCachedContentSize(MainApplication.getMainContext())
    /**
     * Integer division runs before multiplication. Example: with a shorter side of 1080, landscape
     * is 810 wide and 810/16*11 = 550 high. Portrait is 604 wide and 604/12*16 = 800 high.
     */
    val horizontalImageWidth = Math.min(imageSizes[0], imageSizes[1]) * 75 / 100
    val horizontalImageHeight = horizontalImageWidth / 16 * 11
    val verticalImageWidth = Math.min(imageSizes[0], imageSizes[1]) * 56 / 100
    val verticalImageHeight = verticalImageWidth / 12 * 16
    /**
     * Portrait is used until one of the aspect-ratio methods runs.
     */
    var imageWidth = verticalImageWidth
    var imageHeight = verticalImageHeight
    val imageLeftPadding: Int = context.resources.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding)
    val imageTopPadding: Int = context.resources.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding)
    val imageRightPadding: Int = context.resources.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding)
    val imageBottomPadding: Int = DensityUtils.dpToPx(2)

    var mReloadMediaButton: ImageView? = null
    val reloadMediaButton: ImageView get() = mReloadMediaButton ?: button().also { mReloadMediaButton = it }
    var mCancelMediaButton: ImageView? = null
    val cancelMediaButton: ImageView
        get() = mCancelMediaButton ?: button().also {
            // The background is applied only here, when the button is created. A later
            // setCancelButtonId leaves an existing button unchanged.
            if (cancelButtonId != 0) it.background = ContextCompat.getDrawable(context, cancelButtonId)
            mCancelMediaButton = it
        }
    var mPlayMediaButton: ImageView? = null
    val playMediaButton: ImageView
        get() = mPlayMediaButton ?: button().also {
            if (playButtonId != 0) it.background = ContextCompat.getDrawable(context, playButtonId)
            mPlayMediaButton = it
        }
    var mGifMediaButton: ImageView? = null
    val gifMediaButton: ImageView
        get() = mGifMediaButton ?: button().also {
            // This replaces any voice background that button() gave the view.
            it.background = ContextCompat.getDrawable(context, R.drawable.gif_background)
            it.setImageResource(R.drawable.ic_gif_icon)
            mGifMediaButton = it
        }
    var mImageStatus: ImageView? = null
    val imageStatus: ImageView get() = mImageStatus ?: button().also { mImageStatus = it }
    var mMediaProgressBar: CircularProgressBar? = null
    /**
     * A white ring 2dp thick, created hidden and added as a child like the other controls.
     */
    val mediaProgressBar: CircularProgressBar
        get() = mMediaProgressBar ?: CircularProgressBar(context).also {
            it.setColor(ContextCompat.getColor(context, R.color.color_white))
            it.setThickness(DensityUtils.dpToPx(2))
            it.visibility = View.GONE
            addView(it)
            mMediaProgressBar = it
        }
    var mInfoMediaText: TextView? = null
    val infoMediaText: TextView get() = mInfoMediaText ?: label().also { mInfoMediaText = it }
    var mUploadDownloadTextSize: TextView? = null
    val uploadDownloadTextSize: TextView get() = mUploadDownloadTextSize ?: label().also { mUploadDownloadTextSize = it }
    var mTextSize: TextView? = null
    val textSize: TextView get() = mTextSize ?: label().also { mTextSize = it }

    private fun button(): ImageView {
        val view = ImageView(context)
        // CENTER shows the icon at its own size instead of scaling it to the view.
        view.scaleType = ImageView.ScaleType.CENTER
        // The voice background is applied only when the row is flagged as voice and an id has been
        // set.
        if (isVoiceItem && voiceIconsBackground != 0) view.background = ContextCompat.getDrawable(context, voiceIconsBackground)
        view.visibility = View.GONE
        addView(view)
        return view
    }

    private fun label(): TextView {
        val view = TextView(context)
        view.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        view.textSize = 11f
        view.background = ContextCompat.getDrawable(context, R.drawable.media_mb_background)
        view.visibility = View.GONE
        addView(view)
        return view
    }

    /**
     * Must be called before playMediaButton is first read; after that the id is no longer used.
     */
    fun setPlayButtonId(id: Int) {
        playButtonId = id
    }

    fun setCancelButtonId(id: Int) {
        cancelButtonId = id
    }

    fun setVoiceIconsBackground(id: Int) {
        voiceIconsBackground = id
    }

    fun setVoiceItem(voiceItem: Boolean) {
        isVoiceItem = voiceItem
    }

    /** Picture size from the message's aspect ratio: 0 (or unknown) portrait, 1 landscape, else square. */
    fun setImageAspectRatio(message: ZangiMessage) {
        // -1 is treated as 0. With the 1080 example: 0 gives 604x800, 1 gives 810x550, and any
        // other value, such as 2, gives 810x810.
        when (if (message.aspectRatio == -1) 0 else message.aspectRatio) {
            0 -> { imageWidth = verticalImageWidth; imageHeight = verticalImageHeight }
            1 -> { imageWidth = horizontalImageWidth; imageHeight = horizontalImageHeight }
            else -> { imageWidth = horizontalImageWidth; imageHeight = horizontalImageWidth }
        }
    }

    /** GIFs are always shown landscape. */
    fun setGifAspectRatio() {
        imageWidth = horizontalImageWidth
        imageHeight = horizontalImageHeight
    }

    /** Shows the local thumbnail (or the file itself), or the deleted-file picture when neither is left. */
    fun reloadThumbnail(message: ZangiMessage) {
        val image = mediaImage ?: return
        // The thumbnail is used only if its file exists; otherwise the message's own file is
        // tried.
        val path = message.thumbPath?.takeIf { File(it).exists() } ?: message.filePath
        if (path != null && File(path).exists()) {
            trashDrawable = null
            Glide.with(context).load(File(path)).into(image)
        } else if (message.isIncoming && message.msgStatus <= -5) {
            image.setImageDrawable(null)
        } else {
            trashDrawable = ContextCompat.getDrawable(context, R.drawable.deletet_file)
            image.setImageDrawable(trashDrawable)
        }
    }

    /** Starts the download again; says so when there is no connection. */
    fun downloadMessage(message: ZangiMessage) {
        // Connection state comes from signallingService, while the request itself goes to
        // messagingService.
        if (Engine.getInstance().signallingService.isConnected) {
            Engine.getInstance().messagingService.requestDownload(message)
        } else {
            BaseScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
        }
    }

    /** Sends the file again; says so when there is no connection. */
    fun uploadMessage(message: ZangiMessage) {
        if (Engine.getInstance().signallingService.isConnected) {
            Engine.getInstance().messagingService.uploadMessage(message)
        } else {
            BaseScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
        }
    }

    /** Idle state: no transfer controls; video and voice rows that are sent or received get their play button. */
    fun hideMediaProgress(message: ZangiMessage, view: BaseMediaView) {
        // Acts on the view passed in, not on this. The transfer callback passes the row itself.
        view.mMediaProgressBar?.visibility = View.GONE
        view.mCancelMediaButton?.visibility = View.GONE
        view.mUploadDownloadTextSize?.visibility = View.GONE
        // The play button is shown only for video and voice rows with status 0 or above; a
        // negative status keeps it hidden. The reload and gif buttons are left untouched.
        if ((message.isVideoMessage || message.msgType == ZangiMessage.MessageType.VOICE) && message.msgStatus >= 0) {
            view.playMediaButton.visibility = View.VISIBLE
        }
        view.requestLayout()
    }

    companion object {
        /**
         * Each transfer update is posted to the main looper, so view changes run on the UI thread
         * whatever thread the listener is called on.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun getVoiceMessageManager(): VoiceMessageManager = VoiceMessageManager.getInstance()

        /** A transfer runs: progress ring and cancel button instead of reload and play. */
        @JvmStatic
        fun showMediaProgress(message: ZangiMessage, view: BaseMediaView) {
            // The safe-call fields leave never-created controls uncreated. The ring and cancel
            // button below go through their getters because they must exist.
            view.mReloadMediaButton?.visibility = View.GONE
            view.mPlayMediaButton?.visibility = View.GONE
            view.mGifMediaButton?.visibility = View.GONE
            view.mTextSize?.visibility = View.GONE
            view.mediaProgressBar.visibility = View.VISIBLE
            view.cancelMediaButton.visibility = View.VISIBLE
            view.requestLayout()
        }

        /** The transfer stopped or failed: reload button (download or upload again) instead of the progress. */
        @JvmStatic
        fun showFailedState(message: ZangiMessage, view: BaseMediaView) {
            view.mMediaProgressBar?.visibility = View.GONE
            view.mCancelMediaButton?.visibility = View.GONE
            view.mPlayMediaButton?.visibility = View.GONE
            view.mUploadDownloadTextSize?.visibility = View.GONE
            // Read through the getter, so the reload button is created if this row never needed it
            // before.
            view.reloadMediaButton.visibility = View.VISIBLE
            view.requestLayout()
        }

        /**
         * Follows the message's transfer on the row; the row may meanwhile show another message, so
         * each update first checks the row still shows messageId.
         */
        @JvmStatic
        fun createAwsEventCallback(message: ZangiMessage, view: BaseMediaView, messageId: String?): TransferListener {
            return object : TransferListener {
                /**
                 * messageId is captured when the listener is made and compared when the post runs,
                 * not when the event arrives. A row rebound to another message in between drops
                 * the update.
                 */
                private fun onRow(action: () -> Unit) {
                    mainHandler.post { if (view.messageId == messageId) action() }
                }

                override fun onStarted(transferId: Int) = onRow { showMediaProgress(message, view) }

                override fun onProgress(transferId: Int, percents: Long) = onRow {
                    // percents becomes a Float; CircularProgressBar clamps it to 0..100 and
                    // animates to it.
                    view.mediaProgressBar.setProgress(percents.toFloat())
                }

                override fun onFinished(transferId: Int, filePath: String?) = onRow {
                    // The controls are hidden first, then the picture is reloaded from the file
                    // the transfer has just written.
                    view.hideMediaProgress(message, view)
                    view.reloadThumbnail(message)
                }

                /**
                 * A cancelled transfer ends in the failed state, with the reload button offered.
                 */
                override fun onCancelled(transferId: Int) = onRow { showFailedState(message, view) }

                override fun onAllDone() {
                }
            }
        }
    }
}

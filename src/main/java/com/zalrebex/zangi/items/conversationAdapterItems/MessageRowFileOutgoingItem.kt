/*
 * Builds an outgoing file-message bubble entirely in code, then rebinds it to a message each time
 * updateItem runs. The init block creates the view tree in a fixed order: a reply area on top, an
 * icon stack at the start, a name column with a seek bar beside it, and a date with a clock
 * animation at the bottom end. Later children are positioned relative to earlier ones. updateItem
 * picks audio or document mode from the file type, fills in name and size, and chooses loading,
 * failed or normal controls through MessageLayoutHelper and the engine. It then reattaches click
 * listeners that capture the current message and selection mode, and reads playback state from the
 * helper's record service.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.services.navigation.VoiceMessageManager
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import java.io.IOException

/**
 * The view is only constructed from code with a context and a helper, so it has none of the
 * constructors that XML inflation would need; the lint suppression covers that.
 */
@SuppressLint("ViewConstructor")
class MessageRowFileOutgoingItem @SuppressLint("ResourceType")
constructor(context: Context, conversationAdapterHelper: MessageLayoutHelper) : RelativeLayout(context) {

    /**
     * Holds the lazily created ReplyedView. It sits at the top of the bubble, and the icon and
     * name columns are laid out BELOW it.
     */
    private lateinit var replyContainer: FrameLayout
    /**
     * The icon views stack in this container at the same start position. Which one shows is
     * decided only by the visibility flags set in updateItem.
     */
    private lateinit var iconContainer: RelativeLayout
    private lateinit var imageStatus: ImageView
    /**
     * Frame that overlays the reload, cancel and progress views at the same size. Only the reload
     * button starts visible.
     */
    private lateinit var mediaMusicContainer: FrameLayout
    private lateinit var reloadMusicButton: ImageView
    private lateinit var cancelMusicButton: ImageView
    private lateinit var circularProgressBar: CircularProgressBar
    private lateinit var playMediaButton: ImageView
    private lateinit var fileNameContainer: LinearLayout
    private lateinit var seekBar: SeekBar
    private lateinit var docFileName: TextView
    private lateinit var audioFileName: TextView
    private lateinit var messageDateContainer: RelativeLayout
    private lateinit var messageDate: TextView
    private lateinit var lottieAnimationView: LottieAnimationView
    /**
     * Receives message click, long-click and retry callbacks. While it is null, those taps do
     * nothing.
     */
    var delegate: ConversationItemDelegate? = null
    /**
     * Created on the first message that has a reply. After that it is only shown or hidden, so one
     * instance is reused across binds.
     */
    var outgoingReplyView: ReplyedView? = null
    /**
     * One timestamp shared by the reload and cancel buttons. A tap on either one suppresses a tap
     * on the other within 400 ms. It starts at 0, so the first tap normally passes, because
     * elapsedRealtime counts from boot.
     */
    private var mLastClickTime: Long? = 0L
    /**
     * updateItem dereferences this with !! on its first line, so it must be non-null by the time
     * the view is bound.
     */
    var mConversationAdapterHelper: MessageLayoutHelper?

    init {
        this.mConversationAdapterHelper = conversationAdapterHelper
        id = R.id.outgoing_file_message_container
        // Width comes from a fixed bubble dimension and height wraps its content. The minimum
        // height below keeps a bare file row at least 66 dp tall.
        layoutParams = LayoutParams(resources.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size), wrapContent)
        minimumHeight = DensityUtils.dpToPx(66)
        this.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_outgoing_shape)
        // The order matters. Later containers read replyContainer and iconContainer in their
        // layout rules, and reading a lateinit property before it is assigned throws.
        createReplyContainer()
        createIconContainer()
        createFileNameContainer()
        createMessageDateContainer()
    }

    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer.id = R.id.outgoing_file_reply_container
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        replyContainer.layoutParams = params
        addView(replyContainer)
    }

    private fun createIconContainer() {
        iconContainer = RelativeLayout(context)
        iconContainer.id = R.id.outgoing_file_icon_container
        val params = RelativeLayout.LayoutParams(
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size),
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size)
        )
        // Older API levels lack the start/end rules, so each placement falls back to the
        // equivalent left/right rule. The same pattern repeats throughout the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        // Placing the icon column below the reply area keeps the two from overlapping once a reply
        // preview is added.
        params.addRule(RelativeLayout.BELOW, replyContainer.id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginStart(DensityUtils.dpToPx(5))
        } else {
            params.leftMargin = DensityUtils.dpToPx(5)
        }
        params.topMargin = DensityUtils.dpToPx(8)
        params.bottomMargin = DensityUtils.dpToPx(20)
        iconContainer.layoutParams = params
        // Children are added in this order, so playMediaButton is drawn above mediaMusicContainer,
        // which is drawn above imageStatus, when more than one of them is visible.
        createImageStatus()
        createMediaMusicContainer()
        createPlayMusicButton()
        addView(iconContainer)
    }

    /**
     * Shows the file-type icon for non-audio files. Tapping it opens the file, and updateItem
     * hides it in audio mode.
     */
    private fun createImageStatus() {
        imageStatus = ImageView(context)
        imageStatus.id = R.id.outgoing_file_image_status
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        imageStatus.layoutParams = params
        iconContainer.addView(imageStatus)
    }

    private fun createMediaMusicContainer() {
        mediaMusicContainer = FrameLayout(context)
        mediaMusicContainer.id = R.id.outgoing_file_media_music_container
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        // The overlay is aligned to the same start edge as the other icons, so it covers them
        // rather than sitting beside them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        mediaMusicContainer.layoutParams = params
        createReloadMusicButton()
        createCancelMusicContainer()
        createCircularProgressBar()
        iconContainer.addView(mediaMusicContainer)
    }

    /**
     * The reload button is left visible here, unlike its siblings. updateItem makes it visible for
     * failed messages but does not hide this particular view in the other branch.
     */
    private fun createReloadMusicButton() {
        reloadMusicButton = ImageView(context)
        reloadMusicButton.id = R.id.outgoing_file_reload_music_button
        val params = FrameLayout.LayoutParams(
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size),
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size)
        )
        reloadMusicButton.layoutParams = params
        reloadMusicButton.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.upload_music)
        reloadMusicButton.contentDescription = context.resources.getString(R.string.upload_txt)
        mediaMusicContainer.addView(reloadMusicButton)
    }

    /**
     * Cancel is created hidden. Its listener calls cancelTransfer and, when that succeeds, marks
     * the message failed.
     */
    private fun createCancelMusicContainer() {
        cancelMusicButton = ImageView(context)
        cancelMusicButton.id = R.id.outgoing_file_cancel_music_button
        val params = FrameLayout.LayoutParams(
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size),
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size)
        )
        cancelMusicButton.layoutParams = params
        cancelMusicButton.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.cancel_music)
        cancelMusicButton.contentDescription = context.resources.getString(R.string.data_transfer_title)
        cancelMusicButton.visibility = View.GONE
        mediaMusicContainer.addView(cancelMusicButton)
    }

    /**
     * Progress ring for transfers. It is created hidden, and its visibility is left to the
     * MessageLayoutHelper loading and failed calls that receive the holder.
     */
    private fun createCircularProgressBar() {
        circularProgressBar = CircularProgressBar(context)
        circularProgressBar.id = R.id.outgoing_file_circular_progress_bar
        val params = FrameLayout.LayoutParams(
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size),
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size)
        )
        circularProgressBar.layoutParams = params
        circularProgressBar.setColor(ContextCompat.getColor(context, R.color.color_white))
        circularProgressBar.setThickness(DensityUtils.dpToPx(2))
        circularProgressBar.visibility = View.GONE
        mediaMusicContainer.addView(circularProgressBar)
    }

    /**
     * Toggles audio playback. It is created hidden, and updateItem shows it only when the file
     * type is AUDIO.
     */
    private fun createPlayMusicButton() {
        playMediaButton = ImageView(context)
        playMediaButton.id = R.id.outgoing_file_play_music_button
        val layoutParams = RelativeLayout.LayoutParams(
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size),
            resources.getDimensionPixelOffset(R.dimen.music_buttons_size)
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        playMediaButton.layoutParams = layoutParams
        playMediaButton.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.music_play)
        playMediaButton.contentDescription = context.resources.getString(R.string.audio_title)
        playMediaButton.visibility = View.GONE

        iconContainer.addView(playMediaButton)
    }

    /**
     * Vertical column to the end of the icon stack. The seek bar and the file name swap visibility
     * inside it, and the size text sits beneath them.
     */
    private fun createFileNameContainer() {
        fileNameContainer = LinearLayout(context)
        fileNameContainer.orientation = LinearLayout.VERTICAL
        fileNameContainer.id = R.id.outgoing_file_name_container
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        val iconContainerId = iconContainer.id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.END_OF, iconContainerId)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, iconContainerId)
        }
        layoutParams.addRule(RelativeLayout.BELOW, replyContainer.id)
        layoutParams.setMargins(DensityUtils.dpToPx(7), DensityUtils.dpToPx(8), DensityUtils.dpToPx(5), 0)
        fileNameContainer.layoutParams = layoutParams
        createSeekBar()
        createDocFileName()
        createAudioFileName()
        addView(fileNameContainer)
    }

    private fun createSeekBar() {
        seekBar = SeekBar(context)
        seekBar.id = R.id.outgoing_file_seek_bar
        val layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        layoutParams.topMargin = DensityUtils.dpToPx(13)
        seekBar.layoutParams = layoutParams
        seekBar.padding = 0
        // A range of 0–100 is used, and onStopTrackingTouch passes the progress in this range to
        // playFrom.
        seekBar.max = 100
        seekBar.progress = 0
        seekBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.seek_progressbar)
        seekBar.thumb = ContextCompat.getDrawable(context, R.drawable.seek_bar_tumb)
        // A zero thumb offset and zero padding make the bar start flush with the column edge.
        seekBar.setThumbOffset(0)
        fileNameContainer.addView(seekBar)
    }

    /**
     * Single-line text ellipsized at the end. In document mode it shows the name, and tapping it
     * opens the file; in audio playback it gives way to the seek bar.
     */
    private fun createDocFileName() {
        docFileName = TextView(context)
        docFileName.id = R.id.outgoing_file_doc_file_name
        val layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        docFileName.layoutParams = layoutParams
        docFileName.singleLine = true
        docFileName.ellipsize = TextUtils.TruncateAt.END
        docFileName.textColor = ContextCompat.getColor(context, R.color.conversation_messages_text_color)
        docFileName.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimensionPixelOffset(R.dimen.conversation_messages_text_size).toFloat()
        )
        docFileName.visibility = View.GONE
        fileNameContainer.addView(docFileName)
    }

    /**
     * Despite its name, this view holds the size line for every file type, for example "ZIP, "
     * followed by the formatted size for an unknown type.
     */
    private fun createAudioFileName() {
        audioFileName = TextView(context)
        audioFileName.id = R.id.outgoing_file_audio_file_name
        val layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        audioFileName.layoutParams = layoutParams
        audioFileName.singleLine = true
        audioFileName.ellipsize = TextUtils.TruncateAt.END
        audioFileName.textColor = ContextCompat.getColor(context, R.color.app_gray_2)
        audioFileName.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimensionPixelOffset(R.dimen.conversation_file_size).toFloat()
        )
        fileNameContainer.addView(audioFileName)
    }

    /**
     * Pinned to the bottom end of the bubble independently of the other columns. The 20 dp bottom
     * margin on the icon stack leaves room for it.
     */
    private fun createMessageDateContainer() {
        messageDateContainer = RelativeLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        messageDateContainer.layoutParams = layoutParams
        messageDateContainer.rightPadding =
            resources.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end__padding)
        createMessageDate()
        createLottieAnimationView()
        addView(messageDateContainer)
    }

    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate.id = R.id.outgoing_file_message_date
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        messageDate.layoutParams = layoutParams
        messageDate.bottomPadding = resources.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding)
        messageDate.leftPadding = resources.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding)
        messageDate.textColor = ContextCompat.getColor(context, R.color.conversation_messages_outgoing_date_color)
        messageDate.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimensionPixelOffset(R.dimen.conversation_date_text_size).toFloat()
        )
        messageDate.setTypeface(null, Typeface.ITALIC)
        messageDateContainer.addView(messageDate)
    }

    private fun createLottieAnimationView() {
        lottieAnimationView = LottieAnimationView(context)
        lottieAnimationView.id = R.id.outgoing_file_lottie_animation
        val layoutParams = RelativeLayout.LayoutParams(
            resources.getDimensionPixelOffset(R.dimen.clock_animation_width_height),
            resources.getDimensionPixelOffset(R.dimen.clock_animation_width_height)
        )
        // RIGHT_OF refers to messageDate by id. This resolves because both views are children of
        // messageDateContainer.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.outgoing_file_message_date)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        lottieAnimationView.layoutParams = layoutParams
        // The clock animation plays at half speed. It is created hidden, and nothing in this class
        // makes it visible.
        lottieAnimationView.setAnimation("clock_animation.json")
        lottieAnimationView.bottomPadding = resources.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding)
        lottieAnimationView.leftPadding = resources.getDimensionPixelOffset(R.dimen.status_left_padding)
        lottieAnimationView.speed = 0.5f
        lottieAnimationView.visibility = View.GONE
        messageDateContainer.addView(lottieAnimationView)
    }

    /**
     * Rebinds this recycled view to one message. It resets the visibility of the type icon, play
     * button, name and seek bar, recomputes the size text, and chooses loading, failed or normal
     * controls. Finally it replaces every click listener so that each captures this call's
     * position, message and selectionMode.
     */
    fun updateItem(
        message: ZangiMessage,
        position: Int,
        holder: ConversationAdapter.MediaMessageHolder,
        selectionMode: Boolean,
        searchText: String?,
        mActivity: Activity,
        showTail: Boolean
    ) {
        // The holder is cast to MessageHolder here and in every delegate call. A holder of another
        // type would throw ClassCastException.
        mConversationAdapterHelper!!.updateHolderAlpha(message, holder as ConversationAdapter.MessageHolder)
        messageDate.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getAppContext())

        val zangiFileInfo = message.zangiFileInfo
        val fileExtensionType = MediaFileUtils.getFileExtensionType(zangiFileInfo?.fileType)
        var size = ""
        when (fileExtensionType) {
            FileExtensionType.AUDIO -> {
                // The seek bar is reset to 0 unless the record service reports -1 for this message
                // id.
                if (MessageLayoutHelper.getRecordService().getFileState(message.msgId) != -1) {
                    seekBar.progress = 0
                }
                message.zangiFileInfo?.let {
                    docFileName.text = it.getFileName()
                }
                playMediaButton.visibility = View.VISIBLE
                imageStatus.visibility = View.GONE
            }
            else -> {
                message.zangiFileInfo?.let {
                    docFileName.text = it.getFileName()
                }
                playMediaButton.visibility = View.GONE
                imageStatus.visibility = View.VISIBLE
            }
        }
        // These defaults, with the seek bar hidden and the name shown, apply before the playback
        // check further down may swap them.
        seekBar.visibility = View.GONE
        docFileName.visibility = View.VISIBLE
        // The message text and the current search text are passed into docFileName. This replaces
        // the file name set just above.
        MediaUtils.setHighlightedText(docFileName, message.getMsg(), searchText, TextView.BufferType.SPANNABLE)

        ViewUtils.setFileTypeIcon(MainApplication.getAppContext(), imageStatus, fileExtensionType)

        // Every branch dereferences zangiFileInfo and fileSize with !!, so a file message must
        // carry both. For an UNKNOWN type with a null fileType, size stays empty and audioFileName
        // keeps whatever text it held from an earlier bind. For example, fileType "pdf" with a
        // known size yields "PDF, " plus the formatted size.
        if (fileExtensionType === FileExtensionType.UNKNOWN) {
            if (message.zangiFileInfo!!.fileType != null) {
                if (message.zangiFileInfo!!.fileType.isEmpty()) {
                    size = MediaFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)
                } else {
                    size = message.zangiFileInfo!!.fileType.toUpperCase() + ", " +
                            MediaFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)
                }
            }
        } else {
            size = MediaFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)
        }
        if (size != ""){
            audioFileName.text = size
        }
        // The loading path is taken only when three conditions all hold: a positive
        // fileTransferId, a status of exactly -2, and a connected signalling service. It then
        // registers a fresh download listener with the messaging service and keeps it on the
        // helper.
        if (message.fileTransferId > 0 && message.msgStatus == -2 && Engine.getInstance().signallingService.isConnected) {
            MessageLayoutHelper.showMediaLoading(MainApplication.getAppContext(), message, holder)
            mConversationAdapterHelper?.messageSender = MessageLayoutHelper.createDownloadListener(message, holder)
            Engine.getInstance().messagingService.setTransferListener(message, mConversationAdapterHelper?.messageSender)
        } else {
            // Clearing messageSender stops the helper from holding the listener from an earlier
            // bind. Statuses at or below -5 then take the failed display, and all others get the
            // normal media controls.
            mConversationAdapterHelper?.messageSender = null
            messageDate.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getAppContext())
            if (message.msgStatus <= -5) {
                MessageLayoutHelper.showMediaFailed(message, holder)
            } else {
                mConversationAdapterHelper?.bindMediaControls(message, holder)
            }

        }
        // Status at or below -5 is the value that cancel writes and that uploadFileMessage
        // requires. That ties the visible reload button to the retry path.
        if (message.msgStatus <= -5) {
            reloadMusicButton.visibility = View.VISIBLE
        } else {
            val view = holder.reloadMediaButton
            view.visibility = View.GONE
            // Pause icon and seek bar are shown only while the record service is playing this
            // exact message id in the IN_PLAY state. Any other row falls back to the play icon and
            // the name.
            if (MessageLayoutHelper.getRecordService().getPlayingFile() == message.msgId && MessageLayoutHelper.getRecordService().getPlayState() == VoiceMessageManager.VoiceState.IN_PLAY) {
                playMediaButton.setImageResource(R.drawable.music_pause)
                docFileName.visibility = View.GONE
                seekBar.visibility = View.VISIBLE
            } else {
                playMediaButton.setImageResource(R.drawable.music_play)
                docFileName.visibility = View.VISIBLE
                seekBar.visibility = View.GONE
            }
        }

        mConversationAdapterHelper?.bindBubbleLayout(holder as ConversationAdapter.MessageHolder, position, showTail)
        val smilesMap = mConversationAdapterHelper?.spannedCache
        // The helper's spannedCache must be non-null here. The -1 view type is passed through to
        // the ReplyedView constructor.
        configureReplyView(message, smilesMap!!, -1)
        makeClickListeners(position, holder, message, selectionMode, mActivity)
    }

    /**
     * Listeners are reassigned on every bind, so the lambdas always close over the current
     * message, position and selectionMode rather than those of a previous row.
     */
    private fun makeClickListeners(
        position: Int,
        holder: ConversationAdapter.MediaMessageHolder,
        message: ZangiMessage,
        selectionMode: Boolean,
        activity: Activity
    ) {
        this.setOnClickListener {
            delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
        }
        this.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder as ConversationAdapter.MessageHolder, message)
            true
        }
        // In selection mode, taps on the inner controls are routed to onMessageRetry with the row
        // position instead of acting on the file. The same pattern is used by the reload, name,
        // cancel and play listeners.
        imageStatus.setOnClickListener {
            if (selectionMode) {
                delegate?.onMessageRetry(position, holder as ConversationAdapter.MessageHolder)
            } else {
                // The type icon opens message.filePath. The name view instead builds its path from
                // filesDir plus the stored file name.
                MediaFileUtils.openFileWithChooser(message.filePath, message.zangiFileInfo!!.fileType, activity)
            }
        }
        imageStatus.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder as ConversationAdapter.MessageHolder, message)
            true
        }
        reloadMusicButton.setOnClickListener {
            // Ignore repeated taps within 400 ms
            val now = SystemClock.elapsedRealtime()
            // For example, with a last accepted tap at 10,000 ms, a tap at 10,300 ms is dropped
            // because 300 < 400, while one at 10,450 ms goes through and becomes the new
            // timestamp.
            if (now - mLastClickTime!! < 400) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (selectionMode) {
                delegate?.onMessageRetry(position, holder as ConversationAdapter.MessageHolder)
            } else {
                // In normal mode a reload tap tries to upload again. uploadFileMessage ignores
                // messages that are not in a failed status.
                uploadFileMessage(message)
            }
        }
        docFileName.setOnClickListener {
            if (selectionMode) {
                delegate?.onMessageRetry(position, holder as ConversationAdapter.MessageHolder)
            } else {
                val fileName = ChatDataService.filesDir + message.zangiFileInfo!!.fileName
                MediaFileUtils.openFileWithChooser(fileName, message.zangiFileInfo!!.fileType, activity)
            }
        }
        docFileName.setOnLongClickListener{
            delegate?.onMessageLongClick(position, holder as ConversationAdapter.MessageHolder, message)
            true
        }
        cancelMusicButton.setOnClickListener {
            // Ignore repeated taps within 400 ms
            val now = SystemClock.elapsedRealtime()
            if (now - mLastClickTime!! < 400) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (selectionMode) {
                delegate?.onMessageRetry(position, holder as ConversationAdapter.MessageHolder)
            } else {
                // The UI and stored status change only when the messaging service confirms the
                // cancellation. Setting -5 makes the message eligible for the reload and upload
                // path.
                if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                    message.setStatus(-5)
                    // The status is persisted before the failed UI is shown, so a rebind from
                    // storage shows the same failed state.
                    Engine.getInstance().storageService.updateMessage(message)
                    MessageLayoutHelper.showMediaFailed(message, holder)
                }
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Dragging the thumb only switches the icon to play. Playback resumes from the
                // chosen position only when the drag ends.
                playMediaButton.setImageResource(R.drawable.music_play)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The seek bar progress in the 0–100 range set at creation is handed to playFrom
                // together with the message file path and id.
                MessageLayoutHelper.getRecordService().playFrom(message.filePath, message.msgId,seekBar, seekBar.progress)
            }

        })
        playMediaButton.setOnClickListener {
            if (selectionMode) {
                delegate?.onMessageRetry(position, holder as ConversationAdapter.MessageHolder)
            } else {
                try {
                    // The play path appends "." and the file type to the stored name under
                    // filesDir. The icons are flipped from the current isPaused state before play
                    // is called: paused shows pause and the seek bar, otherwise play and the name.
                    val destPath = ChatDataService.filesDir + message.zangiFileInfo!!.fileName + "." + message.zangiFileInfo!!.fileType
                    if (MessageLayoutHelper.getRecordService().isPaused) {
                        playMediaButton.setImageResource(R.drawable.music_pause)
                        docFileName.visibility = View.GONE
                        seekBar.visibility = View.VISIBLE
                    } else {
                        playMediaButton.setImageResource(R.drawable.music_play)
                        docFileName.visibility = View.VISIBLE
                        seekBar.visibility = View.GONE
                    }
                    MessageLayoutHelper.getRecordService().play(destPath, message.msgId, seekBar)
                } catch (e: IOException) {
                    AppLogger.logError("dddddddddd", e.toString())
                }
            }
        }
    }

    /**
     * Acts only on messages with status at or below -5. If the signalling service is disconnected,
     * a toast reports the error and no upload starts.
     */
    private fun uploadFileMessage(message: ZangiMessage) {
        if (message.msgStatus <= -5) {
            val isConnected = Engine.getInstance().signallingService.isConnected
            if (isConnected) {
                Engine.getInstance().messagingService.uploadMessage(message)
            } else {
                BaseScreenFragment.showCustomToastRes(MainApplication.getAppContext(), R.string.not_connected_system_error)
            }
        }
    }

    /**
     * Shows, hides or creates the reply preview. Its height and the height of its vertical line
     * depend on whether the replied text parses as emoji.
     */
    fun configureReplyView(
        message: ZangiMessage,
        smilesMap: Map<String, Spanned>,
        viewType: Int
    ) {
        if (message.replyMessage != null) {
            if (outgoingReplyView == null) {
                // The ReplyedView is built with the first reply's imageUrl and view type. Later
                // calls reuse it and only refresh its content through configureView.
                outgoingReplyView = ReplyedView(context, message.replyMessage!!.imageUrl, viewType)
                replyContainer.addView(outgoingReplyView)
            } else {
                outgoingReplyView?.visibility = View.VISIBLE
            }
            val replyMsg = StringBuilder()
            // parseEmojisResult fills replyMsg as a side effect. Only its boolean result is used
            // here, to pick the taller smile dimensions.
            val isContatEmoji = SmileGetterItem.parseEmojisResult(message.replyMessage!!.msg, replyMsg)
            if (isContatEmoji) {
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }
            // Top padding is added only while a reply is shown, and is reset to 0 when the preview
            // is hidden below.
            replyContainer.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            outgoingReplyView?.configureView(message, smilesMap)
        } else {
            // When the message has no reply and no preview was ever created, nothing changes, so
            // the container keeps its original zero padding.
            if (outgoingReplyView != null) {
                outgoingReplyView?.visibility = View.GONE
                replyContainer.topPadding = 0
            }
        }
    }
}

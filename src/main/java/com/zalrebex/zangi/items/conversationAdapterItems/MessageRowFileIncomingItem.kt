/*
 * Builds, entirely in code, the chat bubble for an incoming file message and rebinds it to each
 * message it shows. The constructor assembles the view tree once: a reply slot, a sender name, a
 * file row with an icon square and a name column, and a date. Each bind goes through updateItem.
 * It fills the texts and chooses between audio and other-file visuals. It then mirrors the record
 * service's playback state and the message's transfer status, leaving loading, failure and media
 * controls to MessageLayoutHelper, and rewires every click listener. Taps on the download and
 * cancel buttons share one debounce clock, and the reply view is created on first need and reused
 * afterwards.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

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
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.MarginUtils
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.services.navigation.VoiceMessageManager
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R

import java.io.IOException

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linkTextColor
import org.jetbrains.anko.padding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding

/**
 * The fields are nullable but are all assigned during construction, so the later `?.` calls reach
 * real views. The same instance is rebound many times, so every bind has to reset any visibility
 * or text it might have changed on an earlier bind.
 */
class MessageRowFileIncomingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : LinearLayout(context) {
    private var messageDate: TextView? = null
    var delegate: ConversationItemDelegate? = null
    private var fileContainer: RelativeLayout? = null
    private var iconContainer: RelativeLayout? = null
    private var playMediaButton: ImageView? = null
    private var mediaMusicContainer: FrameLayout? = null
    private var reloadMusicButton: ImageView? = null
    private var cancelMusicButton: ImageView? = null
    private var seekBar: SeekBar? = null
    private var imageStatus: ImageView? = null
    private var fileNameContainer: LinearLayout? = null
    private var docFileName: TextView? = null
    private var audioFileName: TextView? = null
    private var circularProgressBar: CircularProgressBar? = null
    /**
     * Holds the elapsedRealtime value of the last accepted tap on the download or cancel button.
     * Both buttons read and write it, so a tap on either one within 400 ms of an accepted tap on
     * the other is ignored too. It starts at 0, so the first tap passes once the device has been
     * up for at least 400 ms.
     */
    private var mLastClickTime: Long? = 0L
    /**
     * updateItem dereferences this with `!!` for the alpha update and reads its spannedCache with
     * `!!`, so it must stay non-null while the row is bound.
     */
    var mConversationAdapterHelper: MessageLayoutHelper? = null
    private var replyContainer: FrameLayout? = null
    /**
     * Created by configureReplyView the first time a bound message has a reply, then only shown or
     * hidden on later binds. It therefore keeps the image URL and replyType it was built with.
     */
    var incomingReplyView: ReplyedView? = null
    private var contactName: TextView? = null

    /**
     * Children are added in call order, so the vertical stack reads reply, contact name, file row
     * and date from top to bottom. Reordering these calls reorders the bubble.
     */
    init {
        mConversationAdapterHelper = conversationAdapterHelper
        orientation = LinearLayout.VERTICAL
        id = R.id.incoming_file_row_message_container
        // The width comes from a dimension resource and the height wraps. If resources were null
        // the width would be 0.
        val params = LinearLayout.LayoutParams(context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size) ?: 0, wrapContent)
        minimumHeight = DensityUtils.dpToPx(66)
        layoutParams = params
        backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape)
        createReplyContainer()
        createContactName()
        createFileContainer()
        createMessageDate()
    }


    /**
     * Starts empty; configureReplyView adds the reply view into it and sets its top padding.
     */
    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer?.id = R.id.incoming_file_row_reply_container
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        replyContainer?.layoutParams = params
        addView(replyContainer)
    }

    /**
     * Hidden at creation; setGroupChatContactName decides on each bind whether it is shown.
     */
    private fun createContactName() {
        contactName = TextView(context)
        contactName?.id = R.id.incoming_file_row_contact_name
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        params.gravity = Gravity.START
        contactName?.layoutParams = params
        // The four paddings are read in left, top, right, bottom order from four dimensions. Each
        // one falls back to 0 when resources are missing.
        contactName?.setPadding(
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_left_start_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_right_end_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_bottom_padding) ?: 0)
        contactName?.ellipsize = TextUtils.TruncateAt.END
        contactName?.singleLine = true
        contactName?.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color)
        contactName?.linkTextColor = ContextCompat.getColor(context, R.color.link_color)
        // The unit is pixels because getDimensionPixelOffset has already converted the dimension.
        // Passing that value as sp would scale it a second time.
        contactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_contact_name_text_size)
                ?: 0).toFloat())
        contactName?.visibility = View.GONE
        addView(contactName)
    }

    /**
     * The icon container must be built before the name column. createFileNameContainer anchors
     * itself END_OF iconContainer!!.id and would throw on the `!!` if the order were swapped.
     */
    private fun createFileContainer() {
        fileContainer = RelativeLayout(context)
        fileContainer?.id = R.id.incoming_file_message_container
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.topMargin = DensityUtils.dpToPx(8)
        fileContainer?.layoutParams = params
        createIconContainer()
        createFileNameContainer()
        addView(fileContainer)
    }

    private fun createIconContainer() {
        iconContainer = RelativeLayout(context)
        iconContainer?.id = R.id.incoming_file_icon_container
        // The icon area is a square whose side is music_buttons_size, the same size as the
        // download, cancel, progress and play views placed inside it.
        val params = RelativeLayout.LayoutParams((context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size)
                ?: 0), (context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size)
                ?: 0))
        // Start-relative rules and margins follow right-to-left layouts and exist from API 17.
        // Older devices fall back to left alignment and a left margin.
        params.addRule(if (Build.VERSION.SDK_INT >= 17) RelativeLayout.ALIGN_PARENT_START else RelativeLayout.ALIGN_PARENT_LEFT)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        val dpMargin = DensityUtils.dpToPx(5)
        if (Build.VERSION.SDK_INT >= 17) {
            params.marginStart = dpMargin
        } else {
            params.leftMargin = dpMargin
        }
        iconContainer?.layoutParams = params
        // The status image, the download/cancel/progress frame and the play button all align to
        // the parent start, so they overlap in one square. Only their visibility decides what the
        // user sees, and the play button, added last, draws on top.
        createImageStatus()
        createMediaMusicContainer()
        createPlayMusicButton()

        fileContainer?.addView(iconContainer)
    }

    private fun createImageStatus() {
        imageStatus = ImageView(context)
        imageStatus?.id = R.id.incoming_file_image_status
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(if (Build.VERSION.SDK_INT >= 17) RelativeLayout.ALIGN_PARENT_START else RelativeLayout.ALIGN_PARENT_LEFT)
        imageStatus?.layoutParams = params
        iconContainer?.addView(imageStatus)
    }

    /**
     * A FrameLayout that stacks download, cancel and progress in the same square. Only the
     * download image is left visible here; the other two start GONE.
     */
    private fun createMediaMusicContainer() {
        mediaMusicContainer = FrameLayout(context)
        mediaMusicContainer?.id = R.id.incoming_file_media_music_container
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(if (Build.VERSION.SDK_INT >= 17) RelativeLayout.ALIGN_PARENT_START else RelativeLayout.ALIGN_PARENT_LEFT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        mediaMusicContainer?.layoutParams = params
        createReloadMusicButton()
        createCancelMusicContainer()
        createCircularProgressBar()
        iconContainer?.addView(mediaMusicContainer)
    }

    private fun createReloadMusicButton() {
        reloadMusicButton = ImageView(context)
        reloadMusicButton?.id = R.id.incoming_file_reload_music_button
        val params = FrameLayout.LayoutParams((context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size)
                ?: 0), (context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size)
                ?: 0))
        reloadMusicButton?.layoutParams = params
        reloadMusicButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.download_music)
        reloadMusicButton?.contentDescription = context?.getString(R.string.upload_txt)
        mediaMusicContainer?.addView(reloadMusicButton)
    }

    private fun createCancelMusicContainer() {
        cancelMusicButton = ImageView(context)
        cancelMusicButton?.id = R.id.incoming_file_cancel_music_button
        val params = FrameLayout.LayoutParams((context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size)
                ?: 0), (context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size)
                ?: 0))
        cancelMusicButton?.layoutParams = params
        cancelMusicButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.cancel_music)
        cancelMusicButton?.contentDescription = context?.getString(R.string.data_transfer_title)
        cancelMusicButton?.visibility = View.GONE
        mediaMusicContainer?.addView(cancelMusicButton)
    }

    /**
     * A white ring, 2 dp thick, sized like the buttons it overlays. It starts GONE.
     */
    private fun createCircularProgressBar() {
        circularProgressBar = CircularProgressBar(context)
        circularProgressBar?.id = R.id.incoming_file_circular_progress_bar
        val params = FrameLayout.LayoutParams((context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size)
                ?: 0), (context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size)
                ?: 0))
        circularProgressBar?.layoutParams = params
        circularProgressBar?.setColor(ContextCompat.getColor(context, R.color.color_white))
        circularProgressBar?.setThickness(DensityUtils.dpToPx(2))
        circularProgressBar?.visibility = View.GONE
        mediaMusicContainer?.addView(circularProgressBar)
    }

    private fun createPlayMusicButton() {
        playMediaButton = ImageView(context)
        playMediaButton?.id = R.id.incoming_file_play_music_button
        val params = RelativeLayout.LayoutParams(
                (context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size) ?: 0),
                (context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size)
                        ?: 0))
        params.addRule(if (Build.VERSION.SDK_INT >= 17) RelativeLayout.ALIGN_PARENT_START else RelativeLayout.ALIGN_PARENT_LEFT)
        playMediaButton?.layoutParams = params
        playMediaButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.music_play)
        playMediaButton?.contentDescription = context?.getString(R.string.audio_title)
        playMediaButton?.visibility = View.GONE
        iconContainer?.addView(playMediaButton)
    }

    /**
     * The name column sits to the end of the icon square, with a 7 dp start margin and a 5 dp end
     * margin. Its three children stack vertically: seek bar, name, then size text.
     */
    private fun createFileNameContainer() {
        fileNameContainer = LinearLayout(context)
        fileNameContainer?.orientation = VERTICAL
        fileNameContainer?.id = R.id.incoming_file_name_container
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(if (Build.VERSION.SDK_INT >= 17) RelativeLayout.END_OF else RelativeLayout.RIGHT_OF, iconContainer!!.id)
        MarginUtils.setMarginEnd(params as ViewGroup.MarginLayoutParams, DensityUtils.dpToPx(5))
        val dpMargin = DensityUtils.dpToPx(7)
        if (Build.VERSION.SDK_INT >= 17) {
            params.marginStart = dpMargin
        } else {
            params.leftMargin = dpMargin
        }
        fileNameContainer?.layoutParams = params
        createSeekBar()
        createDocFileName()
        createAudioFileName()
        fileContainer?.addView(fileNameContainer)
    }

    /**
     * The range is 0 to 100, and onStopTrackingTouch passes the raw progress to playFrom. Zero
     * padding and zero thumb offset keep the track in line with the text below. updateItem shows
     * the bar only while this message is playing.
     */
    private fun createSeekBar() {
        seekBar = SeekBar(context)
        seekBar?.id = R.id.incoming_file_seek_bar
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.topMargin = DensityUtils.dpToPx(13)
        seekBar?.layoutParams = params
        seekBar?.padding = 0
        seekBar?.max = 100
        seekBar?.progress = 0
        seekBar?.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.seek_progressbar))
        seekBar?.thumb = ContextCompat.getDrawable(context, R.drawable.seek_bar_tumb)
        seekBar?.setThumbOffset(0)
        fileNameContainer?.addView(seekBar)
    }

    /**
     * Starts GONE, but updateItem makes it visible on every bind. It finally holds the highlighted
     * message text or file name, and tapping it opens the stored file.
     */
    private fun createDocFileName() {
        docFileName = TextView(context)
        docFileName?.id = R.id.incoming_file_doc_file_name
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        docFileName?.layoutParams = params
        docFileName?.singleLine = true
        docFileName?.ellipsize = TextUtils.TruncateAt.END
        docFileName?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_text_color)
        docFileName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)
                ?: 0).toFloat())
        docFileName?.visibility = View.GONE
        fileNameContainer?.addView(docFileName)
    }

    /**
     * Left visible. updateItem writes the formatted size into it, prefixed with the upper-cased
     * type for UNKNOWN files.
     */
    private fun createAudioFileName() {
        audioFileName = TextView(context)
        audioFileName?.id = R.id.incoming_file_audio_file_name
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        audioFileName?.layoutParams = params
        audioFileName?.singleLine = true
        audioFileName?.ellipsize = TextUtils.TruncateAt.END
        audioFileName?.textColor = ContextCompat.getColor(context, R.color.app_gray_2)
        audioFileName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_file_size)
                ?: 0).toFloat())
        fileNameContainer?.addView(audioFileName)
    }

    /**
     * Sits at the bottom end of the bubble in italic. updateItem writes the short time into it up
     * to twice per bind, with the same value each time.
     */
    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate?.id = R.id.incoming_file_message_date
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        params.gravity = Gravity.END or Gravity.BOTTOM
        messageDate?.layoutParams = params
        messageDate?.gravity = Gravity.CENTER
        messageDate?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        messageDate?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_left_start_padding) ?: 0
        messageDate?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color)
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)
                ?: 0).toFloat())
        messageDate?.setTypeface(null, Typeface.ITALIC)
        addView(messageDate)
    }

    /**
     * Requires message.time to be non-null, plus zangiFileInfo and its fileSize on the size path,
     * because all of them are read with `!!`. The steps run as: texts and visuals first, then
     * playback state, then transfer state, then layout and reply. Later steps can override
     * visibility set by earlier ones.
     */
    fun updateItem(message: ZangiMessage, position: Int, holder: ConversationAdapter.MediaMessageHolder, selectionMode: Boolean, mActivity: Activity, searchText: String?, highlight: Boolean) {
        messageDate?.text = TimeFormatter.formatShortTime(message.time!!.toLong(), MainApplication.getAppContext())
        setGroupChatContactName(contactName!!, message)
        mConversationAdapterHelper!!.updateHolderAlpha(message, holder as ConversationAdapter.MessageHolder)
        // Returns null when the extension is not recognised. Both null and every non-AUDIO type
        // hide the play button and show only the file name.
        val type = MediaFileUtils.getFileExtensionType(message.zangiFileInfo?.fileType)
        if (type != null) {
            when (type) {
                FileExtensionType.AUDIO -> {
                    // The seek bar is reset to 0 only when the record service reports a state
                    // other than -1 for this msgId. Otherwise the previous progress is left as is.
                    if (MessageLayoutHelper.getRecordService().getFileState(message.msgId) != -1) {
                        seekBar?.progress = 0
                    }
                    if (message.zangiFileInfo != null) {
                        docFileName?.text = message.zangiFileInfo!!.fileName
                    }
                    playMediaButton?.visibility = View.VISIBLE
                }
                else -> {
                    if (message.zangiFileInfo != null) {
                        docFileName?.text = message.zangiFileInfo!!.fileName
                    }
                    playMediaButton?.visibility = View.GONE
                }
            }
        } else {
            if (message.zangiFileInfo != null) {
                docFileName?.text = message.zangiFileInfo!!.fileName
            }
            playMediaButton?.visibility = View.GONE
        }
        // These are the defaults before the playback check below, which may swap them so that the
        // seek bar shows instead of the name.
        seekBar?.visibility = View.GONE
        docFileName?.visibility = View.VISIBLE

        // Example: type UNKNOWN with fileType "pdf" gives "PDF, " followed by formatFileSize(size,
        // false), while an empty fileType gives the size alone. A null type is not UNKNOWN and
        // takes the plain-size branch. UNKNOWN with a null fileType leaves the string empty, and
        // the size view is not written on that bind.
        var audioText = ""
        if (type == FileExtensionType.UNKNOWN) {
            if (message.zangiFileInfo!!.fileType != null) {
                audioText = if (message.zangiFileInfo!!.fileType!!.isEmpty()) {
                    MediaFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!.toLong(), false)
                } else {
                    message.zangiFileInfo!!.fileType!!.toUpperCase() + ", " + MediaFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!.toLong(), false)
                }
            }
        } else {
            audioText = MediaFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!.toLong(), false)
        }
        if (audioText != "") {
            audioFileName?.text = audioText
        }
        // Listeners are rebuilt on every bind so the lambdas capture the current position, holder,
        // message and selectionMode rather than those of an earlier bind.
        makeClickListeners(position, holder, message, selectionMode, mActivity)
        // This overwrites the file name written above. The message body is used when it is
        // non-empty, otherwise the file name, and searchText matches are highlighted as spans.
        var textToShow = message.msg
        if (TextUtils.isEmpty(textToShow) && message.zangiFileInfo != null) {
            textToShow = message.zangiFileInfo!!.fileName
        }
        MediaUtils.setHighlightedText(docFileName, textToShow, searchText, TextView.BufferType.SPANNABLE)
        ViewUtils.setFileTypeIcon(MainApplication.getAppContext(), imageStatus, type)

        // A status of -5 or lower shows the download button. Otherwise the pause icon and seek bar
        // appear only if the record service is playing this very msgId with state IN_PLAY. Any
        // other file gets the play icon and its name.
        if (message.msgStatus <= -5) {
            reloadMusicButton?.visibility = View.VISIBLE
        } else {
            holder.reloadMediaButton.visibility = View.GONE
            if (MessageLayoutHelper.getRecordService().getPlayingFile() == message.msgId &&
                    MessageLayoutHelper.getRecordService().getPlayState() === VoiceMessageManager.VoiceState.IN_PLAY) {
                playMediaButton?.setImageResource(R.drawable.music_pause)
                docFileName?.visibility = View.GONE
                seekBar?.visibility = View.VISIBLE
            } else {
                playMediaButton?.setImageResource(R.drawable.music_play)
                docFileName?.visibility = View.VISIBLE
                seekBar?.visibility = View.GONE
            }
        }
        // The loading path needs both a positive transfer id and status -3, plus a connected
        // signalling service. It shows loading, builds a download listener and registers it with
        // the messaging service as this message's transfer listener.
        if (message.fileTransferId > 0 && message.msgStatus == -3) {
            val signalingService = Engine.getInstance().signallingService
            if (signalingService.isConnected) {
                MessageLayoutHelper.showMediaLoading(MainApplication.getAppContext(), message, holder)
                mConversationAdapterHelper?.setMessageSender(MessageLayoutHelper.createDownloadListener(message, holder))
                Engine.getInstance().messagingService.setTransferListener(message, mConversationAdapterHelper?.messageSender)
            } else {
                // Without a connection, the helper's sender is cleared, so no download listener is
                // registered for this bind. The row then falls to the same failed-or-controls
                // split used below.
                mConversationAdapterHelper?.setMessageSender(null)
                messageDate?.text = TimeFormatter.formatShortTime(message.time!!.toLong(), MainApplication.getAppContext())
                if (message.msgStatus <= -5) {
                    MessageLayoutHelper.showMediaFailed(message, holder)
                } else {
                    mConversationAdapterHelper?.bindMediaControls(message, holder)
                }
            }
        } else {
            // With no active transfer, the sender is cleared as well. Statuses of -5 or lower show
            // the failed state and all others get the media controls.
            mConversationAdapterHelper?.setMessageSender(null)
            messageDate?.text = TimeFormatter.formatShortTime(message.time!!.toLong(), MainApplication.getAppContext())

            if (message.msgStatus <= -5) {
                MessageLayoutHelper.showMediaFailed(message, holder)
            } else {
                mConversationAdapterHelper?.bindMediaControls(message, holder)
            }
        }
        // Layout binding runs after the media state, then the reply view, which always gets
        // replyType -1. The helper's spannedCache must be non-null here.
        mConversationAdapterHelper?.bindMessageLayout(message, holder, position, highlight)
        configureReplyView(message, mConversationAdapterHelper?.spannedCache!!, -1)


    }

    /**
     * Row clicks and long clicks go to the delegate. In selection mode, taps on child views are
     * forwarded as a row click. Every long-click listener returns true, so the long press is
     * consumed and no click follows it.
     */
    private fun makeClickListeners(position: Int, holder: ConversationAdapter.MediaMessageHolder, message: ZangiMessage, selectionMode: Boolean, activity: Activity) {
        setOnClickListener {
            delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
        }
        setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder as ConversationAdapter.MessageHolder, message)
            true
        }
        imageStatus?.setOnClickListener {
            if (selectionMode) {
                delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
            } else {
                // Opens the file at message.filePath with a chooser, typed by
                // zangiFileInfo.fileType, which must be non-null.
                MediaFileUtils.openFileWithChooser(message.filePath, message.zangiFileInfo!!.fileType, activity)
            }
        }
        imageStatus?.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder as ConversationAdapter.MessageHolder, message)
            true
        }
        reloadMusicButton?.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Ignore taps that follow the previous one within 400 ms
            if (now - mLastClickTime!! < 400) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (selectionMode) {
                delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
            } else {
                // Outside selection mode, a tap asks for the download, which only acts for failed
                // statuses.
                downloadFileMessage(message)
            }
        }
        docFileName?.setOnClickListener {
            if (selectionMode) {
                delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
            } else {
                // Builds the path from the chat files directory plus the stored file name, without
                // an extension, and needs zangiFileInfo to be non-null.
                MediaFileUtils.openFileWithChooser(ChatDataService.filesDir + message.zangiFileInfo!!.fileName, message.zangiFileInfo!!.fileType, activity)
            }
        }
        docFileName?.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder as ConversationAdapter.MessageHolder, message)
            true
        }

        // Touching the bar switches the icon to play. Releasing it asks the record service to
        // resume this file from the bar's 0 to 100 progress. Changes while dragging are ignored.
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                playMediaButton?.setImageResource(R.drawable.music_play)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                MessageLayoutHelper.getRecordService().playFrom(message.filePath, message.msgId, seekBar, seekBar.progress)
            }
        })

        // The path used here is the files directory, the file name, a dot and the file type. The
        // icon and visibility are chosen from isPaused() before play() is called. A paused service
        // flips the row to pause plus seek bar; any other state flips it to play plus name.
        playMediaButton?.setOnClickListener {
            if (selectionMode) {
                delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
            } else {
                try {
                    var str = ChatDataService.filesDir + message.zangiFileInfo!!.fileName + "." + message.zangiFileInfo!!.fileType
                    if (MessageLayoutHelper.getRecordService().isPaused()) {
                        playMediaButton?.setImageResource(R.drawable.music_pause)
                        docFileName?.visibility = View.GONE
                        seekBar?.visibility = View.VISIBLE
                    } else {
                        playMediaButton?.setImageResource(R.drawable.music_play)
                        docFileName?.visibility = View.VISIBLE
                        seekBar?.visibility = View.GONE
                    }
                    MessageLayoutHelper.getRecordService().play(str, message.msgId, seekBar)
                } catch (e: IOException) {
                    AppLogger.logError("dddddddddd", e.toString())
                }
            }
        }
        // This runs on every bind, not on a click.
        delegate?.onMessageBound(position, message)


        // A cancel counts only when cancelTransfer returns true. The status then becomes -5 and is
        // saved before the failed view is shown. Since -5 falls in updateItem's status of -5 or
        // lower branch, a later rebind shows the download button again.
        cancelMusicButton?.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Ignore taps that follow the previous one within 400 ms
            if (now - mLastClickTime!! < 400) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (selectionMode) {
                delegate?.onMessageClick(position, holder as ConversationAdapter.MessageHolder)
            } else {
                if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                    message.setStatus(-5)
                    Engine.getInstance().storageService.updateMessage(message)
                    MessageLayoutHelper.showMediaFailed(message, holder)
                }
            }
        }
    }

    /**
     * Hidden when an active conversation exists and is not a group. With no active conversation
     * the group rules apply. In a group, only the first message of a run gets the name, bound by
     * the helper; all others hide it.
     */
    private fun setGroupChatContactName(view: TextView, message: ZangiMessage) {
        if (ConversationHolder.ActiveConversation.getConversation() != null && !ConversationHolder.ActiveConversation.getConversation()!!.isGroup) {
            view.visibility = View.GONE
            return
        }
        if (message.isFirstInGroup) {
            mConversationAdapterHelper!!.bindContactName(view, message)
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * Acts only for statuses of -5 or lower and does nothing for any other. Anything but a true
     * connection flag shows a not-connected toast and stops before requesting the download.
     */
    private fun downloadFileMessage(message: ZangiMessage) {
        if (message.msgStatus <= -5) {
            val signalingService = Engine.getInstance().signallingService
            if (signalingService.isConnected != true) {
                BaseScreenFragment.showCustomToastRes(MainApplication.getAppContext(), R.string.not_connected_system_error)
                return
            }
            Engine.getInstance().messagingService.requestDownload(message)
        }
    }

    /**
     * Public, so it can be called outside updateItem. replyType is used only when the reply view
     * is first created. Whenever a reply exists, the container gets its top padding, and hiding
     * the reply view resets that padding to 0.
     */
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>, replyType: Int) {
        if (message.replyMessage != null) {
            if (incomingReplyView == null) {
                incomingReplyView = ReplyedView(context, message.replyMessage!!.imageUrl, replyType)
                replyContainer?.addView(incomingReplyView)
            } else {
                incomingReplyView?.visibility = View.VISIBLE
            }
            // Chooses the taller or shorter height set from parseEmojisResult's return value on
            // the reply text. The same choice sets the heights of the view, its title-and-message
            // container and its start line.
            if (SmileGetterItem.parseEmojisResult(message.replyMessage!!.msg, StringBuilder())) {
                incomingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                incomingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                incomingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                incomingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                incomingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                incomingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }
            replyContainer?.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            incomingReplyView?.configureView(message, smilesMap)
        } else {
            // If no reply view was ever created, nothing is hidden and the padding is never
            // changed, so it stays at its initial value.
            if (incomingReplyView != null) {
                incomingReplyView!!.visibility = View.GONE
                replyContainer?.topPadding = 0
            }
        }
    }
}

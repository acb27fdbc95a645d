/*
 * Draws one file message in a conversation list: a square action or file-type icon at the left,
 * the file name or an audio seek bar beside it, a size line below, and the time at the bottom
 * right. A host calls updateItem for each bound message. It picks which of the base view's icon
 * buttons is visible from the message status, the transfer state and the shared voice message
 * manager's playback state. It then re-registers every click listener with the new position and
 * message. onMeasure and onLayout place children by hand inside a fixed baseItemWidth by
 * baseItemHeight box and read message, so updateItem must run before the first measure.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.os.SystemClock
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.services.navigation.VoiceMessageManager
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.textAppearance
import java.io.IOException

/**
 * When skipCreateView is true, the constructor neither sets baseItemWidth and baseItemHeight nor
 * creates the name and size views, so docFileName and fileSize stay null.
 */
class FileItem(context: Context, skipCreateView: Boolean) : BaseMediaView(context) {
    private var mSeekBar: SeekBar? = null
    var docFileName: TextView? = null
    var fileSize: TextView? = null
    private val iconsLeftPadding: Int
    private val iconsTopPadding: Int
    private val fileNamesAndSeekBarLeftPadding: Int
    private val fileNamesAndSeekBarRightPadding: Int
    private val fileSizeTopPadding: Int
    /**
     * One timestamp shared by the reload and cancel buttons, so a tap on either blocks a tap on
     * the other for 400 ms. It starts at 0, and elapsedRealtime counts from boot, so the first tap
     * always passes unless it comes within 400 ms of boot.
     */
    private var mLastClickTime: Long? = 0L

    /**
     * Reading this property creates the SeekBar and adds it as a child on first use. Code that
     * must not create it, such as the visibility resets, uses mSeekBar with a null check instead.
     */
    private val seekBar: SeekBar
        get() {
            if (mSeekBar == null) {
                createSeekBar()
            }
            return mSeekBar!!
        }

    init {
        // A null resources object gives a padding of 0 rather than failing. The other paddings are
        // fixed dp values converted to pixels once here.
        iconsLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
        iconsTopPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
        fileNamesAndSeekBarLeftPadding = DensityUtils.dpToPx(10)
        fileNamesAndSeekBarRightPadding = DensityUtils.dpToPx(10)
        fileSizeTopPadding = DensityUtils.dpToPx(1)
        if (!skipCreateView) {
            baseItemHeight = DensityUtils.dpToPx(63)
            baseItemWidth = DensityUtils.dpToPx(250)
            createView()
        }
    }

    /**
     * Rebinds a recycled view to a new message, so every visibility that an earlier message could
     * have changed is set again. The order is: status and play-state icons, transfer progress or
     * failed state, date paddings, then the icon by file type. After that come the name and
     * seek-bar visibility, the size text, fresh listeners, and finally the name text with
     * highlight.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: MessageLayoutHelper, lastMessage: Boolean, baseView: ConversationItemView, highlight: String?) {
        this.message = message
        messageId = message.msgId
        this.lastMessage = lastMessage
        messageDate.text = getDate(message)
        conversationAdapterHelper.updateViewAlpha(message, baseView)
        if (mImageStatus != null) mImageStatus!!.visibility = View.GONE
        if (mPlayMediaButton != null) mPlayMediaButton!!.visibility = View.GONE
        mImageStatus?.visibility = View.GONE
        // A status of -5 or lower is treated as failed here and in the reload and cancel handlers,
        // so only the reload button is shown and playback state is not checked.
        if (message.msgStatus <= -5) {
            reloadMediaButton.visibility = View.VISIBLE
        } else {
            if (mReloadMediaButton != null) mReloadMediaButton!!.visibility = View.GONE
            // Only when this exact message is the one the shared manager is playing does the row
            // show the pause icon and seek bar. Reading seekBar here creates the bar the first
            // time a playing row is bound.
            if (BaseMediaView.getVoiceMessageManager().getPlayingFile() == message.msgId && BaseMediaView.getVoiceMessageManager().getPlayState() == VoiceMessageManager.VoiceState.IN_PLAY) {
                playMediaButton.setImageResource(R.drawable.music_pause)
                if (docFileName != null) docFileName!!.visibility = View.GONE
                seekBar.visibility = View.VISIBLE
            } else {
                playMediaButton.setImageResource(R.drawable.music_play)
                if (docFileName != null) docFileName!!.visibility = View.VISIBLE
                if (mSeekBar != null) mSeekBar!!.visibility = View.GONE
            }
        }
        // Statuses -3 and -2 with a positive transfer id count as an active transfer. Progress and
        // a transfer listener are attached only while signalling is connected; otherwise the row
        // falls back to the failed or idle look.
        if (message.fileTransferId > 0 && (message.msgStatus == -3 || message.msgStatus == -2)) {
            val sService = Engine.getInstance().signallingService
            if (sService.isConnected) {
                val view = this as BaseMediaView
                BaseMediaView.showMediaProgress(message, view)
                // The callback is kept in a field and set to null in every other branch, so a
                // recycled row never holds the previous message's callback.
                awsEventCallback = BaseMediaView.createAwsEventCallback(message, view, messageId)
                Engine.getInstance().messagingService.setTransferListener(message, awsEventCallback)
            } else {
                awsEventCallback = null
                if (message.msgStatus <= -5) {
                    BaseMediaView.showFailedState(message, this)
                } else {
                    hideMediaProgress(message, this)
                }
            }
        } else {
            awsEventCallback = null
            if (message.msgStatus <= -5) {
                BaseMediaView.showFailedState(message, this)
            } else {
                hideMediaProgress(message, this)
            }
        }
        // These paddings feed the date measurement and placement in onMeasure and onLayout. The
        // reload button shows a download picture for incoming messages and an upload picture for
        // outgoing ones, matching what its click handler does.
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources
                    ?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            mReloadMediaButton?.setBackground(ContextCompat.getDrawable(context, R.drawable.download_music))
        } else {
            timeRightDrawableLeftPadding = context.resources
                    ?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.resources
                    ?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            mReloadMediaButton?.setBackground(ContextCompat.getDrawable(context, R.drawable.upload_music))
        }
        setMessageStatus()

        mCancelMediaButton?.setBackground(ContextCompat.getDrawable(context, R.drawable.cancel_music))

        // A null type from getFileExtensionType falls into the else branch and gets a file-type
        // icon, the same as any non-audio type.
        val extensionType: FileExtensionType? = MediaFileUtils.getFileExtensionType(message.zangiFileInfo?.fileType)
        when (extensionType) {
            FileExtensionType.AUDIO -> {
                // The progress is reset only when the manager reports a state other than -1 for
                // this message, and only if the seek bar already exists.
                if (BaseMediaView.getVoiceMessageManager().getFileState(message.msgId) != -1) {
                    mSeekBar?.progress = 0
                }
                playMediaButton.visibility = View.VISIBLE
                if (mImageStatus != null) mImageStatus!!.visibility = View.GONE
            }
            else -> {
                // Non-audio files show the type icon in place of the play button, so onLayout lays
                // out the status icon for them.
                ViewUtils.setFileTypeIcon(MainApplication.getMainContext(), imageStatus, extensionType)
                imageStatus.visibility = View.VISIBLE
                if (mPlayMediaButton != null) mPlayMediaButton!!.visibility = View.GONE
            }
        }
        // Runs after the audio branch and the play-state branch above, so every rebind ends with
        // the name shown and the seek bar hidden, except for the message that is currently playing.
        val isPlayingThis = BaseMediaView.getVoiceMessageManager().getPlayingFile() == message.msgId && BaseMediaView.getVoiceMessageManager().getPlayState() == VoiceMessageManager.VoiceState.IN_PLAY
        if (docFileName != null && !isPlayingThis) {
            docFileName!!.visibility = View.VISIBLE
        }
        if (mSeekBar != null && !isPlayingThis) {
            mSeekBar!!.visibility = View.GONE
        }
        // This must follow the type lookup because the size line's wording depends on it.
        setFileSize(extensionType, message)

        makeClickListeners(position, baseView, message)
        // The shown name is the message text, or the file name when the text is null or empty. If
        // both are null, the view gets an empty string.
        var t = message.msg
        if (TextUtils.isEmpty(t) && message.zangiFileInfo != null) {
            t = message.zangiFileInfo!!.fileName
        }
        if (docFileName != null) {
            docFileName!!.text = if (t != null) t else ""
        }

        MediaUtils.setHighlightedText(docFileName, message.msg, highlight, TextView.BufferType.SPANNABLE)
    }

    /**
     * Builds the size line. For UNKNOWN types, the file type is added in front of the size, and a
     * null file type leaves the line unset. For all other types, including null, zangiFileInfo and
     * its fileSize must be non-null, or the assertion throws.
     */
    private fun setFileSize(type: FileExtensionType?, message: ZangiMessage) {
        var fSize = ""
        if (type == FileExtensionType.UNKNOWN) {
            if (message.zangiFileInfo?.fileType != null) {
                if (message.zangiFileInfo!!.fileType.isEmpty()) {
                    // An empty file type string gives the formatted size alone, with no leading
                    // comma.
                    fSize = StringBuilder().append(MediaFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)).toString()
                } else {
                    // For example, a file type of "zip" gives "ZIP, " followed by the formatted
                    // size.
                    fSize = (StringBuilder().append(message.zangiFileInfo!!.fileType.toUpperCase())
                            .append(", ")
                            .append(MediaFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false))).toString()
                }
            }
        } else {
            fSize = StringBuilder().append(MediaFileUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)).toString()
        }

        // An empty result leaves the view's previous text in place instead of clearing it.
        if (fSize != "") fileSize?.text = fSize
    }

    /**
     * Every listener captures this call's position and message, so they are replaced on each
     * rebind. Views that do not exist yet, such as a seek bar that has not been created, get no
     * listener. Every handler first checks selection mode and then passes the tap to the delegate.
     */
    private fun makeClickListeners(position: Int, itemView: ConversationItemView, message: ZangiMessage) {
        setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (delegate != null) {
                    delegate!!.bubbleClick(position, itemView, message)
                }
            }
        })

        setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                if (delegate != null) delegate!!.itemsOnLongClickFunctionality(position, itemView)
                return true
            }
        })

        // Outside selection mode, tapping the type icon opens message.filePath with a chooser,
        // using the stored file type.
        mImageStatus?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (itemView.isInSelectedMode) {
                    if (delegate != null) {
                        delegate!!.itemsOnClickFunctionality(position, itemView)
                    }
                } else {
                    MediaFileUtils.openFileWithChooser(message.filePath, message.zangiFileInfo?.fileType, mActivity)
                }
            }
        })

        mImageStatus?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                if (delegate != null) {
                    delegate!!.itemsOnLongClickFunctionality(position, itemView)
                }
                return true
            }
        })

        mReloadMediaButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The reload handler debounces with the shared mLastClickTime. For example, taps
                // at 1000 ms and 1300 ms are 300 ms apart, so the second is dropped, while a tap
                // at 1450 ms is handled.
                val now = SystemClock.elapsedRealtime()

                // ignore repeated taps within 400 ms
                if (now - mLastClickTime!! < 400) {
                    return
                }

                mLastClickTime = SystemClock.elapsedRealtime()

                if (itemView.isInSelectedMode) {
                    if (delegate != null) {
                        delegate!!.itemsOnClickFunctionality(position, itemView)
                    }
                } else {
                    // Both helpers act only on failed messages (status -5 or lower) and show a
                    // not-connected toast when signalling is down.
                    if (message.isIncoming) {
                        downloadFileMessage(message)
                    } else {
                        uploadFileMessage(message)
                    }
                }
            }
        })

        docFileName?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (itemView.isInSelectedMode) {
                    if (delegate != null) {
                        delegate!!.itemsOnClickFunctionality(position, itemView)
                    }
                } else {
                    // The file name tap builds the path from the chat files directory and the file
                    // name alone, unlike the play button, which adds "." and the file type.
                    val fileName = message.zangiFileInfo!!.fileName
                    val path = "" + ChatDataService.filesDir + fileName
                    MediaFileUtils.openFileWithChooser(path, message.zangiFileInfo?.fileType, mActivity)
                }
            }
        })

        docFileName?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                if (delegate != null) {
                    delegate!!.itemsOnLongClickFunctionality(position, itemView)
                }
                return true
            }
        })

        // The bar's range is 0 to 100, set in createSeekBar. Dragging shows the play icon, and
        // releasing restarts playback from the bar's progress through the shared manager.
        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                playMediaButton.setImageResource(R.drawable.music_play)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                BaseMediaView.getVoiceMessageManager().playFrom(message.filePath, message.msgId, seekBar, seekBar.progress)
            }
        })

        mPlayMediaButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (itemView.isInSelectedMode) {
                    if (delegate != null) {
                        delegate!!.itemsOnClickFunctionality(position, itemView)
                    }
                } else {
                    try {
                        // Remembered before seekBar is read below, because that read may create
                        // the bar.
                        val hadSeekBar = mSeekBar != null
                        val fileName = message.zangiFileInfo!!.fileName
                        val filePath = "" + ChatDataService.filesDir + fileName + "." + message.zangiFileInfo?.fileType
                        // The icon and the name/seek bar swap are chosen from whether the manager
                        // reports playing before play is called. If it is playing, the row shows
                        // the idle look; otherwise it shows the pause icon and the bar.
                        if (BaseMediaView.getVoiceMessageManager().isPlaying()) {
                            playMediaButton.setImageResource(R.drawable.music_play)
                            if (docFileName != null) docFileName!!.visibility = View.VISIBLE
                            if (mSeekBar != null) mSeekBar!!.visibility = View.GONE
                        } else {
                            playMediaButton.setImageResource(R.drawable.music_pause)
                            if (docFileName != null) docFileName!!.visibility = View.GONE
                            if (mSeekBar != null) mSeekBar!!.visibility = View.VISIBLE
                        }
                        BaseMediaView.getVoiceMessageManager().play(filePath, message.msgId, seekBar)
                        // If this tap created the seek bar, the listeners are registered again so
                        // the new bar gets its seek listener. When the bar already existed, this
                        // is skipped.
                        if (!hadSeekBar) makeClickListeners(position, itemView, message)
                    } catch (e: IOException) {
                        AppLogger.logError("dddddddddd", e.toString())
                    }

                }
            }
        })

        mCancelMediaButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val now = SystemClock.elapsedRealtime()

                // ignore repeated taps within 400 ms
                if (now - mLastClickTime!! < 400) {
                    return
                }

                mLastClickTime = SystemClock.elapsedRealtime()
                if (itemView.isInSelectedMode) {
                    if (delegate != null) {
                        delegate!!.itemsOnClickFunctionality(position, itemView)
                    }
                } else {
                    // The status is stored as -5 only when cancelTransfer returns true. That value
                    // meets the -5-or-lower failed test, so the next bind shows the reload button.
                    if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                        message.setStatus(-5)
                        val dbService = Engine.getInstance().storageService
                        dbService.updateMessage(message)
                        BaseMediaView.showFailedState(message, this@FileItem)
                    }
                }
            }
        })
    }

    /**
     * Requests a download only for a failed incoming message. Any other status is ignored without
     * feedback.
     */
    private fun downloadFileMessage(message: ZangiMessage) {
        if (message.msgStatus <= -5) {
            if (Engine.getInstance().signallingService.isConnected) {
                Engine.getInstance().messagingService.requestDownload(message)
            } else {
                BaseScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

    /**
     * The upload counterpart of downloadFileMessage, with the same failed-status and connection
     * checks.
     */
    private fun uploadFileMessage(message: ZangiMessage) {
        if (message.msgStatus <= -5) {
            if (Engine.getInstance().signallingService.isConnected) {
                Engine.getInstance().messagingService.uploadMessage(message)
            } else {
                BaseScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
            }
        }
    }

    /**
     * Only the name and size views are built up front, and the seek bar is left to the lazy
     * seekBar getter.
     */
    private fun createView() {
        createDocFileName()
        createFileSize()
    }

    /**
     * A max of 100 is the scale that the seek listener passes to playFrom as the start position.
     */
    private fun createSeekBar() {
        mSeekBar = SeekBar(context)
        mSeekBar?.id = R.id.file_seek_bar
        mSeekBar?.setPadding(0, 0, 0, 0)
        mSeekBar?.max = 100
        mSeekBar?.progress = 0
        mSeekBar?.progressDrawable = ContextCompat.getDrawable(context, R.drawable.seek_progressbar)
        mSeekBar?.thumb = ContextCompat.getDrawable(context, R.drawable.seek_bar_tumb)
        mSeekBar?.thumbOffset = 0
        addView(mSeekBar)
    }

    private fun createDocFileName() {
        docFileName = TextView(context)
        docFileName?.id = R.id.file_doc_file_name
        docFileName?.textAppearance = R.style.MediumStyleWithoutParams
        docFileName?.isSingleLine = true
        docFileName?.gravity = Gravity.CENTER_VERTICAL
        docFileName?.ellipsize = TextUtils.TruncateAt.END
        docFileName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        docFileName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources
                ?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)?.toFloat() ?: 0f)
        // The name starts hidden, and updateItem makes it visible for every row that is not
        // currently playing.
        docFileName?.visibility = View.GONE
        addView(docFileName)
    }

    private fun createFileSize() {
        fileSize = TextView(context)
        fileSize?.id = R.id.file_audio_file_name
        fileSize?.isSingleLine = true
        fileSize?.gravity = Gravity.CENTER_VERTICAL
        fileSize?.ellipsize = TextUtils.TruncateAt.END
        fileSize?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        fileSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources
                ?.getDimensionPixelOffset(R.dimen.conversation_file_size)?.toFloat() ?: 0f)
        addView(fileSize)
    }

    /**
     * Each visible icon child is measured as an exact iconsWidthHeight square. Text children are
     * measured exactly to their own text extent. The date is measured at most its text width plus
     * the drawable padding. The view's own size is always baseItemWidth by baseItemHeight,
     * whatever the parent asks.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mImageStatus?.visibility == View.VISIBLE) {
            imageStatus?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mMediaProgressBar?.visibility == View.VISIBLE) {
            mediaProgressBar?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mPlayMediaButton?.visibility == View.VISIBLE) {
            playMediaButton?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mSeekBar?.visibility == View.VISIBLE) {
            measureChild(seekBar, widthMeasureSpec, heightMeasureSpec)
        }
        if (docFileName != null) {
            // The name width is the box width minus the icon, its left padding, and the 10 dp gaps
            // on each side of the text. For example, at density 1 with a 40 px icon and 8 px left
            // padding: 250 - 40 - 8 - 20 = 182 px.
            val fileNameWidthSpec = MeasureSpec.makeMeasureSpec(baseItemWidth - iconsWidthHeight - iconsLeftPadding
                    - (fileNamesAndSeekBarLeftPadding + fileNamesAndSeekBarRightPadding), MeasureSpec.EXACTLY)
            val t = docFileName?.text.toString()
            val textPaint = docFileName?.paint
            val heightContentSpec = MeasureSpec.makeMeasureSpec(getTextHeight(t, textPaint!!), MeasureSpec.EXACTLY)
            docFileName?.measure(fileNameWidthSpec, heightContentSpec)
        }

        if (fileSize != null) {
            val t = fileSize?.text.toString()
            val textWidthPaint = fileSize?.paint
            // The size line is measured to its exact text width and height, so it is no wider than
            // its text.
            val widthContentSpec = MeasureSpec.makeMeasureSpec(getTextWidth(t, textWidthPaint!!), MeasureSpec.EXACTLY)
            val heightContentSpec = MeasureSpec.makeMeasureSpec(getTextHeight(t, textWidthPaint), MeasureSpec.EXACTLY)
            fileSize?.measure(widthContentSpec, heightContentSpec)
        }

        // This asserts message is set, so updateItem must have run. Only outgoing rows measure the
        // loading view.
        if (!message!!.isIncoming) {
            if (mLoadingView?.visibility == View.VISIBLE) {
                mLoadingView?.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
            }
        }
        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * All icon children share one square at the top left, offset by the icon paddings, so at most
     * one of them should be visible at a time. The text children start to the right of that
     * square.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var firstTop = 0 + iconsTopPadding
        var firstLeft = iconsLeftPadding
        var firstRight = firstLeft + iconsWidthHeight
        var firstBottom = firstTop + iconsWidthHeight
        // the status icon is laid out only when no action button is shown
        if (mCancelMediaButton?.visibility == View.VISIBLE) {
        } else if (mPlayMediaButton?.visibility == View.VISIBLE) {
        } else if (mReloadMediaButton?.visibility == View.VISIBLE) {
        } else {
            mImageStatus?.layout(firstLeft, firstTop, firstRight, firstBottom)
        }
        // These are laid out even when hidden, so that showing one later needs no new position.
        mReloadMediaButton?.layout(firstLeft, firstTop, firstRight, firstBottom)
        mCancelMediaButton?.layout(firstLeft, firstTop, firstRight, firstBottom)
        mMediaProgressBar?.layout(firstLeft, firstTop, firstRight, firstBottom)
        mPlayMediaButton?.layout(firstLeft, firstTop, firstRight, firstBottom)

        if (mSeekBar?.visibility == visibility) {
            firstLeft = firstLeft + iconsWidthHeight + fileNamesAndSeekBarLeftPadding
            firstRight = baseItemWidth - fileNamesAndSeekBarRightPadding
            mSeekBar?.layout(firstLeft, firstTop, firstRight, firstBottom)
        } else {
            firstLeft = iconsLeftPadding + iconsWidthHeight + fileNamesAndSeekBarLeftPadding
            firstTop = 0 + iconsTopPadding
            firstRight = baseItemWidth - fileNamesAndSeekBarRightPadding
            // The name box is its measured text height plus 1 dp. Its bottom is reused below as
            // the top reference for the size line.
            firstBottom = firstTop + docFileName!!.measuredHeight + DensityUtils.dpToPx(1)
            docFileName?.layout(firstLeft, firstTop, firstRight, firstBottom)
        }

        firstLeft = iconsLeftPadding + iconsWidthHeight + fileNamesAndSeekBarLeftPadding
        // The size line starts fileSizeTopPadding below the bottom left by the branch above, and
        // its bottom lines up with the bottom of the icon square.
        firstTop = firstBottom + fileSizeTopPadding
        firstRight = baseItemWidth - fileNamesAndSeekBarRightPadding
        firstBottom = 0 + iconsTopPadding + iconsWidthHeight
        fileSize?.layout(firstLeft, firstTop, firstRight, firstBottom)

        // The date is anchored to the bottom-right corner using the view's actual height, inset by
        // timeRightPadding and timeBottomPadding.
        firstLeft = baseItemWidth - messageDate.measuredWidth - timeRightPadding
        firstTop = height - messageDate.measuredHeight - timeBottomPadding
        firstRight = baseItemWidth - timeRightPadding
        firstBottom = height - timeBottomPadding
        messageDate.layout(firstLeft, firstTop, firstRight, firstBottom)

        // Only outgoing rows place the loading indicator, matching the check in onMeasure.
        if (!message!!.isIncoming) {
            if (mLoadingView?.visibility == View.VISIBLE) {
                // The loading indicator is a square one date height wide, placed just right of the
                // date's right edge and inset by loadingViewPadding() on every side.
                firstLeft = baseItemWidth - timeRightPadding - messageDate.measuredHeight + loadingViewPadding()
                firstTop = height - timeBottomPadding - messageDate.measuredHeight + loadingViewPadding()
                firstRight = baseItemWidth - timeRightPadding - loadingViewPadding()
                firstBottom = height - timeBottomPadding - loadingViewPadding()
                loadingView?.layout(firstLeft, firstTop, firstRight, firstBottom)
            }
        }
    }
}

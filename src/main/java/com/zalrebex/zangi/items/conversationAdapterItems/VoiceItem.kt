/*
 * Draws one voice-message bubble in a conversation and positions all of its children by hand: the
 * play, reload, cancel and progress controls, a waveform, a duration label, the date and a loading
 * indicator. updateItem binds a message to the bubble. It chooses icons and paddings by message
 * direction, fills in the date and duration, prepares the waveform, and uses msgStatus and
 * fileTransferId to pick which controls show and whether transfer progress or a failed state
 * appears. Playback goes through the voice message manager shared via BaseMediaView, which is
 * handed this bubble's waveform and duration label so it can update them while playing. createView
 * must run in the constructor before any measure or layout, because onMeasure and onLayout use the
 * waveform and duration label with !!.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import androidx.core.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.util.media.MediaCacheManager
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.services.navigation.VoiceMessageManager
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import java.io.File
import java.io.IOException

class VoiceItem : BaseMediaView {

    //paddings
    private val audioWaveHeight = DensityUtils.dpToPx(24)
    /**
     * Both icon paddings fall back to 0 when resources are unavailable.
     */
    private val iconsLeftPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
    private val iconsTopPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
    private val audioWaveLeftPadding: Int = DensityUtils.dpToPx(10)
    private val audioWaveRightPadding: Int = DensityUtils.dpToPx(10)

    private var audioWaveView: AudioWaveView? = null
    private var tvMessageDuration: TextView? = null
    /**
     * Set to false on the first tap of the play button, which always shows the pause icon without
     * asking the manager. It is never reset in updateItem, so a rebound view keeps its earlier
     * value.
     */
    private var isFirst = true

    /**
     * With isForMessageSize true, only the base constructor runs: no size is set and no waveform
     * or duration label is created.
     */
    constructor(context: Context, isForMessageSize: Boolean) : super(context) {
        if (!isForMessageSize) {
            // The bubble is always 63dp tall and as wide as the conversation bubble container
            // dimension.
            baseItemHeight = DensityUtils.dpToPx(63)
            baseItemWidth = context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size) ?: 0
            setVoiceIconsBackground(R.drawable.circle_voice_icons_bg)
            setVoiceItem(true)
            createView()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mReloadMediaButton != null && mReloadMediaButton!!.visibility == View.VISIBLE) {
            reloadMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mCancelMediaButton != null && mCancelMediaButton!!.visibility == View.VISIBLE) {
            cancelMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mMediaProgressBar != null && mMediaProgressBar!!.visibility == View.VISIBLE) {
            mediaProgressBar.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        if (mPlayMediaButton != null && mPlayMediaButton!!.visibility == View.VISIBLE) {
            playMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        // The waveform's measured size has no effect on placement, because onLayout forces its
        // bounds to audioWaveHeight tall.
        measureChild(audioWaveView!!, widthMeasureSpec, heightMeasureSpec)
        audioWaveView?.measure(widthMeasureSpec, audioWaveHeight)
        // The width always fits the sample text "00:02" rather than the current text, so durations
        // of the same length never shift the layout. The height fits the current text.
        tvMessageDuration?.measure(View.MeasureSpec.makeMeasureSpec(getTextWidth("00:02", tvMessageDuration!!.paint), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getTextHeight(tvMessageDuration!!.text.toString(), tvMessageDuration!!.paint), View.MeasureSpec.EXACTLY))
        // A loading view exists only on outgoing bubbles, so it is measured and placed only for
        // them.
        if (!message!!.isIncoming) {
            if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
                mLoadingView?.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
            }
        }

        // The date may be at most its text width plus room for a trailing drawable. updateItem
        // sets that extra room to 0 for incoming messages.
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        // The bubble ignores the parent's measure specs and always reports its fixed base size.
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * The four controls share one square slot at (iconsLeftPadding, iconsTopPadding). Visibility
     * decides which of them is drawn there.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftPadding = iconsLeftPadding
        val topPadding = iconsTopPadding
        val rightPadding = leftPadding + iconsWidthHeight
        val bottomPadding = topPadding + iconsWidthHeight
        if (mReloadMediaButton != null && mReloadMediaButton!!.visibility == View.VISIBLE) {
            reloadMediaButton.layout(leftPadding, topPadding, rightPadding, bottomPadding)
        }
        if (mCancelMediaButton != null && mCancelMediaButton!!.visibility == View.VISIBLE) {
            cancelMediaButton.layout(leftPadding, topPadding, rightPadding, bottomPadding)
        }
        if (mMediaProgressBar != null && mMediaProgressBar!!.visibility == View.VISIBLE) {
            mediaProgressBar.layout(leftPadding, topPadding, rightPadding, bottomPadding)
        }
        if (mPlayMediaButton != null && mPlayMediaButton!!.visibility == View.VISIBLE) {
            playMediaButton.layout(leftPadding, topPadding, rightPadding, bottomPadding)
        }

        // The waveform starts 10dp to the right of the icon slot, sits 19dp from the top and ends
        // 10dp before the right edge. For example, with iconsLeftPadding 8, iconsWidthHeight 40
        // and density 1, left is 8 + 40 + 10 = 58, top is 19 and bottom is 43.
        val left1 = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        val top1 = DensityUtils.dpToPx(19)
        val right1 = baseItemWidth - audioWaveRightPadding
        val bottom1 = top1 + audioWaveHeight

        audioWaveView!!.layout(left1, top1, right1, bottom1)

        val left2 = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        // The duration box is as tall as the date and sits on the same baseline zone, raised by
        // 1dp, aligned under the waveform's left edge.
        val top2 = height - messageDate.measuredHeight - timeBottomPadding - DensityUtils.dpToPx(1)
        val right2 = left2 + tvMessageDuration!!.measuredWidth
        val bottom2 = height - timeBottomPadding - DensityUtils.dpToPx(1)

        tvMessageDuration!!.layout(left2, top2, right2, bottom2)

        // The date is right-aligned at timeRightPadding from the bubble's edge and bottom-aligned
        // at timeBottomPadding.
        messageDate.layout(baseItemWidth - messageDate.measuredWidth - timeRightPadding, height - messageDate.measuredHeight - timeBottomPadding,
                baseItemWidth - timeRightPadding, height - timeBottomPadding)

        if (!message!!.isIncoming) {
            if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
                // The loading view fills a square whose side equals the date height, at the right
                // end of the date row, inset by loadingViewPadding on every side.
                loadingView.layout(baseItemWidth - timeRightPadding - messageDate.measuredHeight + loadingViewPadding(),
                        height - timeBottomPadding - messageDate.measuredHeight + loadingViewPadding(), baseItemWidth - timeRightPadding - loadingViewPadding(), height - timeBottomPadding - loadingViewPadding())
            }
        }
    }

    /**
     * The duration label is added before the waveform, which fixes their child order.
     */
    private fun createView() {
        createTvMessageDuration()
        createAudioWaveView()
    }

    private fun createTvMessageDuration() {
        tvMessageDuration = TextView(context)
        tvMessageDuration?.id = R.id.voice_tv_message
        tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.voice_time_color))
        // The text size is applied in raw pixels from the date text-size dimension, so the
        // duration matches the date.
        tvMessageDuration?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0.toFloat())
        addView(tvMessageDuration)
    }

    private fun createAudioWaveView() {
        audioWaveView = AudioWaveView(context)
        audioWaveView?.id = R.id.voice_audio_wave_view
        audioWaveView?.setExpansionAnimated(false)
        // The waveform is drawn as 2dp-wide chunks with 1dp gaps, and each chunk is at least 2dp
        // tall.
        audioWaveView?.setChunkSpacing(DensityUtils.dpToPx(1))
        audioWaveView?.setChunkWidth(DensityUtils.dpToPx(2))
        audioWaveView?.setMinChunkHeight(DensityUtils.dpToPx(2))
        addView(audioWaveView)
    }

    /**
     * Rebinds a recycled bubble to a message. Every visible property is set again here, so nothing
     * from the previous message is relied on.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: MessageLayoutHelper, lastMessage: Boolean, baseView: ConversationItemView) {
        this.message = message
        messageId = message.msgId
        this.lastMessage = lastMessage
        // Incoming messages get a download icon and no drawable padding after the date. Outgoing
        // messages get an upload icon and the outgoing date paddings.
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_download)
        } else {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_upload)
        }

        cancelMediaButton.setImageResource(R.drawable.ic_voice_cancel)

        messageDate.text = getDate(message)
        conversationAdapterHelper.updateViewAlpha(message, baseView)
        // The duration text is derived from message.msg.
        ViewUtils.setDurationText(message.msg, tvMessageDuration)
        initAudioWaveView()
        // Any status of -5 or below shows reload. Any status other than -5 shows play, so a status
        // of -6 or lower shows both.
        if (message.msgStatus <= -5) {
            reloadMediaButton.visibility = View.VISIBLE
        } else {
            if (mReloadMediaButton != null) {
                mReloadMediaButton!!.visibility = View.GONE
            }
        }
        if (message.msgStatus != -5) {
            playMediaButton.visibility = View.VISIBLE
            // The pause icon is shown only when the manager is both tracking this msgId and in the
            // IN_PLAY state.
            if (BaseMediaView.getVoiceMessageManager().getPlayingFile() == message.msgId && BaseMediaView.getVoiceMessageManager().getPlayState() === VoiceMessageManager.VoiceState.IN_PLAY) {
                playMediaButton.setImageResource(R.drawable.ic_voice_pause)
            } else {
                playMediaButton.setImageResource(R.drawable.ic_voice_play)
            }
        }
        // A transfer counts as running when fileTransferId is positive and the status is -2, or
        // the status is -3 while signalling is connected. In that case progress is shown and a
        // fresh callback is registered with the messaging service.
        val isMessageStatusLess = message.msgStatus == -2
        val isOutgoingFileTransferWithKiberAws = message.msgStatus == -3 && Engine.getInstance().signallingService.isConnected
        if (message.fileTransferId > 0 && (isMessageStatusLess || isOutgoingFileTransferWithKiberAws)) {
            BaseMediaView.showMediaProgress(message, this)
            awsEventCallback = BaseMediaView.createAwsEventCallback(message, this, messageId)
            Engine.getInstance().messagingService.setTransferListener(message, awsEventCallback)
        } else {
            // Dropping the callback keeps a finished or absent transfer from updating this rebound
            // bubble.
            awsEventCallback = null
            if (message.msgStatus <= -5) {
                BaseMediaView.showFailedState(message, this)
            } else {
                hideMediaProgress(message, this)
            }
        }

        // While a call session is active, play is disabled and dimmed to 40% opacity.
        if (CallSession.hasActiveSession()) {
            mPlayMediaButton?.isEnabled = false
            mPlayMediaButton?.alpha = 0.4f
        } else {
            playMediaButton.isEnabled = true
            playMediaButton.alpha = 1f
        }
        // Listeners are created again on every bind, so they capture the current position and
        // message.
        makeClickListeners(position, baseView, message)
        setMessageStatus()
    }

    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        // In every listener below, selected mode sends clicks to the delegate instead of acting on
        // the media.
        setOnClickListener { v -> if (delegate != null) delegate!!.bubbleClick(position, baseView, message) }

        setOnLongClickListener {
            if (delegate != null) delegate!!.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        if (audioWaveView != null) {
            // The waveform consumes long presses itself, so it needs its own listener for a long
            // press on it to reach the delegate.
            audioWaveView!!.setOnLongClickListener {
                if (delegate != null) delegate!!.itemsOnLongClickFunctionality(position, baseView)
                true
            }
        }
        playMediaButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (baseView.isInSelectedMode) {
                    if (delegate != null) delegate!!.itemsOnClickFunctionality(position, baseView)
                } else {
                    try {
                        // The icon is switched before playback starts. If play throws, the icon
                        // stays switched.
                        if (isFirst) {
                            isFirst = false
                            playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                        } else {
                            if (BaseMediaView.getVoiceMessageManager().isPlaying()) {
                                playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                            } else {
                                playMediaButton.setImageResource(R.drawable.ic_voice_play)
                            }
                        }
                        // The manager receives the duration label before play, so it can update
                        // the time from the start.
                        BaseMediaView.getVoiceMessageManager().setTimeView(tvMessageDuration)
                        if (message.isIncoming) {
                            // Incoming audio is read from a path built by plain string
                            // concatenation of filesDir, msgId and ".m4a". Outgoing audio is read
                            // from the message's own filePath.
                            val file = File(ChatDataService.filesDir + message.msgId + ".m4a")
                            BaseMediaView.getVoiceMessageManager().play(file.absolutePath, message.msgId, audioWaveView)
                        } else {
                            BaseMediaView.getVoiceMessageManager().play(message.filePath, message.msgId, audioWaveView)
                        }
                        // Recording this msgId lets later binds in updateItem and
                        // initAudioWaveView recognise the bubble that is playing.
                        BaseMediaView.getVoiceMessageManager().setPlayingFile(message.msgId)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        })

        // Reload downloads incoming messages and uploads outgoing ones again.
        if (mReloadMediaButton != null)
            mReloadMediaButton!!.setOnClickListener(View.OnClickListener {
                if (baseView.isInSelectedMode) {
                    if (delegate != null) delegate!!.itemsOnClickFunctionality(position, baseView)
                } else {
                    if (message.isIncoming) {
                        downloadMessage(message)
                    } else {
                        uploadMessage(message)
                    }
                }
            })

        if (mCancelMediaButton != null) {
            mCancelMediaButton!!.setOnClickListener(View.OnClickListener {
                if (baseView.isInSelectedMode) {
                    if (delegate != null) delegate!!.itemsOnClickFunctionality(position, baseView)
                } else {
                    // The message is marked -5 and saved only if the messaging service reports the
                    // cancel succeeded. On the next bind, -5 shows reload and hides play.
                    MediaCacheManager.getInstance().cancelDownload(null)
                    if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                        message.setStatus(-5)
                        Engine.getInstance().storageService.updateMessage(message)
                        BaseMediaView.showFailedState(message, this@VoiceItem)
                    }
                }
            })
        }
    }

    /**
     * Waveform settings are applied again on each bind. Raw wave data is set only when the message
     * carries byteData.
     */
    private fun initAudioWaveView() {
        audioWaveView!!.setExpansionAnimated(false)
        audioWaveView!!.setChunkWidth(MediaUtils.dpToPx(2))
        if (message!!.byteData != null) {
            audioWaveView!!.setRawData(message!!.byteData!!)
        }

        audioWaveView!!.setOnProgressListener(object : AudioWaveProgressListener {
            override fun onProgressChanged(currentProgress: Float, fromUser: Boolean) {
                // The icon is set to the opposite of the manager's current playing state.
                if (BaseMediaView.getVoiceMessageManager().isPlaying()) {
                    playMediaButton.setImageResource(R.drawable.ic_voice_play)
                } else {
                    playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                }
            }

            override fun onPlayFromProgress(lastProgress: Float) {
                // Seeking uses the same source as playback: the voice folder for incoming
                // messages, filePath for outgoing ones.
                val path = if (message!!.isIncoming) File(ChatDataService.filesDir + message!!.msgId + ".m4a").absolutePath else message!!.filePath
                // Playback resumes from the waveform's current progress, truncated to an Int.
                BaseMediaView.getVoiceMessageManager().playFrom(path, message!!.msgId, audioWaveView, audioWaveView!!.progress.toInt())

            }

            override fun onPlaybackFinished(lastStartPointProgress: Float) {
            }
        })
        // Progress restarts at 0 on every bind. If this message is the one playing, the manager is
        // pointed at this bubble's waveform and label, so the recycled view picks up the live
        // progress and time.
        audioWaveView!!.setProgress(0.0f)
        if (BaseMediaView.getVoiceMessageManager().getPlayingFile() == message!!.msgId!!) {
            BaseMediaView.getVoiceMessageManager().setProgressView(audioWaveView)
            BaseMediaView.getVoiceMessageManager().setTimeView(tvMessageDuration)
        }
    }
}

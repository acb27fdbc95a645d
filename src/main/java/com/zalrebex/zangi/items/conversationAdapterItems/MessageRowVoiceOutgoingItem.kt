/*
 * Builds an outgoing voice-message bubble entirely in code and rebinds it to a message each time a
 * row is reused. The constructor creates a fixed view tree: a reply container on top and a 66dp
 * voice container below it. The voice container holds a frame of stacked media buttons, a
 * waveform, a duration text, and a date with a clock animation. updateItem is the one entry point
 * after construction. It sets texts and waveform data, sizes the bubble from the duration, and
 * picks button visibility from msgStatus. It then hooks transfer and click listeners and ends by
 * configuring the reply preview.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import android.text.Spanned
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter.MediaMessageHolder
import com.zalrebex.zangi.adapter.ConversationAdapter.MessageHolder
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.signal.CallSession
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.media.MediaCacheManager
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.services.navigation.VoiceMessageManager.VoiceState
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import java.io.IOException
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.padding

/**
 * A RelativeLayout that is its own bubble, built in code, so it is only created through the
 * two-argument constructor. The create* calls depend on each other's ids, so children must be
 * built in the order the constructor and createVoiceContainer use.
 */
@SuppressLint("ViewConstructor")
class MessageRowVoiceOutgoingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : RelativeLayout(context) {
    /**
     * Holds the reply preview, which configureReplyView creates lazily. It sits at the top, and
     * voiceContainer is laid out BELOW it.
     */
    private var replyContainer: FrameLayout? = null
    private var voiceContainer: RelativeLayout? = null
    /**
     * A FrameLayout, so the play, reload, cancel and progress views all occupy the same spot.
     * Which one shows is decided only by their visibility.
     */
    private var mediaMusicContainer: FrameLayout? = null
    private var playMediaButton: ImageView? = null
    private var reloadMusicButton: ImageView? = null
    private var cancelMusicButton: ImageView? = null
    private var circularProgressBar: CircularProgressBar? = null
    private var audioWaveView: AudioWaveView? = null
    private var tvVoiceMessage: TextView? = null
    private var messageDateContainer: RelativeLayout? = null
    private var messageDate: TextView? = null
    private var lottieAnimationView: LottieAnimationView? = null
    /**
     * Created at most once per row by configureReplyView and reused for later messages, which only
     * toggle its visibility.
     */
    var outgoingReplyView: ReplyedView? = null
    var delegate: ConversationItemDelegate? = null
    var mConversationAdapterHelper: MessageLayoutHelper? = conversationAdapterHelper


    /**
     * The width comes from a dimension resource, falling back to 0 if resources are null. The 66dp
     * minimum height matches the fixed height of voiceContainer. The reply container must be
     * created first because createVoiceContainer reads its id.
     */
    init {
        id = R.id.outgoing_row_voice_message_container
        val layoutParams = RelativeLayout.LayoutParams(context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size) ?: 0, wrapContent)
        minimumHeight = DensityUtils.dpToPx(66)
        setLayoutParams(layoutParams)
        backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_voice_outgoing_shape)
        createReplyContainer()
        createVoiceContainer()
    }

    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer?.id = R.id.outgoing_voice_reply_container
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        replyContainer?.layoutParams = lp
        addView(replyContainer)
    }

    /**
     * Children are added in this order: media frame, wave, duration, date. The wave and duration
     * both anchor to the media frame's id, so createMediaMusicContainer must run first. The !! on
     * replyContainer requires createReplyContainer to have already run.
     */
    private fun createVoiceContainer() {
        voiceContainer = RelativeLayout(context)
        voiceContainer?.id = R.id.outgoing_voice_message_container
        val lp = RelativeLayout.LayoutParams(matchParent, DensityUtils.dpToPx(66))
        lp.addRule(RelativeLayout.BELOW, replyContainer!!.id)
        voiceContainer?.layoutParams = lp
        createMediaMusicContainer()
        createAudioWaveView()
        createTvDuration()
        createMessageDateContainer()
        addView(voiceContainer)
    }

    /**
     * The 5dp padding on every side surrounds all four stacked children. Reload and play start
     * visible; cancel and progress start GONE.
     */
    private fun createMediaMusicContainer() {
        mediaMusicContainer = FrameLayout(context)
        mediaMusicContainer?.id = R.id.outgoing_voice_media_music_container
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        mediaMusicContainer?.layoutParams = lp
        mediaMusicContainer?.padding = DensityUtils.dpToPx(5)
        createPlayMediaButton()
        createReloadMusicButton()
        createCancelMusicContainer()
        createCircularProgressBar()
        voiceContainer?.addView(mediaMusicContainer)
    }

    /**
     * Square button whose size comes from the shared music_buttons_size dimension; updateItem
     * later swaps its image between voice_play and voice_pause.
     */
    private fun createPlayMediaButton() {
        playMediaButton = ImageView(context)
        playMediaButton?.id = R.id.outgoing_voice_play_media_button
        val buttonWidth: Int = context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size) ?: 0
        val buttonHeight: Int = context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size) ?: 0
        val buttonParams = FrameLayout.LayoutParams(buttonWidth, buttonHeight)
        playMediaButton?.layoutParams = buttonParams
        playMediaButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.voice_play)
        playMediaButton?.contentDescription = context?.getString(R.string.audio_title)
        mediaMusicContainer?.addView(playMediaButton)
    }

    /**
     * Initially visible; updateItem shows it only for msgStatus of -5 or lower, and its click
     * calls handleMediaCancel.
     */
    private fun createReloadMusicButton() {
        reloadMusicButton = ImageView(context)
        reloadMusicButton?.id = R.id.outgoing_voice_reload_music_button
        val buttonWidth: Int = context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size) ?: 0
        val buttonHeight: Int = context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size) ?: 0
        val buttonParams = FrameLayout.LayoutParams(buttonWidth, buttonHeight)
        reloadMusicButton?.layoutParams = buttonParams
        reloadMusicButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.upload_voice)
        reloadMusicButton?.contentDescription = context?.getString(R.string.download_txt)
        mediaMusicContainer?.addView(reloadMusicButton)
    }

    /**
     * Hidden at creation, and nothing in this file makes it visible again. Its click handler still
     * cancels the transfer when tapped.
     */
    private fun createCancelMusicContainer() {
        cancelMusicButton = ImageView(context)
        cancelMusicButton?.id = R.id.outgoing_voice_cancel_music_button
        val buttonWidth: Int = context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size) ?: 0
        val buttonHeight: Int = context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size) ?: 0
        val buttonParams = FrameLayout.LayoutParams(buttonWidth, buttonHeight)
        cancelMusicButton?.layoutParams = buttonParams
        cancelMusicButton?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.cancel_music)
        cancelMusicButton?.contentDescription = context?.getString(R.string.data_transfer_title)
        cancelMusicButton?.visibility = View.GONE
        mediaMusicContainer?.addView(cancelMusicButton)
    }

    /**
     * White ring with 2dp thickness, sized like the buttons so it overlays them. It starts GONE
     * and is not shown anywhere in this file.
     */
    private fun createCircularProgressBar() {
        circularProgressBar = CircularProgressBar(context)
        circularProgressBar?.id = R.id.outgoing_voice_circular_progress_bar
        val barWidth: Int = context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size) ?: 0
        val barHeight: Int = context?.resources?.getDimensionPixelOffset(R.dimen.music_buttons_size) ?: 0
        val barParams = FrameLayout.LayoutParams(barWidth, barHeight)
        circularProgressBar?.layoutParams = barParams
        circularProgressBar?.setColor(ContextCompat.getColor(context, R.color.color_white))
        circularProgressBar?.setThickness(DensityUtils.dpToPx(2))
        circularProgressBar?.visibility = View.GONE
        mediaMusicContainer?.addView(circularProgressBar)
    }

    /**
     * The waveform fills the width to the end of the media frame. It uses END_OF on API 17 and
     * later and falls back to RIGHT_OF on older releases. Chunks are 2dp wide with 1dp gaps,
     * between 2dp and 20dp tall, so they fit the 20dp view height.
     */
    private fun createAudioWaveView() {
        audioWaveView = AudioWaveView(context)
        audioWaveView?.id = R.id.outgoing_voice_audio_wave_view
        val viewWidth: Int = matchParent
        val viewHeight: Int = DensityUtils.dpToPx(20)
        val marginStart: Int = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        val marginTop: Int = DensityUtils.dpToPx(13)
        val marginEnd: Int = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        val marginBottom: Int = DensityUtils.dpToPx(5)
        val viewParams = RelativeLayout.LayoutParams(viewWidth, viewHeight)
        val alignId: Int = mediaMusicContainer!!.id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            viewParams.addRule(RelativeLayout.END_OF, alignId);
        } else {
            viewParams.addRule(RelativeLayout.RIGHT_OF, alignId);
        }
        viewParams.setMargins(marginStart, marginTop, marginEnd, marginBottom)
        audioWaveView?.layoutParams = viewParams
        audioWaveView?.setExpansionAnimated(false)
        audioWaveView?.setChunkHeight(DensityUtils.dpToPx(20))
        audioWaveView?.setChunkSpacing(DensityUtils.dpToPx(1))
        audioWaveView?.setChunkWidth(DensityUtils.dpToPx(2))
        audioWaveView?.setMinChunkHeight(DensityUtils.dpToPx(2))
        voiceContainer?.addView(audioWaveView)
    }

    /**
     * Bottom-aligned beside the media frame. It shows message.msg when idle and the record
     * service's durationText while this message plays. Text size is applied in raw pixels from a
     * dimension, so it is not scaled again.
     */
    private fun createTvDuration() {
        tvVoiceMessage = TextView(context)
        tvVoiceMessage?.id = R.id.outgoing_voice_tv_message
        val tvParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        tvParams.addRule(ALIGN_PARENT_BOTTOM)
        val alignId: Int = mediaMusicContainer!!.id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tvParams.addRule(RelativeLayout.END_OF, alignId);
        } else {
            tvParams.addRule(RelativeLayout.RIGHT_OF, alignId);
        }
        tvVoiceMessage?.layoutParams = tvParams
        tvVoiceMessage?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        tvVoiceMessage?.textColor = ContextCompat.getColor(context, R.color.voice_time_color)

        val textSize: Float = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0.0f
        tvVoiceMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        voiceContainer?.addView(tvVoiceMessage)
    }

    /**
     * Anchored to the bottom-end corner of the voice container. It holds the date and the clock
     * animation side by side.
     */
    private fun createMessageDateContainer() {
        messageDateContainer = RelativeLayout(context)
        val messageDateLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            messageDateLayoutParams.addRule(ALIGN_PARENT_END)
        } else {
            messageDateLayoutParams.addRule(ALIGN_PARENT_RIGHT)
        }
        messageDateLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
        messageDateContainer?.layoutParams = messageDateLayoutParams
        messageDateContainer?.rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end__padding) ?: 0
        createMessageDate()
        createLottieAnimationView()
        voiceContainer?.addView(messageDateContainer)
    }

    /**
     * Vertically centered in the date container, italic. The lottie view is positioned RIGHT_OF
     * this view's id, so the id must be set before that rule takes effect.
     */
    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate?.id = R.id.outgoing_voice_message_date
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        messageDate?.layoutParams = layoutParams
        messageDate?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0
        messageDate?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_outgoing_date_color)
        val textSize: Float = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0.0f
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        messageDate?.setTypeface(null, Typeface.ITALIC);
        messageDateContainer?.addView(messageDate)
    }

    /**
     * Loads clock_animation.json at half speed. The view stays GONE; nothing in this file starts
     * or shows it.
     */
    private fun createLottieAnimationView() {
        lottieAnimationView = LottieAnimationView(context)
        lottieAnimationView?.id = R.id.outgoing_voice_lottie_animation
        val lottieParams = RelativeLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0)
        lottieParams.addRule(RelativeLayout.RIGHT_OF, R.id.outgoing_voice_message_date)
        lottieParams.addRule(RelativeLayout.CENTER_VERTICAL)
        lottieAnimationView?.layoutParams = lottieParams
        lottieAnimationView?.setAnimation("clock_animation.json")
        lottieAnimationView?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        lottieAnimationView?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        lottieAnimationView?.setSpeed(0.5f)
        lottieAnimationView?.visibility = View.GONE
        messageDateContainer?.addView(lottieAnimationView)
    }

    /**
     * Preconditions: holder must be a MessageHolder or the cast throws. message.time,
     * mConversationAdapterHelper and the helper's spannedCache must be non-null because of the !!
     * operators. Every call replaces listeners and text, so no state from a previous message
     * survives except the reused reply view and waveform data.
     */
    fun updateItem(message: ZangiMessage, position: Int, holder: MediaMessageHolder, isInChoice: Boolean, isSmiles: Boolean) {
        val messageHolder = holder as MessageHolder
        mConversationAdapterHelper!!.updateHolderAlpha(message, messageHolder)
        messageDate?.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getAppContext())
        tvVoiceMessage?.let { it.text = message.msg; Linkify.addLinks(it, Linkify.WEB_URLS) }
        // Also resizes this whole bubble from the duration in message.msg before visibility is
        // decided.
        initAudioWaveView(message, audioWaveView!!, playMediaButton!!, this)
        // Example: status -6 shows reload and keeps play visible. Status -5 shows reload but
        // leaves play's visibility as the previous bind left it. Status 0 hides reload.
        if (message.msgStatus <= -5) {
            reloadMusicButton?.visibility = View.VISIBLE
        } else {
            reloadMusicButton?.visibility = View.GONE
        }

        if (message.msgStatus != -5) {
            playMediaButton?.visibility = View.VISIBLE
            // Only the row whose msgId matches the record service's playingFile and is in IN_PLAY
            // shows pause and the live duration text. All other rows show play and their stored
            // duration.
            if (MessageLayoutHelper.getRecordService().playingFile == message.msgId && MessageLayoutHelper.getRecordService().playState == VoiceState.IN_PLAY) {
                playMediaButton?.setImageResource(R.drawable.voice_pause)
                tvVoiceMessage?.text = MessageLayoutHelper.getRecordService().durationText
            } else {
                playMediaButton?.setImageResource(R.drawable.voice_play)
                tvVoiceMessage?.let { it.text = message.msg; Linkify.addLinks(it, Linkify.WEB_URLS) }
            }
        }
        // A positive fileTransferId with status -2 takes the loading path. A download listener is
        // created, kept in the helper as the message sender, and registered with the messaging
        // service for this message. Any other case clears the sender, rewrites the date, and shows
        // either the failed state (status -5 or lower) or the normal media controls.
        if (message.fileTransferId > 0 && message.msgStatus == -2) {
            MessageLayoutHelper.showMediaLoading(MainApplication.getAppContext(), message, holder);
            mConversationAdapterHelper?.setMessageSender(MessageLayoutHelper.createDownloadListener(message, holder));
            Engine.getInstance().messagingService.setTransferListener(message, mConversationAdapterHelper?.getMessageSender())
        } else {
            mConversationAdapterHelper?.setMessageSender(null);
            messageDate?.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getAppContext())
            if (message.msgStatus <= -5) {
                MessageLayoutHelper.showMediaFailed(message, holder)
            } else {
                mConversationAdapterHelper?.bindMediaControls(message, holder);
            }
        }
        // During an active call the play button is disabled and dimmed to 40% alpha.
        // makeClickListeners also skips attaching its click handler in that case.
        if (CallSession.hasActiveSession()) {
            playMediaButton?.isEnabled = false
            playMediaButton?.alpha = 0.4f
        } else {
            playMediaButton?.isEnabled = true
            playMediaButton?.alpha = 1.0f
        }
        makeClickListeners(position, holder, message, isInChoice)
        mConversationAdapterHelper?.bindBubbleLayout(messageHolder, position, isSmiles)
        val smileMap = mConversationAdapterHelper?.spannedCache
        // viewType is fixed at -1 for this row; it only matters the first time the reply view is
        // created.
        configureReplyView(message, smileMap!!, -1)
    }

    /**
     * setRawData is called only when byteData is non-null; otherwise the wave keeps whatever data
     * it already holds. The width rule parses message.msg as an integer. For example, "5" gives
     * 160dp and "6" gives 215dp. A non-numeric msg throws, is caught and logged, and the bubble
     * width is left as it was.
     */
    private fun initAudioWaveView(message: ZangiMessage, waveView: AudioWaveView, playButton: ImageView, container: View) {
        waveView.setExpansionAnimated(false)
        waveView.setChunkWidth(DensityUtils.dpToPx(2))
        if (null != message.byteData) {
            waveView.setRawData(message.byteData)
        }
        try {
            val layoutParams = waveView.layoutParams
            val parentLp = container.layoutParams
            if (message.msg.toInt() <= 5) {
                parentLp.width = DensityUtils.dpToPx(160)
            } else {
                parentLp.width = DensityUtils.dpToPx(215)
            }
            waveView.layoutParams = layoutParams
            container.layoutParams = parentLp
        } catch (e: Exception) {
            AppLogger.logWarning("dddddd", e.message)
        }
        // The listener is replaced on every bind, so it always refers to the current message and
        // button. Progress resets to 0 only when getFileState for this msgId is not -1.
        waveView.setOnProgressListener(VoiceProgressListener(playButton, message, waveView));
        if (MessageLayoutHelper.getRecordService().getFileState(message.msgId) != -1) {
            waveView.setProgress(0f);
        }
    }

    /**
     * Listeners are rebuilt on every bind, so their closures capture this bind's position, message
     * and isInChoice. Long clicks return true so the event is consumed and no plain click follows.
     */
    private fun makeClickListeners(position: Int, holder: MediaMessageHolder, message: ZangiMessage, isInChoice: Boolean) {
        setOnClickListener {
            delegate?.onMessageClick(position, holder as MessageHolder)
        }
        setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder as MessageHolder, message); true
        }
        audioWaveView?.setOnLongClickListener { delegate?.onMessageLongClick(position, holder as MessageHolder, message); true }
        if (!CallSession.hasActiveSession()) {
            // In choice mode the tap goes to the delegate instead of playing. Otherwise the icon
            // is set from isPaused before play is called. An IOException from play only prints its
            // stack trace and leaves the new icon in place.
            playMediaButton?.setOnClickListener {
                if (isInChoice) {
                    delegate?.onMessageViewClick(position, holder as MessageHolder, message, it)
                } else {
                    try {
                        val filePath = message.filePath
                        if (MessageLayoutHelper.getRecordService().isPaused()) {
                            playMediaButton?.setImageResource(R.drawable.voice_pause)
                        } else {
                            playMediaButton?.setImageResource(R.drawable.voice_play)
                        }
                        MessageLayoutHelper.getRecordService().play(filePath, message.msgId, audioWaveView)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        }
        // Outside choice mode, reload delegates to handleMediaCancel on the helper rather than
        // starting a transfer here.
        reloadMusicButton?.setOnClickListener {
            if (isInChoice) {
                delegate?.onMessageViewClick(position, holder as MessageHolder, message, it)
            } else {
                mConversationAdapterHelper!!.handleMediaCancel(message, holder)
            }
        }
        cancelMusicButton?.setOnClickListener {
            if (isInChoice) {
                delegate?.onMessageViewClick(position, holder as MessageHolder, message, it)
            } else {
                // The message status becomes -5 and is stored only when cancelTransfer returns
                // true. Otherwise the row is left untouched.
                MediaCacheManager.getInstance().cancelDownload(null)
                if (Engine.getInstance().messagingService.cancelTransfer(message)) {
                    message.setStatus(-5)
                    Engine.getInstance().storageService.updateMessage(message)
                    MessageLayoutHelper.showMediaFailed(message, holder)
                }
            }
        }
    }

    /**
     * Bridges waveform events back to playback for one message. Progress changes are ignored,
     * finishing restores the play icon, and seeking restarts playback from the wave's current
     * progress.
     */
    internal class VoiceProgressListener(private val playButton: ImageView, private val message: ZangiMessage, private val waveView: AudioWaveView) : AudioWaveProgressListener {

        override fun onProgressChanged(progress: Float, fromUser: Boolean) {

        }

        override fun onPlaybackFinished(progress: Float) {
            playButton.setImageResource(R.drawable.voice_play)
        }

        override fun onPlayFromProgress(progress: Float) {
            // waveView.progress is truncated with toInt before being passed, so a value like 42.7
            // is passed as 42.
            MessageLayoutHelper.getRecordService().playFrom(message.filePath, message.msgId, waveView, waveView.progress.toInt())
        }
    }

    /**
     * The reply view is created on first use with that message's imageUrl and viewType. Later
     * messages only make it visible again and reconfigure it. Heights switch to the taller smile
     * dimensions when parseEmojisResult returns true for the reply text. Without a reply, an
     * existing view is hidden and the container's top padding is set back to 0.
     */
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>, viewType: Int) {
        if (message.replyMessage != null) {
            if (outgoingReplyView == null) {
                outgoingReplyView = ReplyedView(context, message.replyMessage.imageUrl, viewType)
                replyContainer?.addView(outgoingReplyView)
            } else {
                outgoingReplyView?.visibility = View.VISIBLE
            }
            if (SmileGetterItem.parseEmojisResult(message.replyMessage.msg, StringBuilder())) {
                outgoingReplyView?.layoutParams?.let { it.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt() }
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.let { it.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt() }
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.let { it.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt() }
            } else {
                outgoingReplyView?.layoutParams?.let { it.height = context.resources.getDimension(R.dimen.reply_view_height).toInt() }
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.let { it.height = context.resources.getDimension(R.dimen.reply_view_height).toInt() }
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.let { it.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt() }

            }
            replyContainer?.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            outgoingReplyView?.configureView(message, smilesMap)
        } else {
            if (outgoingReplyView != null) {
                outgoingReplyView?.visibility = View.GONE
                replyContainer?.topPadding = 0
            }
        }
    }
}

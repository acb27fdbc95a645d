package com.zalrebex.zangi.screens

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

class ConversationBottomSheet(context: Context) : LinearLayout(context), FileTransferMenu.FileTransferMenuListener, ReplyView.ReplyViewListener {

    enum class MenuState {
        PLUS,
        CLOSE
    }

    interface BottomSheetDelegate {
        fun attachAudioWave(audioWaveView: AudioWaveView)

        fun onKeyboardVisibilityChanged(visible: Boolean)

        fun detachAudioWave(audioWaveView: AudioWaveView)

        fun onWaveViewUpdated(audioWaveView: AudioWaveView)

        fun getKeyboardHeight(): Int

        fun onSendClick()

        fun onEmotionsClick()

        fun onOpenMenuClick()

        fun onCloseMenuClick()

        fun onRecordStart()

        fun onRecordStop()

        fun onRecordCancel()

        fun onVoiceSend()

        fun onVoiceDelete()

        fun onGifsOpen()

        fun getGifsLayout(): GifLinearLayout

        fun onGifsClose()

        fun onInputTextChanged()

        fun onReplyClose()

        fun onInputClick()

        fun onStickersClick()
    }


    var audioWaveView: AudioWaveView? = null
    private var _voiceRecordVisualizerContainer: LinearLayout? = null
    private var _gifsLinearLayout: GifLinearLayout? = null


    var playVoiceFile: ImageView? = null
    private var sendTextContainer: RelativeLayout? = null
    private var messageInput: PasteEditText? = null
    var voiceTimeText: TextView? = null
    private var emotionsButton: ImageView? = null
    private var openMenuContainerBtn: ImageView? = null
    private var deleteVoice: ImageView? = null
    private var centralContainer: RelativeLayout? = null
    var recordCancelText: TextView? = null
    var delegate: WeakReference<BottomSheetDelegate>? = null
    lateinit var fantasticGroup: CustomViewGroup

    private var mTimer: CountDownTimer? = null
    private var messageInputTextForGifs: String? = null
    var isLeftHanded = false
    var isRtl = false

    fun createVoiceRecordVisualizerContainer(context: Context) {
        _voiceRecordVisualizerContainer = LinearLayout(context).apply {
            orientation = HORIZONTAL
            id = R.id.visualizer_container
            visibility = View.GONE
            setPadding(MediaUtils.dpToPx(15), MediaUtils.dpToPx(2), MediaUtils.dpToPx(15), MediaUtils.dpToPx(2))
            isClickable = true
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MediaUtils.dpToPx(36)).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }
        // Order matters: the play button is created first because the wave view's width is
        // computed from its width, and the time label is added last so it sits at the end of the
        // row.
        createPlayVoiceView(context)
        createAudioWaveView(context)
        createVoiceTimeView(context)
        // sendTextContainer must be set before this call, or the non-null assertion throws.
        sendTextContainer!!.addView(_voiceRecordVisualizerContainer)
    }


    fun getAudioWaveViewWidth(): Int {
        // Width left for the wave after the play button and 100dp reserved for the time label and
        // padding; with a 400px container and a 60px button on a 2.0 density screen this gives 400
        // - 60 - 200 = 140px. Both views must be laid out first, otherwise their widths read as
        // zero and the result can go negative.
        return sendTextContainer!!.width - playVoiceFile!!.width - MediaUtils.dpToPx(100)
    }

    // Half-second timer that refreshes the GIF search with the current input text.
    fun createTimer() {
        // Posted to the main looper because CountDownTimer binds to the Looper of the thread that
        // constructs it; mTimer stays null until this post runs.
        Handler(Looper.getMainLooper()).post {
            // A single 500 ms interval, so onTick does no work and only onFinish matters.
            mTimer = object : CountDownTimer(500, 500) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    // Checks the backing field before touching gifsLinearLayout, so the refresh is
                    // skipped when the GIF panel has not been created.
                    if (_gifsLinearLayout != null) {
                        gifsLinearLayout.setSearchedText(messageInputTextForGifs)
                        gifsLinearLayout.update()
                    }
                }
            }
        }
    }


    fun createPlayVoiceView(context: Context) {
        playVoiceFile = ImageView(context).apply {
            id = R.id.play_voice_view
            setImageResource(R.drawable.play_voice)
            // In RTL the gap goes on the left so the icon keeps its spacing from the wave beside
            // it; the time label below mirrors this.
            if (isRtl) {
                setPadding(MediaUtils.dpToPx(10), MediaUtils.dpToPx(8), 0, MediaUtils.dpToPx(8))
            } else {
                setPadding(MediaUtils.dpToPx(0), MediaUtils.dpToPx(8), MediaUtils.dpToPx(10), MediaUtils.dpToPx(8))
            }
            setOnClickListener {
                // Shows the pause icon right away; the play icon comes back only through
                // onProgressStart or hideVoicePlayView.
                playVoiceFile!!.setImageResource(R.drawable.pause_voice)
                delegate?.get()?.apply {
                    // Does nothing when no delegate is set or it has been collected, because the
                    // delegate is only weakly held.
                    attachAudioWave(audioWaveView!!)
                }
            }
            layoutParams = LinearLayout.LayoutParams(MediaUtils.dpToPx(30), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                weight = 1f
            }
        }
        _voiceRecordVisualizerContainer!!.addView(playVoiceFile)
    }

    fun createAudioWaveView(context: Context) {
        audioWaveView = AudioWaveView(context).apply {
            id = R.id.visualizer_audio_wave_view
            backgroundColor = context.resources.getColor(R.color.color_white)
            chunkHeight = MediaUtils.dpToPx(20)
            chunkWidth = MediaUtils.dpToPx(2)
            minChunkHeight = MediaUtils.dpToPx(2)
            chunkSpacing = MediaUtils.dpToPx(1)
            setOnClickListener {
                delegate?.get()?.onWaveViewUpdated(audioWaveView!!)
            }
            setOnProgressListener(object : AudioWaveProgressListener {
                override fun onProgressChanged(percent: Float, fromUser: Boolean) {

                }

                override fun onProgressEnd(percent: Float) {
                    // When playback ends, the delegate is asked to release the wave view, which
                    // pairs with attachAudioWave on the play button.
                    delegate?.get()?.detachAudioWave(audioWaveView!!)
                }

                override fun onProgressStart(percent: Float) {
                    playVoiceFile!!.setImageResource(R.drawable.play_voice)
                }
            })
            // Reads sendTextContainer and playVoiceFile widths, so playVoiceFile must already
            // exist when this runs; the weight then lets the row stretch the wave past this
            // starting width.
            layoutParams = LinearLayout.LayoutParams(getAudioWaveViewWidth(), context.dip(30)).apply {
                gravity = Gravity.CENTER_VERTICAL
                weight = 5f
            }
        }
        _voiceRecordVisualizerContainer!!.addView(audioWaveView)
    }

    fun createVoiceTimeView(context: Context) {
        voiceTimeText = TextView(context).apply {
            id = R.id.visualizer_audio_time
            text = "00:00"
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            textSize = 15f
            textColor = context.resources.getColor(R.color.color_black)
            if (isRtl) {
                setPadding(0, MediaUtils.dpToPx(5), MediaUtils.dpToPx(10), MediaUtils.dpToPx(5))
            } else {
                setPadding(MediaUtils.dpToPx(10), MediaUtils.dpToPx(5), 0, MediaUtils.dpToPx(5))
            }
            layoutParams = LinearLayout.LayoutParams(wrapContent, matchParent)
        }
        _voiceRecordVisualizerContainer!!.addView(voiceTimeText)
    }

    fun fadeInView(view: View?) {
        if (view == null) return
        ViewUtils.alphaAnimator(view, view.alpha, 1.0f, 200).start()
    }

    private fun fadeOutView(view: View?) {
        if (view == null) return
        ViewUtils.alphaAnimator(view, view.alpha, 0.0f, 200).start()
    }

    fun showRecordBottomView() {
        // Alpha is reset to 1 because an earlier fade may have left this view transparent.
        recordBottomView.alpha = 1f
        recordBottomView.visibility = View.VISIBLE
        // Posted so that recordCancelText has a measured width; read straight away after becoming
        // visible, its width could still be zero and the slide-in would start from nowhere.
        recordCancelText!!.post {
            if (isLeftHanded) {
                // Left-handed mode slides in from a fixed -500px on the left; otherwise it slides
                // from its own width on the right.
                ViewUtils.translateXAnimator(recordCancelText, -500f, 0f, 100).apply {
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }
            } else {
                ViewUtils.translateXAnimator(recordCancelText, recordCancelText!!.width.toFloat(), 0f, 100).apply {
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }
            }
        }
        // These views are only faded to alpha 0, not set to GONE, so they keep their layout space.
        fadeOutView(menuBtnContainer)
        fadeOutView(openMenuContainerBtn)
        fadeOutView(centralContainer)
    }

    fun showMenuBottomView() {
        // Hidden at once with no animation, while the menu views fade back in from their current
        // alpha.
        recordBottomView.visibility = View.GONE
        voiceRecordVisualizerContainer.visibility = View.GONE
        fadeInView(menuBtnContainer)
        fadeInView(openMenuContainerBtn)
        fadeInView(centralContainer)
    }

    fun showMenuBtnContainer() {
        menuBtnContainer.visibility = View.VISIBLE
    }

    fun hideMenuBtnContainer() {
        menuBtnContainer.visibility = View.GONE
    }

    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        recordBottomView.visibility = View.GONE
        voiceRecordVisualizerContainer.visibility = View.VISIBLE
        // The amplitudes must be set before the color change so the wave draws the recorded data.
        audioWaveView!!.setRawData(amplitudes)
        audioWaveView!!.waveFisrtColor = resources.getColor(R.color.amplitude_dark_blue_color)
        // Text input, emoji and menu controls are hidden while a recording is previewed;
        // hideVoicePlayView restores each one.
        messageInput!!.visibility = View.GONE
        emotionsButton!!.visibility = View.GONE
        openMenuContainerBtn!!.visibility = View.GONE
        deleteVoice!!.visibility = View.VISIBLE
        voiceTimeText!!.text = totalTime
    }

    fun hideVoicePlayView() {
        voiceRecordVisualizerContainer.visibility = View.GONE
        openMenuContainerBtn!!.visibility = View.VISIBLE
        messageInput!!.visibility = View.VISIBLE
        emotionsButton!!.visibility = View.VISIBLE
        deleteVoice!!.visibility = View.GONE
        // Resets the icon in case playback was still showing pause when the preview closed.
        playVoiceFile!!.setImageResource(R.drawable.play_voice)
    }

    companion object

}

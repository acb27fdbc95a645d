package com.zalrebex.zangi.screens

import android.content.Context
import android.animation.ObjectAnimator
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.enums.ListSortType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.NamedTimer
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R

import java.lang.ref.WeakReference
import java.util.TimerTask

class ConversationBottomSheet(context: Context) : LinearLayout(context), FileTransferMenu.FileTransferMenuListener, ReplyView.ReplyViewListener {

    interface BottomSheetDelegate {
        fun onEmojiPressed()
        fun onKeyboardClicked()
        fun onAttachClicked()
        fun onCameraClicked()
        fun onAttachClick()
        fun onVideoClicked()
        fun onMicReleased()
        fun onLocationClick()
        fun getInputHeight(): Int
        fun getGifLayout(): GifLinearLayout
        fun onGalleryClicked()
        fun onEmotionsClicked()
        fun onDocumentClicked()
        fun onLocationClicked()
        fun onSendClicked()
        fun onAttachmentClicked()
        fun onGifPanelShown()
        fun setSendEnabled(enabled: Boolean)
        fun attachAudioWave(waveView: AudioWaveView)
        fun onWaveViewUpdated(waveView: AudioWaveView)
        fun detachAudioWave(waveView: AudioWaveView)
    }

    private var delegate: WeakReference<BottomSheetDelegate?>? = null
    private var mReplyView: ReplyView? = null
    private var sendTextContainer: RelativeLayout? = null
    private var centralContainer: RelativeLayout? = null
    private var generalView: RelativeLayout? = null
    private var _menuBtnContainer: FileTransferMenu? = null
    private var openMenuContainerBtn: ImageView? = null
    private var _voiceRecordVisualizerContainer: LinearLayout? = null
    private var _recordBottomView: RelativeLayout? = null
    private var recordMicIcon: ImageView? = null
    private var recordTimerText: TextView? = null
    private var recordCancelText: TextView? = null
    private var micBackground: ImageView? = null
    private var sendButton: ImageView? = null
    private var sendVoiceLayout: RelativeLayout? = null
    private var messageInput: PasteEditText? = null
    private var audioWaveView: AudioWaveView? = null
    private var mSmileLength = 0
    private var isSendTyping = false
    private var _gifsLinearLayout: GifLinearLayout? = null
    var _bottomSearchView: RelativeLayout? = null
    private var _gifState: GifState? = null
    private var lastTyping: Long = 0
    private var typingChecker: NamedTimer? = null
    private val TYPING_PROGRESS_WAITING: Long
    private val TYPING_SEND_TIME: Long
    private var scaleAnimation: ObjectAnimator? = null

    enum class MenuState {
        PLUS, CLOSE
    }

    enum class GifState {
        NONE,
        SHOW,
        HIDE,
        REVERTED
    }

    /**
     * Tears down the GIF, voice-playback and record views and drops their references. It then
     * restores the alpha, translation, scale and visibility of the input controls, removes the
     * reply view and clears the draft and the edit state.
     */
    fun clear() {
        // This uses the getter gifState, not _gifState, and resets to NONE before hiding the
        // layout.
        if (gifState != GifState.NONE) {
            _gifState = GifState.NONE
            hideGifLayout()
        }
        _gifsLinearLayout = null
        if (_voiceRecordVisualizerContainer != null) {
            hideVoicePlayView()
            playVoiceFile = null
            audioWaveView = null
            voiceTimeText = null
            sendTextContainer?.removeView(_voiceRecordVisualizerContainer)
            _voiceRecordVisualizerContainer = null
        }
        fantasticGroup.reset()
        if (_recordBottomView != null) {
            recordMicIcon = null
            recordCancelText = null
            recordTimerText = null
            generalView?.removeView(_recordBottomView)
            _recordBottomView = null
        }
        _menuBtnContainer?.alpha = 1.0f
        openMenuContainerBtn?.alpha = 1.0f
        centralContainer?.alpha = 1.0f
        sendVoiceLayout?.translationX = 0F
        sendVoiceLayout?.translationY = 0F
        // The scale is set to 0 here, so the next show from onVisibilityChange starts from 0 or is
        // reset to 1.
        sendVoiceLayout?.scaleX = 0F
        sendVoiceLayout?.scaleY = 0F
        // The value 0 is View.VISIBLE.
        sendVoiceLayout!!.visibility = 0
        enableDisableButtons(true)
        sendButton?.translationX = 0F
        sendButton?.translationY = 0F
        sendButton?.scaleX = 0F
        sendButton?.scaleY = 0F
        sendButton?.visibility = GONE
        sendImageVoice?.translationX = 0F
        sendImageVoice?.translationY = 0F
        mSmileLength = 0
        mReplyView?.let {
            this.removeView(it)
        }
        refreshGeneralView()
        // This goes through unsendedText so that isSendTyping is reset along with the text.
        unsendedText = ""
        if (_editedMessage != null) {
            editMessageContainer.visibility = View.GONE
            _editedMessage = null
        }
    }

    var text: CharSequence
        get() = messageInput!!.text
        set(value) {
            messageInput?.setText(value)
        }

    /**
     * Setting this resets isSendTyping, so the first text change after a draft is restored does
     * not send a typing signal.
     */
    var unsendedText: CharSequence
        get() = messageInput!!.text
        set(value) {
            isSendTyping = false
            messageInput?.setText(value)
        }

    /**
     * When a GIF state is active and the mic background is hidden, the buttons are left as they
     * are.
     */
    fun sendAndVoiceButtonsVisibility(visible: Boolean) {
        if (gifState != GifState.NONE) {
            val micBackground = micBackground
            if (micBackground != null && micBackground.visibility == GONE) {
                return
            }
        }

        val visibility = if (visible) View.VISIBLE else View.GONE
        onVisibilityChange(sendButton, sendVoiceLayout, visibility)
    }

    /**
     * Shows view and hides hideMe, or the reverse. When the target state is already visible, they
     * are swapped at once. Otherwise a 150 ms scale animation runs and ViewSwitchListener finishes
     * the swap. Any running animation is cancelled first so two swaps don't overlap.
     */
    private fun onVisibilityChange(view: View?, hideMe: View?, visibility: Int) {
        val visible = visibility == View.VISIBLE
        if (scaleAnimation != null) {
            scaleAnimation!!.cancel()
        }

        // This resets the scale to 1 before a show, because clear() and earlier hide animations
        // leave the scale at 0.
        if (visible) {
            view?.scaleX = 1.0f
            view?.scaleY = 1.0f
            view?.invalidate()
        }
        // Already in the requested state: swap instantly without animating
        if (visible && view!!.visibility == View.VISIBLE) {
            view.visibility = View.VISIBLE
            view.bringToFront()
            hideMe!!.visibility = View.GONE
            return
        } else if (!visible && hideMe!!.visibility == View.VISIBLE) {
            view!!.visibility = View.GONE
            hideMe.visibility = View.VISIBLE
            return
        }

        // Showing scales from 0 to 1, and hiding scales from 1 to 0.
        val scaleFrom = if (visible) 0f else 1f
        val scaleTo = if (visible) 1f else 0f
        if (scaleAnimation != null) {
            scaleAnimation!!.cancel()
        }
        scaleAnimation = ViewUtils.animateScale(view, scaleFrom, scaleTo, 150)
        scaleAnimation?.addListener(ViewSwitchListener(visible, view, hideMe))
        scaleAnimation?.start()
    }

    /**
     * Does nothing while a GIF panel state is active. Otherwise it restarts the one-shot checker,
     * which fires didTextChangePause after TYPING_PROGRESS_WAITING ms, and records the time of
     * this signal.
     */
    fun sendTyping() {
        if (gifState != GifState.NONE) {
            return
        }
        AppLogger.logInfo(TAG, "TYPING -> sendTyping")
        invalidateTypingChecker()
        typingChecker = NamedTimer("Typing Checker timer")
        typingChecker?.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the timer thread, so the checker is dropped before
                // didTextChangePause checks it for null.
                this@ConversationBottomSheet.invalidateTypingChecker()
                didTextChangePause()
            }
        }, TYPING_PROGRESS_WAITING)
        val state = BaseScreenFragment.getStorageService().getBoolean("SHOW_TYPING", true)
        if (state) {
            delegate?.get()?.setSendEnabled(true)
        }
        lastTyping = SystemClock.elapsedRealtime()
    }

    fun createTypingChecker() {
        // The first call after unsendedText is set only arms the flag and sends nothing, so
        // restoring a draft does not count as typing.
        if (!isSendTyping) {
            isSendTyping = true
            return
        }

        // Milliseconds since the last typing signal, from elapsedRealtime so wall-clock changes
        // don't skew it.
        val dif = SystemClock.elapsedRealtime() - lastTyping
        if (typingChecker == null) {
            AppLogger.logInfo(TAG, "TYPING -> typingChecker == null")
            val state = BaseScreenFragment.getStorageService().getBoolean("SHOW_TYPING", true)
            if (state) {
                sendTyping()
            }
        } else if (dif < 2000) {
            lastTyping = SystemClock.elapsedRealtime()
        } else if (dif < TYPING_SEND_TIME && dif > 2) {
            AppLogger.logInfo(TAG, "TYPING -> dif < TYPING_SEND_TIME && dif > 2")
            val state = BaseScreenFragment.getStorageService().getBoolean("SHOW_TYPING", true)
            if (state) {
                sendTyping()
            }
        } else {
            AppLogger.logInfo(TAG, "TYPING -> Else")
            val state = BaseScreenFragment.getStorageService().getBoolean("SHOW_TYPING", true)
            if (state) {
                sendTyping()
            }
        }
    }

    /**
     * Sends another typing signal only if less than TYPING_SEND_TIME ms have passed since the last
     * one and no checker is pending.
     */
    fun didTextChangePause() {
        AppLogger.logInfo(TAG, "TYPING -> didTextChangePause")
        invalidateTypingChecker()
        val wasPause = SystemClock.elapsedRealtime() - lastTyping
        if (wasPause < TYPING_SEND_TIME) {
            val state = BaseScreenFragment.getStorageService().getBoolean("SHOW_TYPING", true)
            if (state && typingChecker == null) {
                sendTyping()
            }
        }
    }

    /**
     * Cancels the timer and purges its cancelled tasks. Setting it to null is what the other
     * typing methods test to see whether a signal is pending.
     */
    fun invalidateTypingChecker() {
        if (typingChecker != null) {
            typingChecker?.cancel()
            typingChecker?.purge()
            typingChecker = null
        }
    }

    fun disableSearchArrowButtons() {
        disableSearchArrowUpButton()
        disableSearchArrowDownButton()
    }

    fun enableSearchArrowButtons() {
        enableSearchArrowUpButton()
        enableSearchArrowDownButton()
    }

    /**
     * With DATE sorting the "up" search direction maps to the up arrow. Any other sort type swaps
     * it to the down arrow. The three methods below use the same mapping.
     */
    fun enableSearchUpButton(searchBy: ListSortType) {
        if (searchBy == ListSortType.DATE) {
            enableSearchArrowUpButton()
        } else {
            enableSearchArrowDownButton()
        }
    }

    fun disableSearchUpButton(searchBy: ListSortType) {
        if (searchBy == ListSortType.DATE) {
            disableSearchArrowUpButton()
        } else {
            disableSearchArrowDownButton()
        }
    }

    fun disableSearchDownButton(searchBy: ListSortType) {
        if (searchBy == ListSortType.DATE) {
            disableSearchArrowDownButton()
        } else {
            disableSearchArrowUpButton()
        }
    }

    fun enableSaerchDownButton(searchBy: ListSortType) {
        if (searchBy == ListSortType.DATE) {
            enableSearchArrowDownButton()
        } else {
            enableSearchArrowUpButton()
        }
    }

    /**
     * These arrow helpers do nothing until the search view exists, because the lateinit arrows are
     * only assigned when it is created.
     */
    private fun disableSearchArrowUpButton() {
        if (_bottomSearchView != null) {
            searchArrowUp.setImageResource(R.drawable.ic_arrow_up_blue)
            searchArrowUp.isEnabled = false
            searchArrowUp.isFocusable = false
        }
    }

    private fun disableSearchArrowDownButton() {
        if (_bottomSearchView != null) {
            searchArrowDown.setImageResource(R.drawable.ic_arrow_down_blue)
            searchArrowDown.isEnabled = false
            searchArrowDown.isFocusable = false
        }
    }

    fun enableSearchArrowUpButton() {
        if (_bottomSearchView != null) {
            searchArrowUp.setImageResource(R.drawable.ic_arrow_up_focusable)
            searchArrowUp.isEnabled = true
            searchArrowUp.isFocusable = true
        }
    }

    fun enableSearchArrowDownButton() {
        if (_bottomSearchView != null) {
            searchArrowDown.setImageResource(R.drawable.ic_arrow_down_focusable)
            searchArrowDown.isEnabled = true
            searchArrowDown.isFocusable = true
        }
    }

    /**
     * This only shows the view if it is hidden, then sets the text. The call does nothing if the
     * search view has not been built.
     */
    fun showSearchResultInfoText(infoText: String) {
        if (_bottomSearchView != null) {
            if (DensityUtils.isHidden(searchResultInfo)) {
                DensityUtils.showView(searchResultInfo)
            }
            searchResultInfo.setText(infoText)
        }
    }

    fun hideSearchResultInfoText() {
        if (_bottomSearchView != null) {
            if (DensityUtils.isVisible(searchResultInfo)) {
                DensityUtils.hideView(searchResultInfo)
            }
            searchResultInfo.text = ""
        }
    }

    /**
     * Creates the search view lazily on first access. Later calls return the same instance.
     */
    fun getBottomSearchView(): RelativeLayout {
        if (_bottomSearchView == null) {
            createBottomSearchView(context!!)
        }
        return _bottomSearchView!!
    }

    companion object {
        private val TAG = ConversationBottomSheet::class.java.canonicalName
    }

    lateinit var fantasticGroup: CustomViewGroup

    private lateinit var searchArrowUp: ImageView

    private lateinit var searchArrowDown: ImageView

    lateinit var searchResultInfo: TextView

    private var sendImageVoice: ImageView? = null

    private var voiceTimeText: TextView? = null

    private var playVoiceFile: ImageView? = null

    private var _editedMessage: ZangiMessage? = null
}

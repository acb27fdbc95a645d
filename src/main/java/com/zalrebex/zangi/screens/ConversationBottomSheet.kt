/*
 * Builds a conversation's bottom input bar entirely in code: a vertical LinearLayout whose
 * generalView row holds the text field, emoji button, menu button and a send/mic slot, with
 * optional rows such as the attachment menu, edit banner and reply preview inserted above it. User
 * actions are not handled here but forwarded to a weakly held BottomSheetDelegate, which also
 * supplies the input height and the GIF panel. Secondary views (record bar, voice-playback
 * visualizer, search bar, attachment menu, clear button) are built lazily on first access and torn
 * down again by clear(). A GifState machine drives the GIF panel, the menu button's rotation and
 * the hint and margins, while typing notices are paced by a NamedTimer and timestamps.
 */
package com.zalrebex.zangi.screens

import android.animation.ObjectAnimator
import android.content.Context
import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.isViewVisible
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.NamedTimer
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import java.lang.ref.WeakReference
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.ViewUtils
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import android.os.Build
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.utils.LinkPreviewManager
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.padding
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import android.os.SystemClock
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.enums.ListSortType
import com.zalrebex.zangi.core.util.AppLogger
import java.util.TimerTask
import com.zalrebex.zangi.applyDensity
import com.zalrebex.zangi.screens.ConversationHolder.ActiveConversation

/**
 * Bottom input bar of a conversation screen. When isRecord is true the init block does nothing, so
 * no layout params, children, margins or timer are set up.
 *
 * Bottom input area of a conversation. It holds an optional reply preview above generalView and
 * forwards menu and reply events to a delegate, which is held weakly. Calls are silently dropped
 * once that delegate is collected.
 */
class ConversationBottomSheet(context: Context?, isLeftHanded: Boolean, isRecord: Boolean) : LinearLayout(context), FileTransferMenu.FileTransferMenuDelegate, ReplyView.ReplyCancelDelegate {

    /**
     * States of the GIF panel. SHOW is set by showGifPannel and HIDE by hideGifPanel. REVERTED is
     * used only briefly by revertGifPanel, which then writes NONE straight into the backing field;
     * while REVERTED is current, changeGifLayoutVisability hides the panel at once.
     */
    enum class GifState {
        NONE,
        SHOW,
        HIDE,
        REVERTED

    }

    /**
     * Kept in emotionsButton.tag. KEYBOARD means the button currently shows the keyboard icon, so
     * the next click opens the soft keypad instead of the emoji panel.
     */
    enum class EmotionsButtonState {
        SMILEY,
        KEYBOARD
    }

    /**
     * Mirrored in openMenuState. CLOSE rotates the menu button by
     * OPEN_MENU_BUTTON_CORRECTION_ANGLE and PLUS rotates it back to 0.
     */
    enum class MenuState {
        PLUS,
        CLOSE
    }

    /**
     * Receiver of every user action in the bar. Which callback a control fires is set in this
     * class and does not follow the callback names: the TAKE_PHOTO menu action calls
     * onMicReleased, the search up arrow calls onLocationClicked and the delete-voice button calls
     * onCameraClicked2. getInputHeight and getGifLayout are reached through non-null assertions,
     * so the delegate must be set and still alive when they are first needed.
     */
    interface BottomSheetDelegate {
        fun onGifPanelShown()
        fun onEmojiPressed()
        fun onAttachmentClicked()
        fun onCameraClicked()
        fun onMicReleased()
        fun onSendClicked()
        fun onEmotionsClicked()
        fun onKeyboardClicked()
        fun onAttachClicked()
        fun onAttachClicked2()
        fun onAttachClick()
        fun onCameraClicked2()
        fun onCameraClicked3()
        fun onLocationClick()
        fun onLocationClicked()
        fun onAudioClicked()
        /**
         * Fired when the user taps the audio wave of a recorded voice message.
         */
        fun onWaveViewUpdated(waveView: AudioWaveView)
        fun setSendEnabled(sendEnabled: Boolean)
        /**
         * Gives the slide distance in pixels for translateLeftAnim and translateRightAnim. It is
         * read only once, when each animation is first used.
         */
        fun getInputHeight(): Int
        /**
         * Queried once by the gifsLinearLayout getter. The result is cached until clear() drops
         * the cache.
         */
        fun getGifLayout(): GifLinearLayout
        /**
         * attachAudioWave is called when the play button is tapped. detachAudioWave is called from
         * the wave's onPlaybackFinished.
         */
        fun attachAudioWave(waveView: AudioWaveView)
        fun detachAudioWave(waveView: AudioWaveView)
    }

    companion object {
        /**
         * Tag for the typing-related log lines.
         */
        private val TAG = ConversationBottomSheet::class.java.canonicalName
        /**
         * Rotation in degrees for the CLOSE state. It turns the plus icon into a cross.
         */
        private val OPEN_MENU_BUTTON_CORRECTION_ANGLE = 45f
    }


    /**
     * Heights in dp. They are turned into pixels through dip() or dpToPx() where they are used as
     * view sizes.
     */
    val GENERAL_LAYOUT_HEIGHT = 52
    val SEND_TEXT_CONTAINER_HEIGHT = 36
    /**
     * Typing timings in milliseconds. Each sendTyping schedules its check 4200 ms later, and 4000
     * ms is the longest pause after which a check or keystroke still renews the typing notice.
     */
    val TYPING_PROGRESS_WAITING = 4200L
    val TYPING_SEND_TIME = 4000L
    /**
     * When false, afterTextChanged skips the send/mic toggle and the typing notice. It still
     * records pastedText, runs the GIF search and detects links, so callers can set text without
     * announcing typing.
     */
    var fireAfterChange = true
    /**
     * A one-shot suppression flag. The unsendedText setter clears it, and the next
     * createTypingChecker call then only sets it back to true and returns. For example,
     * unsendedText = "hi" sends no typing notice for that change.
     */
    private var isSendTyping = true
    /**
     * Held weakly. Most calls use ?.get()? and are silently dropped once the delegate is
     * collected; the two lazy slide animations and gifsLinearLayout assert it instead.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null

    /**
     * A 500 ms fade, built on first access and then reused.
     */
    val alphaAnimShow : Animation by lazy {
        val animShow = AlphaAnimation(0.0f, 1.0f)
        animShow.duration = 500
        return@lazy animShow
    }

    val alphaAnimHide : Animation by lazy {
        val animHide = AlphaAnimation( 1.0f, 0.0f)
        animHide.duration = 500
        return@lazy animHide
    }

    var isOutgoingSMS = false

    /**
     * mReplyView and mReplyMessage are set by initReplyView. The message is handed to
     * ConversationHolder when a menu action is picked, and to ActiveConversation when the GIF
     * panel opens.
     */
    var mReplyView: ReplyView? = null
    var mReplyMessage: ZangiMessage? = null

    /**
     * Set by initReplyView and cleared only by deleteReplyView. deleteReplyView removes the reply
     * view only while this flag is true.
     */
    var isReplyViewShow = false
    /**
     * Built lazily by editMessageContainer. isEditMode() reports whether this banner is visible.
     */
    private var _editMessageContainer: RelativeLayout? = null

    private var _editedMessage: ZangiMessage? = null

    /**
     * Written by setEditMode. The isEditMode() function reads the edit banner's visibility instead
     * of this flag.
     */
    private var isEditMode = false

    var centerContainerLayout: LinearLayout? = null

    /**
     * Assigned only in createBottomSearchView. Every search helper checks _bottomSearchView first,
     * so none of them touches these before they exist; outside code reading searchResultInfo must
     * call getBottomSearchView first.
     */
    private lateinit var searchArrowUp: ImageView
    private lateinit var searchArrowDown: ImageView
    lateinit var searchResultInfo: TextView

    /**
     * Lazily created views. clear() nulls the record and visualizer ones so they are rebuilt on
     * next use.
     */
    private var _bottomSearchView: RelativeLayout? = null
    private var _bottomRecordLayout: LinearLayout? = null
    private var _recordBottomView: RelativeLayout? = null
    private var audioWaveView: AudioWaveView? = null

    private var recordCancelText: TextView? = null
    private var recordTimerText: TextView? = null
    var recordCancel: RelativeLayout? = null

    var centralContainer: RelativeLayout? = null
    private var generalView: RelativeLayout? = null

    var sendTextContainer: RelativeLayout? = null
    var messageInput: PasteEditText? = null
    var emotionsButton: ImageView? = null
    var sendButton: ImageView? = null

    private var _menuBtnContainer: FileTransferMenu? = null
    var openMenuContainerBtn: ImageView? = null
    var openMenuContainerBtnBackground: ImageView? = null
    var galleryBtn: ImageView? = null
    var takePhotoBtn: ImageView? = null
    var locationBtn: ImageView? = null
    var transferFunctional: ImageView? = null
    var contactButton: ImageView? = null
    private var _clearGifButton: ImageView? = null

    private var pastedText: String? = null

    private var deletedEmojiCount: Int = 0


    var touchHandler: View? = null

    /**
     * Real-time stamp in milliseconds of the last sendTyping, moved forward by keystrokes that
     * come within 2 s of it.
     */
    var lastTyping: Long = 0


    /**
     * Non-null only while a typing check is pending. invalidateTypingChecker cancels it and sets
     * it back to null.
     */
    var typingChecker: NamedTimer? = null



    /**
     * A 36 dp slot that stacks sendVoiceLayout and sendImageVoice and receives the record bar
     * through setCancelLayout. It is assigned during init only when isRecord is false; otherwise
     * any access throws.
     */
    lateinit var fantasticGroup: CustomViewGroup

    /**
     * Length of the whole input after the last change. clear() resets it to 0.
     */
    private var mSmileLength: Int = 0

    /**
     * Created asynchronously by createTimer, so it can still be null just after init;
     * afterTextChanged null-checks it.
     */
    private var mTimer: CountDownTimer? = null

    var sendVoiceLayout: RelativeLayout? = null
    var sendImageVoice: ImageView? = null
    var micBackground: ImageView? = null
    var deleteVoice: ImageView? = null
    private var playVoiceFile: ImageView? = null
    private var recordMicIcon: ImageView? = null
    private var voiceTimeText: TextView? = null
    /**
     * The one running scale animation of the send/mic swap. It is cancelled before a new one
     * starts, so quick toggles never overlap.
     */
    private var scaleAnimation: ObjectAnimator? = null
    var _voiceRecordVisualizerContainer: LinearLayout? = null

    /**
     * Slides a view left by the delegate's input height over 400 ms. The distance is fixed at
     * first access, and the delegate must be alive then or the assertion throws.
     */
    val translateLeftAnim: Animation by lazy {
        TranslateAnimation(0f, -delegate!!.get()!!.getInputHeight().toFloat(), 0f, 0f).apply {
            duration = 400
        }
    }

    /**
     * The reverse slide. When it ends, it re-enables the menu button and reports
     * onKeyboardClicked.
     */
    val translateRightAnim: Animation by lazy {
        TranslateAnimation(-delegate!!.get()!!.getInputHeight().toFloat(), 0f, 0f, 0f).apply {
            duration = 400
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    openMenuContainerBtn!!.isEnabled = true
                    delegate?.get()?.onKeyboardClicked()
                }
            })
        }
    }

    private var _keyboardIsOpen = false

    /**
     * The setter acts only on a real change, and only while GIF mode is on. Tag 1 on the panel
     * shows it again whatever the keyboard does; any other tag asks to hide it, and only when the
     * keyboard closes, which still passes through the changeGifLayoutVisability gate.
     */
    var keyboardIsOpen: Boolean
        get() = _keyboardIsOpen
        set(value) {
            if (_keyboardIsOpen != value) {
                _keyboardIsOpen = value
                if (gifState != GifState.NONE) {
                    // The panel's tag serves as a marker: it is set to 0 when the state returns to
                    // NONE or is reverted, and to 1 when the HIDE transition forces the panel
                    // visible.
                    when (gifsLinearLayout.tag) {
                        1 -> changeGifLayoutVisability(View.VISIBLE)
                        else -> if (!_keyboardIsOpen) {
                            changeGifLayoutVisability(View.GONE)
                        }
                    }
                }
            } else return
        }

    var isLeftHanded = false
    private var isRtl = false

    /**
     * Cache for the delegate's GIF layout. clear() resets it to null.
     */
    private var _gifsLinearLayout: GifLinearLayout? = null
    /**
     * Fetches the panel from the delegate on first use. Until a delegate is set and alive, any
     * read throws.
     */
    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                _gifsLinearLayout = delegate!!.get()!!.getGifLayout()
            }
            return _gifsLinearLayout!!
        }

    /**
     * Backing field. clear() and revertGifPanel write it directly, which skips the setter's
     * callback, rotation and focus handling.
     */
    private var _gifState = GifState.NONE
    /**
     * On a change, the setter remembers the previous state, reports onAttachClicked2, then syncs
     * the menu button without animation. Non-HIDE states follow the panel tag (1 gives CLOSE,
     * anything else PLUS), while HIDE forces the panel open and shows CLOSE. Example: NONE to SHOW
     * with tag 0 gives PLUS and drops input focus.
     */
    var gifState: GifState
        get() {
            return _gifState
        }
        set(value) {
            if (_gifState != value) {
                gifLastState = _gifState
                _gifState = value
                delegate?.get()?.onAttachClicked2()
                if (_gifState != GifState.HIDE) {
                    if (_gifsLinearLayout?.tag == 0) {
                        rotateOpenMenuContainerBtn(MenuState.PLUS, false)
                    } else if (_gifsLinearLayout?.tag == 1) {
                        rotateOpenMenuContainerBtn(MenuState.CLOSE, false)
                    } else {
                        rotateOpenMenuContainerBtn(MenuState.PLUS, false)
                    }
                } else {
                    // HIDE with tag 0 marks the panel as opened, refreshes it and asks for
                    // VISIBLE, which always passes the changeGifLayoutVisability gate.
                    if (gifsLinearLayout.tag == 0) {
                        gifsLinearLayout.tag = 1
                        gifsLinearLayout.update()
                        changeGifLayoutVisability(View.VISIBLE)
                    }
                    rotateOpenMenuContainerBtn(MenuState.CLOSE, false)
                }
                // Going back to NONE resets the marker. This reads the getter, so the panel is
                // fetched from the delegate if it is not cached.
                if (gifState == GifState.NONE) {
                    gifsLinearLayout.tag = 0
                }
                // Only the first step out of NONE drops focus from the text field; moves between
                // non-NONE states keep it.
                if (gifLastState == GifState.NONE && _gifState != GifState.NONE) {
                    messageInput?.clearFocus()
                }
            } else return
        }


    /**
     * The state that was current before the last setter change.
     */
    var gifLastState: GifState = GifState.NONE

    /**
     * Arms canHideGifPannel, so the next request to hide the panel takes effect immediately.
     */
    fun revertToHideState() {
        canHideGifPannel = true
    }

    /**
     * The latest input text while GIF mode is on. The debounce timer reads it when it finishes.
     */
    private var messageInputTextForGifs = ""
    /**
     * Shadow of the button's rotation state. It lets rotateOpenMenuContainerBtn skip calls that
     * change nothing.
     */
    private var openMenuState: MenuState = MenuState.PLUS
    /**
     * Gate for hiding the GIF panel. In this class it is only ever set to true.
     */
    private var canHideGifPannel = false
    /**
     * Read from dimensions in init. topMarginWithReplyView adds the reply view height to
     * topBottomMargin.
     */
    var topBottomMargin = 0
    var topMarginWithReplyView = 0
        private set
    private var rightMargin = 0

    /**
     * isLeftHanded and isRtl are assigned before createBottomSheet, because every view builder
     * reads them for placement. The margin values are read after the views are built.
     */
    init {
        if (isRecord == false) {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            minimumHeight = this.context.dip(GENERAL_LAYOUT_HEIGHT)
            backgroundColor = ContextCompat.getColor(this.context, R.color.color_white)
            clipChildren = false

            orientation = LinearLayout.VERTICAL
            this.isLeftHanded = isLeftHanded
            // Falls back to false when there is no context.
            isRtl = context?.resources?.getBoolean(R.bool.is_rtl) ?: false
            createBottomSheet()
            topBottomMargin = context!!.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_top_bottom_margin)
            topMarginWithReplyView = context.resources.getDimensionPixelOffset(R.dimen.reply_view_height) + topBottomMargin
            rightMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
            createTimer()
        }
    }

    /**
     * Builds the attachment menu on first call. createMenuBtnContainer inserts it at index 0,
     * above the rows already present.
     */
    fun getMenuBtnContainer(): FileTransferMenu {
        if (_menuBtnContainer == null) {
            createMenuBtnContainer(context!!)
        }
        return _menuBtnContainer!!
    }

    fun setEditMode(isEdit: Boolean) {
        isEditMode = isEdit
    }

    /**
     * True only once the edit banner exists and is visible. Before editMessageContainer is first
     * read, this is always false.
     */
    fun isEditMode(): Boolean {
        return _editMessageContainer != null && _editMessageContainer!!.isViewVisible
    }

    /**
     * Builds the playback row on demand. The builder adds it to sendTextContainer, so it relies on
     * createSendTextContainer having run.
     */
    fun getVoiceRecordVisualizerContainer(): LinearLayout {
        if (_voiceRecordVisualizerContainer == null) {
            createVoiceRecordVisualizerContainer(context!!)
        }
        return _voiceRecordVisualizerContainer!!
    }

    /**
     * Children are added left to right as play button, wave and time, with weights 1 and 5 sharing
     * the space. The row starts GONE and covers the text field's container when shown.
     */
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
        createPlayVoiceView(context)
        createAudioWaveView(context)
        createVoiceTimeView(context)
        sendTextContainer!!.addView(_voiceRecordVisualizerContainer)
    }


    /**
     * Width left for the wave: the container width minus the play button width minus 100 dp. With
     * a 600 px container, a 60 px button and 100 dp equal to 300 px, that is 240 px. It uses the
     * measured sizes at the moment createAudioWaveView calls it.
     */
    fun getAudioWaveViewWidth(): Int {
        return sendTextContainer!!.width - playVoiceFile!!.width - MediaUtils.dpToPx(100)
    }

    // Half-second timer that refreshes the GIF search with the current input text.
    fun createTimer() {
        // Construction is posted to the main looper, so the timer's callbacks run on the UI thread
        // where the GIF panel can be updated.
        Handler(Looper.getMainLooper()).post {
            // A single 500 ms countdown. Because every text change cancels and restarts it, the
            // search runs only after half a second without input. Typing "cat" at 100 ms intervals
            // gives one search for "cat", 500 ms after the last letter.
            mTimer = object : CountDownTimer(500, 500) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    // Searches only when the panel has already been fetched, so the timer never
                    // pulls it from the delegate.
                    if (_gifsLinearLayout != null) {
                        gifsLinearLayout.setSearchedText(messageInputTextForGifs)
                        gifsLinearLayout.update()
                    }
                }
            }
        }
    }


    /**
     * Padding mirrors for RTL. A tap switches to the pause icon and asks the delegate to attach
     * the wave. The play icon comes back through onPlayFromProgress or hideVoicePlayView.
     */
    fun createPlayVoiceView(context: Context) {
        playVoiceFile = ImageView(context).apply {
            id = R.id.play_voice_view
            setImageResource(R.drawable.play_voice)
            if (isRtl) {
                setPadding(MediaUtils.dpToPx(10), MediaUtils.dpToPx(8), 0, MediaUtils.dpToPx(8))
            } else {
                setPadding(MediaUtils.dpToPx(0), MediaUtils.dpToPx(8), MediaUtils.dpToPx(10), MediaUtils.dpToPx(8))
            }
            setOnClickListener {
                playVoiceFile!!.setImageResource(R.drawable.pause_voice)
                delegate?.get()?.apply {
                    attachAudioWave(audioWaveView!!)
                }
            }
            layoutParams = LinearLayout.LayoutParams(MediaUtils.dpToPx(30), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                weight = 1f
            }
        }
        _voiceRecordVisualizerContainer!!.addView(playVoiceFile)
    }

    /**
     * Configures the chunk sizes of the bars and bridges taps, playback end and progress restarts
     * to the delegate and the play icon. The width comes from getAudioWaveViewWidth, with weight 5
     * against the play button's 1.
     */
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

                override fun onPlaybackFinished(percent: Float) {
                    delegate?.get()?.detachAudioWave(audioWaveView!!)
                }

                // Restores the play icon when playback restarts from a progress position.
                override fun onPlayFromProgress(percent: Float) {
                    playVoiceFile!!.setImageResource(R.drawable.play_voice)
                }
            })
            layoutParams = LinearLayout.LayoutParams(getAudioWaveViewWidth(), context.dip(30)).apply {
                gravity = Gravity.CENTER_VERTICAL
                weight = 5f
            }
        }
        _voiceRecordVisualizerContainer!!.addView(audioWaveView)
    }

    /**
     * The "00:00" text is a placeholder; showVisualizerBottomView replaces it with the recording's
     * total time. Padding is mirrored for RTL.
     */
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

    /**
     * Fades over 200 ms from the current alpha, so an interrupted fade continues without a jump. A
     * null view does nothing.
     */
    fun fadeInView(view: View?) {
        if (view == null) return
        ViewUtils.alphaAnimator(view, view.alpha, 1.0f, 200).start()
    }

    private fun fadeOutView(view: View?) {
        if (view == null) return
        ViewUtils.alphaAnimator(view, view.alpha, 0.0f, 200).start()
    }

    /**
     * Switches the row to recording mode. Reading recordBottomView builds the bar on first use.
     * The slide-in is posted so recordCancelText has a measured width: left-handed it starts 500
     * px to the left, otherwise at its own width to the right. The menu, menu button and input
     * then fade out; getMenuBtnContainer creates the menu if it is missing.
     */
    fun showRecordBottomView() {
        recordBottomView.alpha = 1f
        recordBottomView.visibility = View.VISIBLE
        recordCancelText!!.post {
            if (isLeftHanded) {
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
        fadeOutView(getMenuBtnContainer())
        fadeOutView(openMenuContainerBtn)
        fadeOutView(centralContainer)
    }

    /**
     * The reverse of showRecordBottomView. The record bar and the visualizer vanish at once, while
     * the menu, menu button and input fade back in.
     */
    fun showMenuBottomView() {
        recordBottomView.visibility = View.GONE
        getVoiceRecordVisualizerContainer().visibility = View.GONE
        fadeInView(getMenuBtnContainer())
        fadeInView(openMenuContainerBtn)
        fadeInView(centralContainer)
    }

    /** The plus turns while its menu is open. */
    fun showMenuBtnContainer() {
        getMenuBtnContainer().visibility = View.VISIBLE
        rotateOpenMenuContainerBtn(MenuState.CLOSE, true)
    }

    /**
     * Hides the menu and rotates the button back to the plus with animation.
     */
    fun hideMenuBtnContainer() {
        getMenuBtnContainer().visibility = View.GONE
        rotateOpenMenuContainerBtn(MenuState.PLUS, true)
    }

    /**
     * Replaces the text field with the playback row for a finished recording. The raw amplitude
     * bytes feed the wave, and the input, emoji and menu buttons are hidden while the delete
     * button shows. hideVoicePlayView undoes this.
     */
    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        recordBottomView.visibility = View.GONE
        getVoiceRecordVisualizerContainer().visibility = View.VISIBLE
        audioWaveView!!.setRawData(amplitudes)
        audioWaveView!!.waveFisrtColor = resources.getColor(R.color.amplitude_dark_blue_color)
        messageInput!!.visibility = View.GONE
        emotionsButton!!.visibility = View.GONE
        openMenuContainerBtn!!.visibility = View.GONE
        deleteVoice!!.visibility = View.VISIBLE
        voiceTimeText!!.text = totalTime
    }

    /**
     * Restores the text-input controls. It also resets the play icon, in case playback was still
     * running.
     */
    fun hideVoicePlayView() {
        getVoiceRecordVisualizerContainer().visibility = View.GONE
        openMenuContainerBtn!!.visibility = View.VISIBLE
        messageInput!!.visibility = View.VISIBLE
        emotionsButton!!.visibility = View.VISIBLE
        deleteVoice!!.visibility = View.GONE
        playVoiceFile!!.setImageResource(R.drawable.play_voice)
    }

    /**
     * The build order sets the drawing order inside the RelativeLayout, where later children draw
     * over earlier ones. The centre input comes first, the mic background and menu button follow,
     * and the send button is added last, so it sits on top of the mic slot.
     */
    fun createBottomSheet() {
        generalView = RelativeLayout(context).apply {
            clipChildren = false
            minimumHeight = context.dip(GENERAL_LAYOUT_HEIGHT)
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        }

        createCenterContainer()
        createMicBackground()
        // Only the left-handed layout gets a background view behind the menu button.
        if (isLeftHanded) {
            createOpenMenuContainerBtnBackground()
        }
        createOpenMenuContainerBtn()
        createDeleteVoice()
        createFantasticGroup()
        createSendButton()

        generalView!!.apply {
            // A ButtonLayoutListener is attached to generalView's global layout events.
            viewTreeObserver.addOnGlobalLayoutListener(ButtonLayoutListener(this, this@ConversationBottomSheet))
        }

        addView(generalView)

    }

    /**
     * The start and end margins swap for left-handed users. refreshGeneralView reapplies the same
     * dimensions, and GIF mode replaces the end-side margin.
     */
    fun createCenterContainer() {
        centralContainer = RelativeLayout(context).apply {
            id = R.id.central_container
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                val leftMargin = resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
                val rightMargin = resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
                if (isLeftHanded) {
                    marginStart = rightMargin
                    marginEnd = leftMargin
                } else {
                    marginStart = leftMargin
                    marginEnd = rightMargin
                }
            }
        }
        createCenterContainerLayout()

        generalView!!.addView(centralContainer)

    }

    /**
     * A vertical column that currently holds only sendTextContainer.
     */
    fun createCenterContainerLayout() {
        centerContainerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        }
        createSendTextContainer()

        centralContainer!!.addView(centerContainerLayout)

    }

    /**
     * The rounded input box, at least 36 dp tall with 8 dp above and below. The emoji button is
     * added after the text field, so it draws over the field's 35 dp end margin.
     */
    fun createSendTextContainer() {
        sendTextContainer = RelativeLayout(context).apply {
            backgroundResource = R.drawable.conversation_edit_text_input_background
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = context.dip(SEND_TEXT_CONTAINER_HEIGHT)
            setPadding(1, 1, 1, 1)
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                topMargin = context.dip(8)
                bottomMargin = context.dip(8)
            }
        }

        createMessageInput()
        createEmotionsButton()

        centerContainerLayout!!.addView(sendTextContainer)

    }

    /**
     * A white 44 dp square at the start edge (the end edge when left-handed). The -2 dp margin
     * pulls it 2 dp past the parent edge. sendAndVoiceButtonsVisibility reads its visibility to
     * detect GIF mode.
     */
    fun createMicBackground() {
        micBackground = ImageView(context).apply {
            backgroundColor = resources.getColor(R.color.color_white)
            id = R.id.mic_background
            minimumHeight = context.dip(44)
            minimumWidth = context.dip(44)
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                if (isLeftHanded) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    marginEnd = context.dip(-2)
                    marginStart = context.dip(1)
                } else {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                    marginEnd = context.dip(1)
                    marginStart = context.dip(-2)
                }
            }
        }
        generalView!!.addView(micBackground)
    }

    fun createOpenMenuContainerBtnBackground() {
        openMenuContainerBtnBackground = ImageView(context).apply {
            id = R.id.open_menu_container_background
            minimumWidth = context.dip(40)
            minimumHeight = context.dip(40)
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                if (Build.VERSION.SDK_INT >= 17) {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }
        }

        generalView!!.addView(openMenuContainerBtnBackground)

    }

    /**
     * The plus button sits 3 dp from the start edge, or from the end edge when left-handed. Its
     * click only restores the centre margins when a reply view exists, then reports
     * onKeyboardClicked; it does not open the menu itself.
     */
    private fun createOpenMenuContainerBtn() {
        openMenuContainerBtn = ImageView(context).apply {
            id = R.id.open_menu_container_btn
            scaleType = ImageView.ScaleType.CENTER
            imageResource = R.drawable.ic_plus_action
            layoutParams = RelativeLayout.LayoutParams(context.dip(44), context.dip(44)).apply {
                if (!isLeftHanded) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                    marginStart = context.dip(3)
                } else {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    marginEnd = context.dip(3)
                }
            }

            setOnClickListener {
                if (mReplyView != null) {
                    refreshGeneralView()
                }
                delegate?.get()?.onKeyboardClicked()
            }

        }

        generalView!!.addView(openMenuContainerBtn)

    }

    /**
     * Starts hidden and appears only in showVisualizerBottomView. It is a 24 by 44 dp button inset
     * 14 dp, and a tap reports onCameraClicked2.
     */
    fun createDeleteVoice() {
        deleteVoice = ImageView(context).apply {
            id = R.id.open_menu_container_btn
            backgroundColor = resources.getColor(R.color.color_white)
            scaleType = ImageView.ScaleType.CENTER
            minimumHeight = context.dip(44)
            minimumWidth = context.dip(24)
            imageResource = R.drawable.delete_voice
            visibility = GONE
            isClickable = true
            isEnabled = true
            layoutParams = RelativeLayout.LayoutParams(context.dip(24), context.dip(44)).apply {

                if (!isLeftHanded) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                    marginStart = context.dip(14)
                } else {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    marginEnd = context.dip(14)
                }

            }
            setOnClickListener { delegate?.get()?.onCameraClicked2() }
        }.apply {
            (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_VERTICAL)
        }

        generalView!!.addView(deleteVoice)

    }

    /**
     * A 36 dp slot at the end edge (the start edge when left-handed) with an 11 dp margin. Its mic
     * children are added before the group is attached to generalView.
     */
    fun createFantasticGroup() {
        fantasticGroup = CustomViewGroup(context).apply {
            clipChildren = false
            layoutParams = RelativeLayout.LayoutParams(context.dip(36), context.dip(36)).apply {
                if (isLeftHanded) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                    marginStart = context.dip(11)
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.START_OF, R.id.center_container)
                    } else {
                        addRule(RelativeLayout.LEFT_OF, R.id.center_container)
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    marginEnd = context.dip(11)
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.END_OF, R.id.center_container)
                    } else {
                        addRule(RelativeLayout.RIGHT_OF, R.id.center_container)
                    }
                }
            }
        }
        createSendVoiceLayout()
        createSendImageVoice()

        generalView!!.addView(fantasticGroup)

    }

    /**
     * The background layer of the mic slot. Tapping it reports onAttachClick, and
     * onVisibilityChange swaps it with sendButton.
     */
    fun createSendVoiceLayout() {
        sendVoiceLayout = RelativeLayout(context)
        sendVoiceLayout!!.id = R.id.send_voice
        sendVoiceLayout!!.backgroundResource = R.drawable.send_and_mic_icon_background
        sendVoiceLayout!!.setOnClickListener {
            delegate?.get()?.onAttachClick()
        }
        fantasticGroup.addView(sendVoiceLayout)
    }


    fun createSendImageVoice() {

        sendImageVoice = ImageView(context)
        sendImageVoice!!.id = R.id.send_voice
        sendImageVoice!!.background = ContextCompat.getDrawable(context, R.drawable.send_and_mic_icon_background)
        sendImageVoice!!.imageResource = R.drawable.ic_mic_icon
        fantasticGroup.addView(sendImageVoice)

    }


    /**
     * Occupies the same 36 dp spot as fantasticGroup and starts GONE. The icon is mirrored for
     * RTL. A click reports onSendClicked, then cancels the pending typing check on the app
     * executor.
     */
    fun createSendButton() {
        sendButton = ImageView(context)
        sendButton!!.id = R.id.send_button
        sendButton!!.background = ContextCompat.getDrawable(context, R.drawable.send_and_mic_icon_background)
        if (isRtl)
            sendButton!!.imageResource = R.drawable.ic_send_left
        else sendButton!!.imageResource = R.drawable.ic_send
        sendButton!!.visibility = View.GONE
        val sendButtonParams = RelativeLayout.LayoutParams(context.dip(36), context.dip(36))


        if (isLeftHanded) {
            // Below API 17, left and right rules and margins stand in for start and end.
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.addRule(RelativeLayout.ALIGN_PARENT_START) else sendButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.marginStart = context.dip(11) else sendButtonParams.leftMargin = context.dip(11)
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.addRule(RelativeLayout.START_OF, R.id.center_container) else sendButtonParams.addRule(RelativeLayout.LEFT_OF, R.id.center_container)

        } else {
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END) else sendButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            sendButtonParams.setMarginEndCompat(context.dip(11))
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.addRule(RelativeLayout.END_OF, R.id.center_container) else sendButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.center_container)

        }
        sendButton!!.layoutParams = sendButtonParams
        sendButton!!.setOnClickListener {
            delegate?.get()?.onSendClicked()
            MainApplication.getExecutor().execute(
                    object : Runnable {
                        override fun run() {
                            invalidateTypingChecker()
                        }
                    }
            )

        }
        generalView!!.addView(sendButton)
    }


    /**
     * Removes the reply view only while isReplyViewShow is true, but always resets the centre
     * margins.
     */
    fun deleteReplyView() {
        if (isReplyViewShow) {
            if (mReplyMessage != null) {
                mReplyMessage = null
            }
            removeView(mReplyView)
            isReplyViewShow = false
        }
        refreshGeneralView()
    }

    /**
     * Replaces any earlier field so it is never added twice. The IME flags show a Send action,
     * skip the fullscreen extract UI and keep Enter from firing the action. The field grows up to
     * 5 lines with sentence capitalisation.
     */
    private fun createMessageInput() {
        if (messageInput != null) {
            sendTextContainer?.removeView(messageInput)
        }
        messageInput = PasteEditText(this.context)
        messageInput!!.padding = MediaUtils.dpToPx(1)
        messageInput!!.id = R.id.message_input
        messageInput!!.gravity = Gravity.CENTER_VERTICAL
        messageInput!!.backgroundColor = 0
        messageInput!!.minHeight = MediaUtils.dpToPx(SEND_TEXT_CONTAINER_HEIGHT)
        messageInput!!.isCursorVisible = true
        messageInput!!.hint = context!!.resources.getString(R.string.conversation_hint_text)

        messageInput!!.imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_ENTER_ACTION
        messageInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        messageInput!!.setMaxLines(5)
        messageInput!!.ellipsize = TextUtils.TruncateAt.END
        messageInput!!.textColor = context!!.resources.getColor(R.color.app_gray_1)
        messageInput!!.hintTextColor =
                context!!.resources.getColor(R.color.conversation_messages_incoming_date_color)
        messageInput!!.textSize = 15f


        val messageInputParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        if (Build.VERSION.SDK_INT >= 17) messageInputParams.marginStart = context!!.resources.getDimension(R.dimen.padding).toInt() else messageInputParams.leftMargin = context!!.resources.getDimension(R.dimen.padding).toInt()

        // The 35 dp end margin leaves room for the 36 dp emoji button aligned to the container's
        // end.
        messageInputParams.setMarginEndCompat(MediaUtils.dpToPx(35))
        messageInputParams.addRule(RelativeLayout.CENTER_VERTICAL)
        messageInput!!.layoutParams = messageInputParams

        // On paste, the field is reset to pastedText, which is the full text afterTextChanged last
        // saw. It gets emoji spans when parseEmojisResult succeeds, and the cursor is moved to the
        // end; a failure there is only printed.
        messageInput!!.EditTextPasteListenerHelper(object : PasteEditText.PasteListener {

            override fun onPasteRequested() {
                val spannable = SpannableStringBuilder()
                if (SmileGetterItem.parseEmojisResult(pastedText, spannable, resources)) {
                    messageInput!!.setText(spannable, TextView.BufferType.SPANNABLE)
                } else {
                    messageInput!!.setText(pastedText)
                }

                try {
                    messageInput!!.setSelection(messageInput!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        })


        // Every change stores the text for paste handling, then optionally toggles send/mic and
        // typing, then handles GIF search, and finally runs link detection.
        messageInput!!.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable?) {
                pastedText = editable.toString()
                if (fireAfterChange) {
                    messageInputAfterTextChanged(editable)
                }
                if (gifState !== GifState.NONE) {
                    messageInputTextForGifs = editable.toString()
                    // Cancelling and then starting again restarts the 500 ms debounce from zero.
                    if (mTimer != null) mTimer!!.cancel()
                    if (mTimer != null) mTimer!!.start()

                    // In GIF mode a non-empty query swaps the emoji button for the clear button,
                    // which is created here on first need. An empty query swaps them back.
                    if (editable != null && editable.length > 0) {
                        emotionsButton?.visibility = View.GONE
                        clearGifButton.visibility = View.VISIBLE
                    } else {
                        emotionsButton?.visibility = View.VISIBLE
                        if (_clearGifButton != null) _clearGifButton!!.visibility = View.GONE
                    }


                } else {
                    if (_clearGifButton != null) _clearGifButton!!.visibility = View.GONE
                }


                if (editable != null) {
                    // Link detection runs on every change, whatever the GIF or typing state.
                    LinkPreviewManager.detectLinks(context, editable.toString(), null, true)
                }
            }

            // Passes the counts on to record how many characters a deletion removes.
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
                messageInputBeforeTextChanged(sequence, count, after)
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                messageInputOnTextChanged(sequence, start, before, count)
            }
        })

        sendTextContainer!!.addView(messageInput!!)
    }


    /**
     * Applies a visibility to the GIF panel. Showing is always allowed. Hiding is allowed only
     * after canHideGifPannel is armed or while the state is REVERTED. For example, with the flag
     * unarmed, the first GONE request leaves the panel visible and the second hides it.
     */
    fun changeGifLayoutVisability(visibility: Int) {

        // The first request to hide the panel is only remembered, unless the GIF state was reverted.
        if (canHideGifPannel || visibility != View.GONE || gifState === GifState.REVERTED) {
            // A panel with no parent is not in the hierarchy yet, so the delegate is told before
            // the panel is refreshed and shown.
            if (gifsLinearLayout.parent == null && visibility == View.VISIBLE) {
                delegate?.get()?.onGifPanelShown()
                gifsLinearLayout.update()
            }
            gifsLinearLayout.visibility = visibility

        } else {
            canHideGifPannel = true
        }
    }

    /**
     * Built on first access as a 36 dp button at the container's end, aligned with the bottom of
     * the text field. A tap empties the field through unsendedText, so the clearing sends no
     * typing notice.
     */
    val clearGifButton: ImageView
        get() {
            if (_clearGifButton == null) {
                _clearGifButton = ImageView(context)
                _clearGifButton!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
                _clearGifButton!!.imageResource = R.drawable.ic_clear_search
                _clearGifButton!!.padding = MediaUtils.dpToPx(6)
                _clearGifButton!!.setOnClickListener { unsendedText = "" }


                val params = RelativeLayout.LayoutParams(
                        MediaUtils.dpToPx(36),
                        MediaUtils.dpToPx(36))
                if (Build.VERSION.SDK_INT >= 17) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message_input)
                _clearGifButton!!.layoutParams = params
                sendTextContainer!!.addView(_clearGifButton)
            }
            return _clearGifButton!!
        }

    // Created on first access, laid out for the configured hand.
    val recordBottomView: RelativeLayout
        get() {
            // Built on first access in the layout for the configured hand, then handed to
            // fantasticGroup once. clear() removes it so it can be rebuilt.
            if (_recordBottomView == null) {
                if (!isLeftHanded)
                    createBottomRecordView(context!!)
                else
                    createBottomRecordViewLeft(context!!)
                fantasticGroup.setCancelLayout(_recordBottomView)
            }
            return _recordBottomView!!
        }

    /**
     * Right-handed record bar: the mic icon at the start, a 100-wide timer after it, and the
     * "slide to cancel" hint centred across the full width. The arrow drawable changes side for
     * RTL. The bar is added to generalView and hidden right away.
     */
    private fun createBottomRecordView(context: Context) {
        context.relativeLayout {
            id = R.id.bottom_record_layout
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            minimumHeight = dip(40)
            setBackgroundColor(0x0)
            isClickable = true
            imageView {
                id = R.id.record_mic_icon
                minimumWidth = dip(44)
                imageResource = R.drawable.mic_icon_active
                isClickable = true
                isEnabled = true
            }.lparams(width = dip(44), height = RelativeLayout.LayoutParams.WRAP_CONTENT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(RelativeLayout.ALIGN_PARENT_START)
                } else {
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                addRule(RelativeLayout.CENTER_VERTICAL)
            }.run {
                recordMicIcon = this
            }
            textView {
                id = R.id.record_timer_text
                textSize = 15f
                text = "00:00"
                textColor = this.resources.getColor(R.color.color_black)
                isClickable = true
                isEnabled = true
            }.lparams(width = dpToPx(100), height = wrapContent) {
                addRule(RelativeLayout.CENTER_VERTICAL)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(RelativeLayout.END_OF, R.id.record_mic_icon)
                } else {
                    addRule(RelativeLayout.RIGHT_OF, R.id.record_mic_icon)
                }

            }.run {
                recordTimerText = this
            }
            relativeLayout {
                gravity = Gravity.CENTER
                textView {
                    id = R.id.cancel_recording_tv
                    text = this.resources.getString(R.string.cancel_recording_text)
                    textSize = 15f
                    gravity = Gravity.CENTER
                    if (isRtl) {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                    }
                    compoundDrawablePadding = dip(8)
                    this.setTextColor(this.resources.getColor(R.color.slide_to_cancel_color))
                }.lparams(width = wrapContent, height = wrapContent) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }.run {
                    recordCancelText = this
                }
            }.lparams(width = matchParent, height = wrapContent) {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }.run {
                recordCancel = this
            }
        }.apply {
            _recordBottomView = this
            generalView!!.addView(_recordBottomView)
            _recordBottomView!!.hide()
        }
    }

    /**
     * Mirrored record bar: the cancel hint is centred, the timer sits before the mic icon, and the
     * mic icon is at the end. The arrow drawable sides are the reverse of the right-handed bar for
     * both RTL and LTR.
     */
    private fun createBottomRecordViewLeft(context: Context) {
        context.relativeLayout {
            id = R.id.bottom_record_layout
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            minimumHeight = dip(40)
            setBackgroundColor(0x0)
            isClickable = true
            relativeLayout {
                gravity = Gravity.CENTER
                textView {
                    id = R.id.cancel_recording_tv
                    text = this.resources.getString(R.string.cancel_recording_text)
                    textSize = 15f
                    gravity = Gravity.CENTER
                    if (isRtl) {
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                    }

                    compoundDrawablePadding = dip(8)
                    this.setTextColor(this.resources.getColor(R.color.slide_to_cancel_color))
                }.lparams(width = wrapContent, height = wrapContent) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }.run {
                    recordCancelText = this
                }
            }.lparams(width = matchParent, height = wrapContent) {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }.run {
                recordCancel = this
            }
            textView {
                id = R.id.record_timer_text
                textSize = 15f
                this.setTextColor(this.resources.getColor(R.color.color_black))
                text = "00:00"
                isClickable = true
                isEnabled = true
                gravity = Gravity.END
            }.lparams(width = dpToPx(100), height = wrapContent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(RelativeLayout.START_OF, R.id.record_mic_icon)
                } else {
                    addRule(RelativeLayout.LEFT_OF, R.id.record_mic_icon)
                }
                addRule(RelativeLayout.LEFT_OF, R.id.record_mic_icon)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }.run {
                recordTimerText = this
            }
            imageView {
                id = R.id.record_mic_icon
                minimumWidth = dip(44)
                imageResource = R.drawable.mic_icon_active
                isClickable = true
                isEnabled = true
            }.lparams(width = dip(44), height = wrapContent) {
                alignParentRight()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                addRule(RelativeLayout.CENTER_VERTICAL)
            }.run {
                recordMicIcon = this
            }
        }.apply {
            _recordBottomView = this
            generalView!!.addView(_recordBottomView)
            _recordBottomView!!.hide()
        }

    }

    /**
     * Replaces any earlier reply preview. Removing and re-adding generalView puts the reply view
     * directly above the input row in this vertical layout. If the attachment menu is open, the
     * delegate is told through onEmojiPressed.
     */
    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        this.mReplyMessage = message
        if (mReplyView != null) removeView(mReplyView)
        mReplyView = ReplyView(context, message.msgTypeOrdinal, message.imageUrl)
        mReplyView!!.setDelegate(this)
        mReplyView!!.configureView(message, _charSequence)
        removeView(generalView)
        addView(mReplyView)
        addView(generalView)
        isReplyViewShow = true
        if (_menuBtnContainer != null && _menuBtnContainer!!.visibility == View.VISIBLE) {
            delegate?.get()?.onEmojiPressed()
        }
    }

    /**
     * Focuses the view and, for a non-empty EditText, moves the cursor to the end of the text.
     */
    internal class FocusInputRunnable(private val view: View?) : Runnable {
        override fun run() {
            if (view != null) {
                view.requestFocus()
                if (view is EditText) {
                    if (!TextUtils.isEmpty(view.text)) {
                        view.setSelection(view.text.length)
                    }
                }
            }
        }
    }

    /**
     * Needs a live activity in ConversationHolder. The keypad is requested at once, while focus
     * and cursor placement follow 200 ms later.
     */
    protected fun showKeyPad(view: View?) {
        if (ConversationHolder.activityRef == null || ConversationHolder.activityRef?.get() == null || view == null) {
            return
        }
        val activity = ConversationHolder.activityRef!!.get()
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.postDelayed(FocusInputRunnable(view), 200)
        imm.showSoftInput(view, 0)

    }

    /**
     * Hides the keypad using the view's window token. It returns early only when the activity
     * reference itself is null.
     */
    protected fun hideKeyPad(view: View?) {
        if (ConversationHolder.activityRef == null || view == null) {
            return
        }

        val activity = ConversationHolder.activityRef!!.get()
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Restores the centre margins, drops the reply message both here and in ConversationHolder,
     * and removes the preview view.
     */
    override fun replyCancelButtonClick() {
        refreshGeneralView()
        if (mReplyMessage != null) mReplyMessage = null
        if (ConversationHolder.getReplyMessage() != null) {
            ConversationHolder.setReplyMessage(null)
        }
        if (mReplyView != null) {
            removeView(mReplyView)
        }
    }

    /**
     * Resets the centre container to the default horizontal dimensions, swapped for left-handed
     * users. The top and bottom margins are set to 0.
     */
    private fun refreshGeneralView() {
        val params = centralContainer!!.layoutParams as RelativeLayout.LayoutParams
        val leftMargin = context!!.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
        val rightMargin = context!!.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
        if (isLeftHanded) {
            params.setMargins(rightMargin, 0, leftMargin, 0)
        } else {
            params.setMargins(leftMargin, 0, rightMargin, 0)
        }
        centralContainer!!.layoutParams = params
    }

    /**
     * The reply message is stored in ConversationHolder before dispatch, so whichever flow the
     * delegate starts can read it. Actions without a mapping do nothing.
     */
    override fun onFileTransferMenuButtonClick(tag: FileTransferMenu.FileTransferMenuAction) {
        ConversationHolder.setReplyMessage(mReplyMessage)
        when (tag) {
            FileTransferMenu.FileTransferMenuAction.TAKE_PHOTO -> {
                delegate?.get()?.onMicReleased()
            }
            FileTransferMenu.FileTransferMenuAction.LOCATION -> {
                delegate?.get()?.onLocationClick()
            }
            FileTransferMenu.FileTransferMenuAction.FILES -> {
                delegate?.get()?.onAttachClicked()
            }
            FileTransferMenu.FileTransferMenuAction.CONTACTS -> {
                delegate?.get()?.onAttachmentClicked()
            }
            FileTransferMenu.FileTransferMenuAction.GALLERY -> {
                delegate?.get()?.onCameraClicked()
            }
            FileTransferMenu.FileTransferMenuAction.AUDIO -> {
                delegate?.get()?.onAudioClicked()
            }
            else -> {
            }
        }
    }

    /**
     * Returns the bar to its initial state. GIF mode is turned off without the setter's callback,
     * the cached panel is dropped, and the voice and record views are discarded for rebuilding.
     * The alphas faded by showRecordBottomView are restored, the mic slot is reset and shown, and
     * the send button is hidden at scale 0. The reply view is removed, the text is emptied without
     * a typing notice, and any edit banner is hidden.
     */
    fun clear() {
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
        // The scale is set to 1 here because the layout is made visible just below.
        sendVoiceLayout?.scaleX = 1F
        sendVoiceLayout?.scaleY = 1F
        // 0 is the value of View.VISIBLE.
        sendVoiceLayout!!.visibility = 0
        enableDisableButtons(true)
        sendButton?.translationX = 0F
        sendButton?.translationY = 0F
        // Scale 0 is harmless here, because onVisibilityChange sets the send button back to scale
        // 1 before showing it.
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
        unsendedText = ""
        if (_editedMessage != null) {
            editMessageContainer.visibility = View.GONE
            _editedMessage = null
        }
    }

    /**
     * Setting text goes through the full watcher, so it can show send and announce typing unless
     * fireAfterChange is false.
     */
    var text: CharSequence
        get() = messageInput!!.text
        set(value) {
            messageInput?.setText(value)
        }

    /**
     * Setting this suppresses the typing notice for the next createTypingChecker call. When the
     * new text is empty the flag stays set, so the first character typed afterwards also sends no
     * notice.
     */
    var unsendedText: CharSequence
        get() = messageInput!!.text
        set(value) {
            isSendTyping = false
            messageInput?.setText(value)
        }

    /**
     * In GIF mode, with the mic background hidden by showHideSendButton(false), the call is
     * ignored so send and mic stay hidden.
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
     * view is the send button and hideMe is the mic layout. If the target state is already shown,
     * the views are swapped instantly. Otherwise the send button is scaled over 150 ms (0 to 1
     * when showing, 1 to 0 when hiding), and ViewSwitchListener receives the end of the animation.
     * Example: typing the first letter while send is GONE grows it from 0.
     */
    private fun onVisibilityChange(view: View?, hideMe: View?, visibility: Int) {
        val visible = visibility == View.VISIBLE
        if (scaleAnimation != null) {
            scaleAnimation!!.cancel()
        }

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
     * Not sent in GIF mode. Each call replaces the pending check with a new 4200 ms one that leads
     * to didTextChangePause. It reports setSendEnabled(true) when the SHOW_TYPING preference
     * (default true) allows, and stamps lastTyping.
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
                this@ConversationBottomSheet.invalidateTypingChecker()
                didTextChangePause()
            }
        }, TYPING_PROGRESS_WAITING)
        val state = Engine.getInstance().storageService.getBooleanPreference("SHOW_TYPING", true)
        if (state) {
            delegate?.get()?.setSendEnabled(true)
        }
        lastTyping = SystemClock.elapsedRealtime()
    }

    /**
     * With no pending check, a notice is sent. Keystrokes within 2000 ms of lastTyping only move
     * the stamp forward; later ones send again. Continuous typing every second therefore keeps
     * moving the stamp, and the notice is renewed by didTextChangePause about every 4.2 s.
     */
    fun createTypingChecker() {
        if (!isSendTyping) {
            isSendTyping = true
            return
        }

        val dif = SystemClock.elapsedRealtime() - lastTyping
        if (typingChecker == null) {
            AppLogger.logInfo(TAG, "TYPING -> typingChecker == null")
            val state = Engine.getInstance().storageService.getBooleanPreference("SHOW_TYPING", true)
            if (state) {
                sendTyping()
            }
        } else if (dif < 2000) {
            lastTyping = SystemClock.elapsedRealtime()
        } else if (dif < TYPING_SEND_TIME && dif > 2) {
            AppLogger.logInfo(TAG, "TYPING -> dif < TYPING_SEND_TIME && dif > 2")
            val state = Engine.getInstance().storageService.getBooleanPreference("SHOW_TYPING", true)
            if (state) {
                sendTyping()
            }
        } else {
            AppLogger.logInfo(TAG, "TYPING -> Else")
            val state = Engine.getInstance().storageService.getBooleanPreference("SHOW_TYPING", true)
            if (state) {
                sendTyping()
            }
        }
    }

    /**
     * Clears the finished check, then renews the notice only if the last keystroke was less than
     * 4000 ms ago. Otherwise no further check is scheduled, and the chain stops until
     * createTypingChecker runs again.
     */
    fun didTextChangePause() {
        AppLogger.logInfo(TAG, "TYPING -> didTextChangePause")
        invalidateTypingChecker()
        val wasPause = SystemClock.elapsedRealtime() - lastTyping
        if (wasPause < TYPING_SEND_TIME) {
            val state = Engine.getInstance().storageService.getBooleanPreference("SHOW_TYPING", true)
            if (state && typingChecker == null) {
                sendTyping()
            }
        }
    }

    /**
     * Cancels the timer, purges its cancelled tasks and nulls the field, so later checks see no
     * pending check.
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
     * For DATE sorting, "up" maps to the up arrow. For any other sort type the two arrows are
     * swapped. The three functions below follow the same mapping.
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
     * Disabled arrows show the blue icon and cannot take focus. These helpers do nothing before
     * the search bar exists.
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
     * Shows the result line if it is hidden and sets its text. It does nothing before the search
     * bar is built.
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
     * Built on first call and added to generalView, where it lies over the input row. Callers
     * control its visibility.
     */
    fun getBottomSearchView(): RelativeLayout {
        if (_bottomSearchView == null) {
            createBottomSearchView(context!!)
        }
        return _bottomSearchView!!
    }

    /**
     * The result text sits at the start and the down arrow at the end, with the up arrow placed
     * just before the down arrow. The bar is 52 dp tall with 20 dp side padding.
     */
    private fun createBottomSearchView(context: Context) {
        _bottomSearchView = RelativeLayout(context)
        _bottomSearchView!!.isClickable = true
        _bottomSearchView!!.isFocusable = true
        _bottomSearchView!!.backgroundColor = context.resources.getColor(R.color.color_white)
        _bottomSearchView!!.setPadding(MediaUtils.dpToPx(20), 0, MediaUtils.dpToPx(20), 0)
        createSearchResultTextView(context)
        createSearchArrowDownImageView(context)
        createSearchArrowUpImageView(context)
        val relParams = RelativeLayout.LayoutParams(matchParent, MediaUtils.dpToPx(GENERAL_LAYOUT_HEIGHT))
        relParams.addRule(RelativeLayout.CENTER_VERTICAL)
        _bottomSearchView!!.layoutParams = relParams
        generalView!!.addView(_bottomSearchView)
    }

    private fun createSearchResultTextView(context: Context) {
        searchResultInfo = TextView(context)
        searchResultInfo.id = R.id.search_result
        searchResultInfo.setText(context.resources.getText(R.string.no_results))
        searchResultInfo.textSize = 15f
        searchResultInfo.textColor = context.resources.getColor(R.color.app_main_color)
        searchResultInfo.gravity = Gravity.CENTER_VERTICAL
        searchResultInfo.applyDensity()
        val relParams = RelativeLayout.LayoutParams(wrapContent, matchParent)
        relParams.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }else{
            relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        searchResultInfo.layoutParams = relParams
        _bottomSearchView!!.addView(searchResultInfo)
    }

    /**
     * A tap on the up arrow reports onLocationClicked. The down arrow below reports
     * onCameraClicked3.
     */
    private fun createSearchArrowUpImageView(context: Context) {
        searchArrowUp = ImageView(context)
        searchArrowUp.id = R.id.search_arrow_up_blue
        searchArrowUp.setImageResource(R.drawable.ic_arrow_up_blue)
        searchArrowUp.setPadding(MediaUtils.dpToPx(20), 0, MediaUtils.dpToPx(20), 0)
        searchArrowUp.setOnClickListener {
            delegate?.get()?.onLocationClicked()
        }
        val relParams = RelativeLayout.LayoutParams(wrapContent, matchParent)
        relParams.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relParams.addRule(RelativeLayout.START_OF,R.id.search_arrow_down_blue)
        }else{
            relParams.addRule(RelativeLayout.LEFT_OF,R.id.search_arrow_down_blue)
        }
        searchArrowUp.layoutParams = relParams
        _bottomSearchView!!.addView(searchArrowUp)
    }

    private fun createSearchArrowDownImageView(context: Context) {
        searchArrowDown = ImageView(context)
        searchArrowDown.id = R.id.search_arrow_down_blue
        searchArrowDown.setImageResource(R.drawable.ic_arrow_down_blue)
        searchArrowDown.setOnClickListener {
            delegate?.get()?.onCameraClicked3()
        }
        val relParams = RelativeLayout.LayoutParams(wrapContent, matchParent)
        relParams.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        }else{
            relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        searchArrowDown.layoutParams = relParams
        _bottomSearchView!!.addView(searchArrowDown)
    }

    /**
     * true opens the GIF panel and false removes it.
     */
    fun changeToGifState(changeState: Boolean) {
        if (changeState) {
            showGifPannel()
        }
        else if (!changeState) {
            removeGifPanel()
        }
    }



    /**
     * Does nothing if the state is already SHOW. The setter runs first, then the layout switch,
     * and the reply message is published to ActiveConversation.
     */
    fun showGifPannel() {
        if (gifState!= GifState.SHOW){
            gifState = GifState.SHOW
            showGifLayout()
            ActiveConversation.replyMessage = mReplyMessage
        }
    }

    /**
     * Empties the input quietly and hides send and mic. A cached panel with tag 0 gets a hide
     * request, which may only arm the gate; any other tag is shown. The hint then changes to the
     * GIF hint, and the end-side margin (start-side when left-handed) becomes the GIF margin.
     */
    fun showGifLayout() {
        unsendedText = ""
        showHideSendButton(isSender = false)
        if(_gifsLinearLayout !== null){
            gifsLinearLayout?.let {
                if (it.tag == 0) {
                    changeGifLayoutVisability(View.GONE)
                }else{
                    changeGifLayoutVisability(View.VISIBLE)
                }
            }
        }
        delegate?.get()?.onGifPanelShown()
        messageInput?.hint = context?.resources?.getString(R.string.conversation_hint_text_for_gifs)
        val params = centralContainer!!.layoutParams as RelativeLayout.LayoutParams
        val horizontalMargin = context!!.resources!!.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_gif_right_margin)
        if (isLeftHanded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.marginStart = horizontalMargin
            }else{
                params.leftMargin = horizontalMargin
            }
        } else {
            params.marginEnd = horizontalMargin
        }
        centralContainer!!.layoutParams = params
    }

    /**
     * Resets the tag first, then passes through REVERTED so hideGifLayout's hide request is
     * applied at once. NONE is then written straight to the backing field, so that last step fires
     * no callback and leaves the rotation at the PLUS set by the REVERTED transition.
     */
    fun revertGifPanel() {
        if (gifState!= GifState.NONE) {
            gifsLinearLayout?.tag = 0
            unsendedText = ""
            gifState  = GifState.REVERTED
            hideGifLayout()
            _gifState = GifState.NONE
        }
    }

     /**
      * Going through the setter to NONE resets the tag, and its hide request is still subject to
      * the canHideGifPannel gate.
      */
     fun removeGifPanel() {
        if (gifState!= GifState.NONE) {
            unsendedText = ""
            gifState  = GifState.NONE
            hideGifLayout()
        }
    }

     /**
      * The HIDE transition may force the panel visible, and hideGifLayout then asks to hide it.
      * That takes effect only if canHideGifPannel is already armed.
      */
     fun hideGifPanel() {
        if (gifState!= GifState.HIDE) {
            gifState  = GifState.HIDE
            hideGifLayout()
        }
    }

    /**
     * Brings send/mic back and asks to hide the panel, then detaches it from this view; removeView
     * ignores a view that is not a child. The default hint and end margin are restored, the emoji
     * button is shown and the clear button is hidden.
     */
    fun hideGifLayout() {
        showHideSendButton(isSender = true)
        changeGifLayoutVisability(View.GONE)
        removeView(gifsLinearLayout)
        messageInput?.hint = context?.resources?.getString(R.string.conversation_hint_text)
        val params = centralContainer!!.layoutParams as RelativeLayout.LayoutParams
        val horizontalMargin = context!!.resources!!.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
        if (isLeftHanded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.marginStart = horizontalMargin
            }else{
                params.leftMargin = horizontalMargin
            }
        } else {
            params.marginEnd = horizontalMargin
        }

        emotionsButton?.visibility = View.VISIBLE
        _clearGifButton?.visibility = View.GONE
        centralContainer!!.layoutParams = params
    }

    /**
     * true shows the mic group, plus either the send button when there is text or the mic
     * background otherwise; the other one is left as it was. false hides all three.
     */
    fun showHideSendButton(isSender: Boolean) {
        if (isSender) {
            fantasticGroup.visibility = View.VISIBLE
            if (messageInput!!.text.isNotEmpty()) {
                sendButton?.visibility = View.VISIBLE
            } else {
                micBackground?.visibility = View.VISIBLE
            }
        }else{
            sendButton?.visibility = View.GONE
            micBackground?.visibility = View.GONE
            fantasticGroup.visibility = View.GONE
        }
    }

    /**
     * The icon and the tag are changed together, because the click handler decides its action from
     * the tag.
     */
    fun changeSmileyButtonState(state: EmotionsButtonState) {
        if (state == EmotionsButtonState.KEYBOARD) {
            emotionsButton!!.setImageResource(R.drawable.chat_keyboard)
        } else {
            emotionsButton!!.setImageResource(R.drawable.ic_stickerpanel_emoji)
        }
        emotionsButton?.tag = state
    }

    /** The attachment menu (camera, location, files, contacts), shown above the input row. */
    private fun createMenuBtnContainer(context: Context) {
        _menuBtnContainer = FileTransferMenu(context, isRtl, isLeftHanded).apply {
            delegate = WeakReference(this@ConversationBottomSheet)
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(matchParent, GENERAL_LAYOUT_HEIGHT)
        }
        addView(_menuBtnContainer, 0)
    }

    /** The smiley button at the end of the input; it switches between emoji panel and keyboard. */
    private fun createEmotionsButton() {
        emotionsButton = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            imageResource = R.drawable.ic_stickerpanel_emoji
            tag = EmotionsButtonState.SMILEY
            layoutParams = RelativeLayout.LayoutParams(context.dip(SEND_TEXT_CONTAINER_HEIGHT), context.dip(SEND_TEXT_CONTAINER_HEIGHT)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_END)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            // Each tap flips the button and switches between the keypad and the emoji panel,
            // telling the delegate which one is now active.
            setOnClickListener {
                if (tag == EmotionsButtonState.KEYBOARD) {
                    changeSmileyButtonState(EmotionsButtonState.SMILEY)
                    showKeyPad(messageInput)
                    delegate?.get()?.onKeyboardClicked()
                } else {
                    changeSmileyButtonState(EmotionsButtonState.KEYBOARD)
                    hideKeyPad(messageInput)
                    delegate?.get()?.onEmotionsClicked()
                }
            }
        }
        sendTextContainer!!.addView(emotionsButton)
    }

    /** The menu and mic stay usable only while no voice message is being handled. */
    private fun enableDisableButtons(enable: Boolean) {
        // Setting false blocks taps on the menu button, the mic image and the emoji button.
        // clear() sets them back to true.
        openMenuContainerBtn?.isEnabled = enable
        sendImageVoice?.isEnabled = enable
        emotionsButton?.isEnabled = enable
    }

    /** Turns the menu button into the close mark (45 degrees) or back into the plus. */
    private fun rotateOpenMenuContainerBtn(state: MenuState, animate: Boolean) {
        // The state is recorded before the animation, so a repeated call with the same state
        // during the 200 ms turn does not restart it.
        if (openMenuState == state) return
        openMenuState = state
        val angle = if (state == MenuState.CLOSE) OPEN_MENU_BUTTON_CORRECTION_ANGLE else 0f
        if (animate) {
            openMenuContainerBtn?.animate()?.rotation(angle)?.setDuration(200)?.start()
        } else {
            openMenuContainerBtn?.rotation = angle
        }
    }

    /** The row above the input that tells a sent message is being edited. */
    val editMessageContainer: RelativeLayout
        get() {
            // Built hidden on first read and inserted at index 0. Whichever of this banner and the
            // attachment menu is created later ends up on top.
            if (_editMessageContainer == null) {
                _editMessageContainer = RelativeLayout(context).apply {
                    visibility = View.GONE
                    layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                    addView(TextView(context).apply { text = context.getString(R.string.edit) })
                }
                addView(_editMessageContainer, 0)
            }
            return _editMessageContainer!!
        }

    /** Send shows while there is text, the mic while the input is empty; typing is announced. */
    private fun messageInputAfterTextChanged(editable: Editable?) {
        // Trimming means whitespace-only input counts as empty and keeps the mic. Only real text
        // starts the typing logic.
        val hasText = editable != null && editable.toString().trim().isNotEmpty()
        sendAndVoiceButtonsVisibility(hasText)
        if (hasText) {
            createTypingChecker()
        }
    }

    /**
     * Example: replacing 3 characters with 1 gives count 3 and after 1, so the value is 2. Pure
     * insertions give 0.
     */
    private fun messageInputBeforeTextChanged(sequence: CharSequence?, count: Int, after: Int) {
        // Deleting an emoji removes its whole span: remember how many characters go.
        deletedEmojiCount = if (after < count) count - after else 0
    }

    /**
     * Stores the length of the whole text after the change; the range arguments are not used.
     */
    private fun messageInputOnTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        mSmileLength = sequence?.length ?: 0
    }
}

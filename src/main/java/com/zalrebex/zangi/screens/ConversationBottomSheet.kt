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

/**
 * Bottom input bar of a conversation screen. When isRecord is true the init block does nothing, so
 * no layout params, children, margins or timer are set up.
 */
class ConversationBottomSheet(context: Context?, isLeftHanded: Boolean, isRecord: Boolean) : LinearLayout(context), FileTransferMenu.FileTransferMenuListener, ReplyView.ReplyViewListener {

    enum class GifState { NONE, SHOW, HIDE, REVERTED }
    enum class EmotionsButtonState { SMILEY, KEYBOARD }
    enum class MenuState { PLUS, CLOSE }

    interface BottomSheetDelegate {
        fun getInputHeight(): Int
        fun onSendClicked()
        fun onAttachmentClicked()
        fun onAttachClick()
        fun onEmotionsClicked()
        fun onAttachClicked()
        fun getGifLayout(): GifLinearLayout
        fun onCameraClicked()
        fun onAttachClicked2()
        fun onCameraClicked2()
        fun onCameraClicked3()
        fun onLocationClicked()
        fun attachAudioWave(audioWaveView: AudioWaveView)
        fun detachAudioWave(audioWaveView: AudioWaveView)
        fun onWaveViewUpdated(audioWaveView: AudioWaveView)
        fun onKeyboardClicked()
        fun onMicReleased()
        fun onGifPanelShown()
        fun onLocationClick()
        fun setSendEnabled(sendEnabled: Boolean)
        fun onEmojiPressed()
    }

    companion object {
        private val TAG = ConversationBottomSheet::class.java.canonicalName
        private val OPEN_MENU_BUTTON_CORRECTION_ANGLE = 45f
    }


    val GENERAL_LAYOUT_HEIGHT = 52
    val SEND_TEXT_CONTAINER_HEIGHT = 36
    val TYPING_PROGRESS_WAITING = 4200L
    val TYPING_SEND_TIME = 4000L
    var fireAfterChange = true
    private var isSendTyping = true
    var delegate: WeakReference<BottomSheetDelegate>? = null
    private val alphaAnimShow: Animation by lazy {
        AlphaAnimation(0f, 1f)
    }
    private val alphaAnimHide: Animation by lazy {
        AlphaAnimation(1f, 0f)
    }
    var isOutgoingSMS = false

    var mReplyView: ReplyView? = null
    var mReplyMessage: ZangiMessage? = null

    var isReplyViewShow = false
    private var _editMessageContainer: RelativeLayout? = null

    private var _editedMessage: ZangiMessage? = null

    private var isEditMode = false

    var centerContainerLayout: LinearLayout? = null

    private var searchArrowUp: ImageView? = null
    private var searchArrowDown: ImageView? = null
    lateinit var searchResultInfo: TextView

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

    var lastTyping: Long = 0


    var typingChecker: NamedTimer? = null



    lateinit var fantasticGroup: CustomViewGroup

    private var mSmileLength: Int = 0

    private var mTimer: CountDownTimer? = null

    var sendVoiceLayout: RelativeLayout? = null
    var sendImageVoice: ImageView? = null
    var micBackground: ImageView? = null
    var deleteVoice: ImageView? = null
    private var playVoiceFile: ImageView? = null
    private var recordMicIcon: ImageView? = null
    private var voiceTimeText: TextView? = null
    private var scaleAnimation: ObjectAnimator? = null
    var _voiceRecordVisualizerContainer: LinearLayout? = null

    val translateLeftAnim: Animation by lazy {
        // Reads the delegate on first use, so delegate and its referent must be set before this
        // animation is first touched, or the !! throws. The offset is computed once and is not
        // refreshed if the input height changes later.
        TranslateAnimation(0f, -delegate!!.get()!!.getInputHeight().toFloat(), 0f, 0f).apply {
            duration = 400
        }
    }

    val translateRightAnim: Animation by lazy {
        // Same rule as translateLeftAnim: the delegate must be live on first access. The menu
        // button is re-enabled only when this animation ends, so anything that disables it relies
        // on this animation being run to completion.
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

    var keyboardIsOpen: Boolean
        get() = _keyboardIsOpen
        set(value) {
            // Assigning the same value returns early, so the gif panel visibility is adjusted only
            // on a real change.
            if (_keyboardIsOpen != value) {
                _keyboardIsOpen = value
                if (gifState != GifState.NONE) {
                    when (gifsLinearLayout.tag) {
                        // A tag of 1 on the gif layout keeps it visible whatever the keyboard
                        // state. With any other tag it is hidden only when the keyboard closes.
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

    private var _gifsLinearLayout: GifLinearLayout? = null
    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                // Fetched lazily from the delegate and cached for the life of this view. Later
                // calls never ask the delegate again, even if it returns a different layout.
                _gifsLinearLayout = delegate!!.get()!!.getGifLayout()
            }
            return _gifsLinearLayout!!
        }

    private var _gifState = GifState.NONE
    var gifState: GifState
        get() {
            return _gifState
        }
        set(value) {
            if (_gifState != value) {
                // The previous state is saved before overwriting so the focus rule below can tell
                // a change from NONE to a shown state.
                gifLastState = _gifState
                _gifState = value
                delegate?.get()?.onAttachClicked2()
                if (_gifState != GifState.HIDE) {
                    // Safe calls here mean that if the gif layout has not been fetched yet, the
                    // tag reads as null and the menu button is rotated to PLUS.
                    if (_gifsLinearLayout?.tag == 0) {
                        rotateOpenMenuContainerBtn(MenuState.PLUS, false)
                    } else if (_gifsLinearLayout?.tag == 1) {
                        rotateOpenMenuContainerBtn(MenuState.CLOSE, false)
                    } else {
                        rotateOpenMenuContainerBtn(MenuState.PLUS, false)
                    }
                } else {
                    // Entering HIDE with a tag of 0 forces the panel open (tag 1), refreshes it,
                    // and shows it. The menu button always ends in the CLOSE state.
                    if (gifsLinearLayout.tag == 0) {
                        gifsLinearLayout.tag = 1
                        gifsLinearLayout.update()
                        changeGifLayoutVisability(View.VISIBLE)
                    }
                    rotateOpenMenuContainerBtn(MenuState.CLOSE, false)
                }
                // Reads the new state through the getter. Returning to NONE resets the tag to 0,
                // so the next HIDE reopens the panel.
                if (gifState == GifState.NONE) {
                    gifsLinearLayout.tag = 0
                }
                if (gifLastState == GifState.NONE && _gifState != GifState.NONE) {
                    // Input focus is dropped only when leaving NONE, not between the other gif
                    // states.
                    messageInput?.clearFocus()
                }
            } else return
        }


    var gifLastState: GifState = GifState.NONE

    fun revertToHideState() {
        canHideGifPannel = true
    }

    private var messageInputTextForGifs = ""
    private var openMenuState: MenuState = MenuState.PLUS
    private var canHideGifPannel = true
    var topBottomMargin = 0
    var topMarginWithReplyView = 0
        private set
    private var rightMargin = 0

    init {
        if (isRecord == false) {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            // Dimensions are in dp and converted to pixels here, for example 52 dp at density 2.0
            // gives a minimum height of 104 px.
            minimumHeight = this.context.dip(GENERAL_LAYOUT_HEIGHT)
            backgroundColor = ContextCompat.getColor(this.context, R.color.color_white)
            clipChildren = false

            orientation = LinearLayout.VERTICAL
            this.isLeftHanded = isLeftHanded
            isRtl = context?.resources?.getBoolean(R.bool.is_rtl) ?: false
            createBottomSheet()
            // Must run after createBottomSheet. With a null context this throws, although the line
            // above tolerated null.
            topBottomMargin = context!!.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_top_bottom_margin)
            // The top margin with a reply view is the reply view height plus the normal margin.
            // For example, 40 px plus 8 px gives 48 px.
            topMarginWithReplyView = context.resources.getDimensionPixelOffset(R.dimen.reply_view_height) + topBottomMargin
            rightMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
            createTimer()
        }
    }

    fun getMenuBtnContainer(): FileTransferMenu {
        if (_menuBtnContainer == null) {
            // Built on first request and cached. Every caller gets the same FileTransferMenu
            // instance afterwards.
            createMenuBtnContainer(context!!)
        }
        return _menuBtnContainer!!
    }

    fun setEditMode(isEdit: Boolean) {
        isEditMode = isEdit
    }

    fun isEditMode(): Boolean {
        // Reports whether the edit container is shown, not the flag stored by setEditMode.
        return _editMessageContainer != null && _editMessageContainer!!.isViewVisible
    }

    fun getVoiceRecordVisualizerContainer(): LinearLayout {
        if (_voiceRecordVisualizerContainer == null) {
            // Built lazily on first request, then reused for later calls.
            createVoiceRecordVisualizerContainer(context!!)
        }
        return _voiceRecordVisualizerContainer!!
    }
}

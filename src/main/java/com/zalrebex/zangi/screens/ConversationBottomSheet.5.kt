package com.zalrebex.zangi.screens

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.pcglobalco.bingotelapp.R

import java.lang.ref.WeakReference

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * Bottom input area of a conversation. It holds an optional reply preview above generalView and
 * forwards menu and reply events to a delegate, which is held weakly. Calls are silently dropped
 * once that delegate is collected.
 */
class ConversationBottomSheet(context: Context) : LinearLayout(context), FileTransferMenu.FileTransferMenuListener, ReplyView.ReplyViewListener {

    lateinit var fantasticGroup:CustomViewGroup
    var _menuBtnContainer: FileTransferMenu? = null

    var _recordBottomView: RelativeLayout? = null
    private var recordCancel: RelativeLayout? = null
    private var recordTimerText: TextView? = null
    var recordCancelText: TextView? = null
    var recordMicIcon: ImageView? = null

    private var mReplyView: ReplyView? = null
    private var mReplyMessage: ZangiMessage? = null

    private var isLeftHanded: Boolean = false
    private var generalView: RelativeLayout? = null
    private var centralContainer: RelativeLayout? = null

    var isRtl: Boolean = false

    var delegate: WeakReference<BottomSheetDelegate>? = null

    interface BottomSheetDelegate {
        val gifLayout: GifLinearLayout?
        val inputHeight: Int

        fun onEmojiPressed()
        fun onKeyboardClicked()
        fun onEmotionsClicked()
        fun onGifPanelShown()
        fun onAttachClick()
        fun onAttachClicked()
        fun onCameraClicked()
        fun onAttachClicked2()
        fun onCameraClicked2()
        fun onLocationClicked()
        fun onAttachmentClicked()
        fun onCameraClicked3()
        fun onSendClicked()
        fun onMicReleased()
        fun setSendEnabled(enabled: Boolean)
        fun onWaveViewUpdated(audioWaveView: AudioWaveView)
        fun attachAudioWave(audioWaveView: AudioWaveView)
        fun detachAudioWave(audioWaveView: AudioWaveView)
        fun onLocationClick()
    }

    companion object

    // Created on first access, laid out for the configured hand.
    val recordBottomView: RelativeLayout
        get() {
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
     * Right-handed layout: mic icon at the start edge, timer after it, and the slide-to-cancel
     * label centred across the full width. The result is added to generalView hidden and stays
     * hidden until shown elsewhere.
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
                // START and END rules exist only from API 17 (JELLY_BEAN_MR1). Older devices fall
                // back to LEFT and RIGHT, so mirroring for RTL works only on 17 and up.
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
                    // The cancel arrow sits on the trailing side of the text: on the right in RTL,
                    // on the left otherwise.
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
     * Mirror of createBottomRecordView: the cancel label comes first, then the timer ending just
     * before the mic icon, with the mic icon pinned to the end edge. The timer refers to
     * record_mic_icon before that view is added. RelativeLayout resolves these rules by id at
     * layout time, so the order in which children are added does not matter here.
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
                    // Arrow sides are the reverse of the right-handed layout, so the arrow still
                    // points away from the mic icon.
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
                // Right-aligned text keeps the digits next to the mic icon on that side.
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
     * Shows a reply preview above the input row. The reply view is added after removing the input
     * row, then the row is re-added, so the preview always sits above it in this vertical layout.
     * Any earlier reply view is removed first, so at most one is attached at a time.
     */
    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        this.mReplyMessage = message
        if (mReplyView != null) removeView(mReplyView)
        mReplyView = ReplyView(context, message.msgTypeOrdinal, message.imageUrl)
        mReplyView!!.delegate = this
        mReplyView!!.configureView(message, _charSequence)
        removeView(generalView)
        addView(mReplyView)
        addView(generalView)
        // If the file transfer menu is open when a reply starts, the delegate's emoji handler is
        // called while the reply is set up.
        if (_menuBtnContainer != null && _menuBtnContainer!!.visibility == View.VISIBLE) {
            delegate?.get()?.onEmojiPressed()
        }
    }

    /**
     * Posted with a delay in showKeyPad. It gives the view focus and, for a non-empty EditText,
     * puts the cursor after the last character. Nothing is selected and the cursor is not moved
     * when the text is empty.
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
     * Does nothing if there is no activity or no view. Focus is requested about 200 ms after the
     * show call is sent to the IME. It is not requested before the call.
     */
    protected fun showKeyPad(view: View?) {
        if (ConversationHolder.getActivityReference() == null || ConversationHolder.getActivityReference()?.get() == null || view == null) {
            return
        }
        val activity = ConversationHolder.getActivityReference()!!.get()
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.postDelayed(FocusInputRunnable(view), 200)
        imm.showSoftInput(view, 0)

    }

    /**
     * Only the reference itself is null-checked here, unlike showKeyPad. If the reference is held
     * but the activity inside it has been cleared, the !! below throws.
     */
    protected fun hideKeyPad(view: View?) {
        if (ConversationHolder.getActivityReference() == null || view == null) {
            return
        }

        val activity = ConversationHolder.getActivityReference()!!.get()
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Undoes initReplyView. The margins are reset, and both the local reply message and the one
     * kept in ConversationHolder are cleared, so a later file transfer action does not carry a
     * stale reply.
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
     * Puts the left and right dimens on the central container's margins. In left-handed mode the
     * two are swapped, mirroring the layout.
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

    override fun onFileTransferMenuButtonClick(tag: FileTransferMenu.FileTransferMenuAction) {
        // The current reply message, null when no reply is active, is stored before dispatching.
        // Every action therefore sees the reply state at the moment of the tap, including actions
        // with no matching branch.
        ConversationHolder.setReplyMessage(mReplyMessage)
        when (tag) {
            // TAKE_PHOTO is routed to onMicReleased, not to one of the camera callbacks.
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
            else -> {
            }
        }
    }
}

package com.zalrebex.zangi.screens

import android.os.Build
import android.os.CountDownTimer
import androidx.core.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.LinkPreviewManager
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import java.lang.ref.WeakReference

class ConversationBottomSheet : LinearLayout, FileTransferMenu.FileTransferMenuListener, ReplyView.ReplyViewListener {

    companion object {}


    /**
     * PLUS and CLOSE are the two states of the menu toggle.
     */
    enum class MenuState {
        PLUS,
        CLOSE
    }

    /**
     * REVERTED lets changeGifLayoutVisability hide the panel on the first request, without the
     * remembered first hide it normally needs.
     */
    enum class GifState {
        NONE,
        SHOW,
        HIDE,
        REVERTED

    }

    interface BottomSheetDelegate {
        fun onVoiceRecordStarted(waveView: AudioWaveView)

        fun onKeyboardVisibilityChanged(visible: Boolean)

        fun onVoiceRecordStopped(waveView: AudioWaveView)

        fun onVoiceRecordCanceled(waveView: AudioWaveView)

        fun getInputPanelHeight(): Int

        fun onEmotionsButtonClick()

        fun onFileTransferMenuClosed()

        fun onSendClicked()

        fun onAttachClick()

        fun onPlusButtonClick()

        fun onCameraClick()

        fun onGalleryClick()

        fun onStickerClick()

        fun onGifButtonClick()

        fun onMessageInputClick()

        fun provideGifsLayout(): GifLinearLayout

        fun onReplyViewClosed()

        fun onGifPanelShown()

        fun onTypingStarted()

        fun onTypingStopped()

        fun onKeyboardHide()
    }

    lateinit var fantasticGroup : CustomViewGroup
    private var generalView : RelativeLayout? = null
    var messageInput : PasteEditText? = null
        private set
    private var isLeftHanded = false
    private var isReplyViewShow = false
    private var sendTextContainer : RelativeLayout? = null
    private var sendButton : ImageView? = null
    private var sendVoiceLayout : RelativeLayout? = null
    private var sendImageVoice : ImageView? = null
    private var mReplyView: ReplyView? = null
    var emotionsButton : ImageView? = null
        private set
    private var mReplyMessage: ZangiMessage? = null

    /**
     * The delegate is held weakly, so every callback is skipped once it has been collected.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null

    private var pastedText: String? = null

    private var messageInputTextForGifs: String? = null

    var _clearGifButton: ImageView? = null

    private val SEND_TEXT_CONTAINER_HEIGHT: Int


    private var canHideGifPannel: Boolean = false

    private var mTimer: CountDownTimer? = null

    private var isRtl = false


    fun createSendVoiceLayout() {
        sendVoiceLayout = RelativeLayout(context)
        sendVoiceLayout!!.id = R.id.send_voice
        sendVoiceLayout!!.backgroundResource = R.drawable.send_and_mic_icon_background
        // A tap on the voice layout is reported as an attach click, not as a record action.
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


    fun createSendButton() {
        sendButton = ImageView(context)
        sendButton!!.id = R.id.send_button
        sendButton!!.background = ContextCompat.getDrawable(context, R.drawable.send_and_mic_icon_background)
        // In RTL layouts the mirrored send icon is used so the arrow points in the reading
        // direction.
        if (isRtl)
            sendButton!!.imageResource = R.drawable.ic_send_left
        else sendButton!!.imageResource = R.drawable.ic_send
        // The send button starts hidden. It needs generalView to be created before this call.
        sendButton!!.visibility = View.GONE
        val sendButtonParams = RelativeLayout.LayoutParams(context.dip(36), context.dip(36))


        // In left-handed mode the send button sits on the start side, next to center_container.
        // Otherwise it sits on the end side.
        if (isLeftHanded) {
            // Start/end rules and margins exist from API 17 on. Older versions fall back to
            // left/right, which ignores RTL mirroring.
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.addRule(RelativeLayout.ALIGN_PARENT_START) else sendButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.marginStart = context.dip(11) else sendButtonParams.leftMargin = context.dip(11)
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.addRule(RelativeLayout.START_OF, R.id.center_container) else sendButtonParams.addRule(RelativeLayout.LEFT_OF, R.id.center_container)

        } else {
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END) else sendButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            setMarginEndCompat(sendButtonParams, context.dip(11))
            if (Build.VERSION.SDK_INT >= 17) sendButtonParams.addRule(RelativeLayout.END_OF, R.id.center_container) else sendButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.center_container)

        }
        sendButton!!.layoutParams = sendButtonParams
        sendButton!!.setOnClickListener {
            delegate?.get()?.onSendClicked()
            // The typing checker is invalidated on the background executor after the delegate has
            // handled the send, keeping that work off the click thread.
            MainApplication.getBackgroundExecutor().execute(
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
     * The reply message is dropped only together with its view. The general view is refreshed even
     * when no reply was shown.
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

    private fun createMessageInput() {
        // The previous input is detached first, so a rebuild never leaves two inputs in the
        // container.
        if (messageInput != null) {
            sendTextContainer?.removeView(messageInput)
        }
        messageInput = PasteEditText(this.context)
        messageInput!!.padding = MediaUtils.dpToPx(1)
        messageInput!!.id = R.id.message_input
        messageInput!!.gravity = Gravity.CENTER_VERTICAL
        messageInput!!.backgroundColor = 0
        // SEND_TEXT_CONTAINER_HEIGHT is in dp and is converted here, so the empty input is as tall
        // as the container.
        messageInput!!.minHeight = MediaUtils.dpToPx(SEND_TEXT_CONTAINER_HEIGHT)
        messageInput!!.isCursorVisible = true
        messageInput!!.hint = context!!.resources.getString(R.string.conversation_hint_text)

        // NO_EXTRACT_UI keeps the full-screen landscape editor from appearing. NO_ENTER_ACTION
        // lets Enter insert a newline in the multi-line field instead of triggering send.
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

        // The 35dp end margin leaves room for the 36dp button aligned to the container's end.
        setMarginEndCompat(messageInputParams, MediaUtils.dpToPx(35))
        messageInputParams.addRule(RelativeLayout.CENTER_VERTICAL)
        messageInput!!.layoutParams = messageInputParams

        messageInput!!.EditTextPasteListenerHelper(object : PasteEditText.PasteListener {

            override fun onPasteRequested() {
                val spannable = SpannableStringBuilder()
                // When parsing finds emojis, the spannable carries them as spans. Otherwise the
                // raw text is set unchanged.
                if (SmileGetterItem.parseEmojisResult(pastedText, spannable, resources)) {
                    MediaUtils.setText(messageInput, spannable, null, TextView.BufferType.SPANNABLE)
                } else {
                    messageInput!!.setText(pastedText)
                }

                // This moves the cursor to the end of the replaced text. Any failure is only
                // logged, so the paste still completes.
                try {
                    messageInput!!.setSelection(messageInput!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        })


        messageInput!!.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable?) {
                // This runs on every edit, so pastedText always mirrors the current input;
                // onPasteRequested rewrites the field from it with emoji spans applied.
                pastedText = editable.toString()
                if (fireAfterChange) {
                    messageInputAfterTextChanged(editable)
                }
                if (gifState !== GifState.NONE) {
                    messageInputTextForGifs = editable.toString()
                    // Cancelling and then starting restarts the countdown on each keystroke, so
                    // the timer finishes only after typing pauses for its full duration. With no
                    // timer set, nothing is scheduled.
                    if (mTimer != null) mTimer!!.cancel()
                    if (mTimer != null) mTimer!!.start()

                    if (editable != null && editable.length > 0) {
                        emotionsButton?.visibility = View.GONE
                        // This goes through the getter, which builds and adds the clear button on
                        // first use, so sendTextContainer must already exist here.
                        clearGifButton.visibility = View.VISIBLE
                    } else {
                        emotionsButton?.visibility = View.VISIBLE
                        // This reads the backing field rather than the clearGifButton getter, so
                        // an empty input never creates and attaches the clear button just to hide
                        // it.
                        if (_clearGifButton != null) _clearGifButton!!.visibility = View.GONE
                    }


                } else {
                    if (_clearGifButton != null) _clearGifButton!!.visibility = View.GONE
                }


                if (editable != null) {
                    // A link preview lookup is started on every text change with the full current
                    // text.
                    LinkPreviewManager.fetchPreviewInfo(context, editable.toString(), null, true)
                }
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
                messageInputBeforeTextChanged(sequence, count, after)
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                messageInputOnTextChanged(sequence, start, before, count)
            }
        })

        sendTextContainer!!.addView(messageInput!!)
    }


    fun changeGifLayoutVisability(visibility: Int) {

        // The first request to hide the panel is only remembered, unless the GIF state was reverted.
        if (canHideGifPannel || visibility != View.GONE || gifState === GifState.REVERTED) {
            if (getGifsLinearLayout().parent == null && visibility == View.VISIBLE) {
                delegate?.get()?.onGifPanelShown()
                getGifsLinearLayout().update()
            }
            getGifsLinearLayout().visibility = visibility

        } else {
            canHideGifPannel = true
        }
    }

    /**
     * This creates the clear button lazily and adds it to sendTextContainer exactly once. Later
     * reads return the same instance. It requires sendTextContainer to be non-null.
     */
    val clearGifButton: ImageView
        get() {
            if (_clearGifButton == null) {
                _clearGifButton = ImageView(context)
                _clearGifButton!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
                _clearGifButton!!.imageResource = R.drawable.ic_clear_search
                _clearGifButton!!.padding = MediaUtils.dpToPx(6)
                // Tapping clear empties the unsent text, which fires the text watcher again and
                // hides the button.
                _clearGifButton!!.setOnClickListener { unsendedText = "" }


                val params = RelativeLayout.LayoutParams(
                        MediaUtils.dpToPx(36),
                        MediaUtils.dpToPx(36))
                if (Build.VERSION.SDK_INT >= 17) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                // The button is pinned to the bottom edge of the input, so it stays on the last
                // line as the input grows up to five lines.
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message_input)
                _clearGifButton!!.layoutParams = params
                sendTextContainer!!.addView(_clearGifButton)
            }
            return _clearGifButton!!
        }

}

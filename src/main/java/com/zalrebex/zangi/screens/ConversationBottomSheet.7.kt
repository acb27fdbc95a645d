package com.zalrebex.zangi.screens

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.applyDensity
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.ActiveConversation
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

import java.lang.ref.WeakReference

class ConversationBottomSheet : LinearLayout,
        FileTransferMenu.FileTransferMenuDelegate,
        ReplyView.ReplyCancelDelegate {

    /**
     * Held weakly, so this view never keeps the delegate alive; once it is collected every
     * callback below is silently skipped.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null
    lateinit var fantasticGroup: CustomViewGroup
    private var emotionsButton: ImageView? = null
    private var _gifsLinearLayout: GifLinearLayout? = null
    private var _clearGifButton: ImageView? = null
    private var isLeftHanded = false
    private var generalView: RelativeLayout? = null
    private val GENERAL_LAYOUT_HEIGHT: Int
    private var _bottomSearchView: RelativeLayout? = null
    private var centralContainer: RelativeLayout? = null
    private var mReplyMessage: ZangiMessage? = null
    private var messageInput: PasteEditText? = null
    private var micBackground: ImageView? = null
    private var sendButton: ImageView? = null

    enum class GifState {
        NONE,
        SHOW,
        HIDE,
        REVERTED
    }

    companion object {}



    enum class EmotionsButtonState {
        SMILEY,
        KEYBOARD
    }


    interface BottomSheetDelegate {
        fun onEmotionsClicked()
        fun onKeyboardClicked()
        fun onEmojiPressed()
        fun onCameraClicked()
        fun onSendClicked()
        fun onCameraClicked2()
        fun onCameraClicked3()
        fun onMicReleased()
        fun onLocationClick()
        fun onAttachClicked()
        fun onAttachmentClicked()
        fun onAttachClicked2()
        fun onAttachClick()
        fun onGifPanelShown()
        fun onLocationClicked()
        fun getGifLayout():GifLinearLayout?
        fun getInputHeight():Int
        fun onWaveViewUpdated(waveView: AudioWaveView)
        fun attachAudioWave(waveView: AudioWaveView)
        fun detachAudioWave(waveView: AudioWaveView)
        fun setSendEnabled(enabled: Boolean)
    }

    /**
     * The four animations are built on first use and then shared, so each one is a single instance
     * reused across starts.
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

    val translateRightAnim : Animation by lazy {
        // Slides 154 dp to the right over one second; translateLeftAnim below is the exact
        // reverse, so the pair moves a view out and back by the same distance.
        val animRight = TranslateAnimation(0f, DensityUtils.dpToPxWithDensity(154f), 0f, 0f)
        animRight.duration = 1000
        return@lazy animRight
    }

    val translateLeftAnim : Animation by lazy {
        val animLeft = TranslateAnimation(DensityUtils.dpToPxWithDensity(154f), 0f, 0f, 0f)
        animLeft.duration = 1000
        return@lazy animLeft
    }

    /**
     * Clickable and focusable so taps on the search bar are consumed here instead of reaching the
     * input views laid out beneath it in generalView.
     */
    private fun createBottomSearchView(context: Context) {
        _bottomSearchView = RelativeLayout(context)
        _bottomSearchView!!.isClickable = true
        _bottomSearchView!!.isFocusable = true
        _bottomSearchView!!.backgroundColor = context.resources.getColor(R.color.color_white)
        _bottomSearchView!!.setPadding(MediaUtils.dpToPx(20), 0, MediaUtils.dpToPx(20), 0)
        createSearchResultTextView(context)
        // The down arrow is pinned to the end edge and the up arrow is placed at the start of it,
        // so the two arrows always sit together at the end with the result text at the start.
        createSearchArrowDownImageView(context)
        createSearchArrowUpImageView(context)
        val relParams = RelativeLayout.LayoutParams(matchParent, MediaUtils.dpToPx(GENERAL_LAYOUT_HEIGHT))
        relParams.addRule(RelativeLayout.CENTER_VERTICAL)
        _bottomSearchView!!.layoutParams = relParams
        generalView!!.addView(_bottomSearchView)
    }

    lateinit var searchResultInfo: TextView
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
        // Start and end rules exist only from API 17; older releases fall back to left and right,
        // which ignores right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }else{
            relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        searchResultInfo.layoutParams = relParams
        _bottomSearchView!!.addView(searchResultInfo)
    }

    private lateinit var searchArrowUp: ImageView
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

    private lateinit var searchArrowDown: ImageView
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

    private var _gifState: GifState? = null
    /**
     * True shows the GIF panel and false removes it; each target method returns early when the
     * panel is already in the requested state.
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
     * The reply message is passed on only when the state actually changes to SHOW, so repeated
     * calls do not re-apply it.
     */
    fun showGifPannel() {
        if (gifState!= GifState.SHOW){
            gifState = GifState.SHOW
            showGifLayout()
            ActiveConversation.setReplyMessage(mReplyMessage)
        }
    }

    fun showGifLayout() {
        // Any unsent text is cleared and the send, mic and fantasticGroup controls are all hidden
        // while GIF search is active.
        unsendedText = ""
        showHideSendButton(isSender = false)
        if(_gifsLinearLayout !== null){
            gifsLinearLayout?.let {
                // A tag of 0 means the GIF results should stay hidden; revertGifPanel sets it, so
                // the next show keeps the layout GONE until the tag is changed.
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
        // Left-handed layouts take the GIF margin on the start side, the others on the end side;
        // hideGifLayout applies the normal margin on the same side.
        if (isLeftHanded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.marginStart = horizontalMargin
            }else{
                params.leftMargin = horizontalMargin
            }
        } else {
            params.endMargin = horizontalMargin
        }
        centralContainer!!.layoutParams = params
    }

    /**
     * Passes through REVERTED while the layout is hidden, then writes the backing field directly
     * so the panel ends in NONE.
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
      * Unlike revertGifPanel this keeps the GIF layout's tag, so a later show restores the
      * previous result visibility.
      */
     fun removeGifPanel() {
        if (gifState!= GifState.NONE) {
            unsendedText = ""
            gifState  = GifState.NONE
            hideGifLayout()
        }
    }

     /**
      * HIDE hides the layout but keeps the unsent text, unlike remove and revert.
      */
     fun hideGifPanel() {
        if (gifState!= GifState.HIDE) {
            gifState  = GifState.HIDE
            hideGifLayout()
        }
    }

    fun hideGifLayout() {
        // Restores the send controls before the GIF layout is detached, so the input row is never
        // left without them.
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
            params.endMargin = horizontalMargin
        }

        emotionsButton?.visibility = View.VISIBLE
        _clearGifButton?.visibility = View.GONE
        centralContainer!!.layoutParams = params
    }

    /**
     * With isSender true, only one of send or mic is made visible: send when the input has text,
     * the mic when it is empty. The input must already exist, or the non-null assertion throws.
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

    fun changeSmileyButtonState(state: EmotionsButtonState) {
        if (state == EmotionsButtonState.KEYBOARD) {
            emotionsButton!!.setImageResource(R.drawable.chat_keyboard)
        } else {
            emotionsButton!!.setImageResource(R.drawable.ic_stickerpanel_emoji)
        }
        // The tag records the current state so callers can read which icon is showing.
        emotionsButton?.tag = state
    }

    enum class MenuState {
        PLUS,
        CLOSE
    }
}

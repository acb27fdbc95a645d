package com.zalrebex.zangi.screens

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

/**
 * Bottom input bar of a conversation. Nothing is built in the constructor; createBottomSheet must
 * be called once, and the other create methods rely on generalView already existing, so calling
 * them alone throws on the !! dereference.
 */
class ConversationBottomSheet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr), FileTransferMenu.FileTransferMenuListener, ReplyView.ReplyViewListener {

    private var centerContainerLayout: LinearLayout? = null
    private var centralContainer: RelativeLayout? = null
    /**
     * Held weakly so the bar does not keep its delegate alive; every callback goes through get()
     * and is silently dropped once the delegate is collected.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null
    private var deleteVoice: ImageView? = null
    lateinit var fantasticGroup: CustomViewGroup
    private var generalView: RelativeLayout? = null
    private var micBackground: ImageView? = null
    private var openMenuContainerBtn: ImageView? = null
    private var openMenuContainerBtnBackground: ImageView? = null
    private var sendTextContainer: RelativeLayout? = null
    /**
     * Values are in dp and converted with dip() where used, not pixels.
     */
    private val GENERAL_LAYOUT_HEIGHT: Int
    private val SEND_TEXT_CONTAINER_HEIGHT: Int
    private var isLeftHanded: Boolean = false

    fun createBottomSheet() {
        generalView = RelativeLayout(context).apply {
            clipChildren = false
            minimumHeight = context.dip(GENERAL_LAYOUT_HEIGHT)
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        }

        // Order matters: each create call adds its view to generalView, so later children draw
        // above earlier ones, and the relative rules below refer to ids assigned here.
        createCenterContainer()
        createMicBackground()
        // The extra background for the menu button is created only in left-handed mode; in
        // right-handed mode openMenuContainerBtnBackground stays null.
        if (isLeftHanded) {
            createOpenMenuContainerBtnBackground()
        }
        createOpenMenuContainerBtn()
        createDeleteVoice()
        createFantasticGroup()
        createSendButton()

        // The listener is given both generalView and this sheet, so it is registered only after
        // every child has been added and before generalView is attached; it fires on each global
        // layout pass, not once.
        generalView!!.apply {
            viewTreeObserver.addOnGlobalLayoutListener(ButtonLayoutListener(this, this@ConversationBottomSheet))
        }

        addView(generalView)

    }

    fun createCenterContainer() {
        centralContainer = RelativeLayout(context).apply {
            id = R.id.central_container
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                val leftMargin = resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
                val rightMargin = resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
                // Left-handed mode swaps the two dimension margins so the wider gap stays on the
                // side where the menu button sits.
                if (isLeftHanded) {
                    startMargin = rightMargin
                    endMargin = leftMargin
                } else {
                    startMargin = leftMargin
                    endMargin = rightMargin
                }
            }
        }
        createCenterContainerLayout()

        generalView!!.addView(centralContainer)

    }

    fun createCenterContainerLayout() {
        centerContainerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        }
        createSendTextContainer()

        centralContainer!!.addView(centerContainerLayout)

    }

    fun createSendTextContainer() {
        sendTextContainer = RelativeLayout(context).apply {
            backgroundResource = R.drawable.conversation_edit_text_input_background
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = context.dip(SEND_TEXT_CONTAINER_HEIGHT)
            // The 1px padding keeps children from covering the edge of the input background
            // drawable.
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

    fun createMicBackground() {
        micBackground = ImageView(context).apply {
            backgroundColor = resources.getColor(R.color.color_white)
            id = R.id.mic_background
            minimumHeight = context.dip(44)
            minimumWidth = context.dip(44)
            layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                if (isLeftHanded) {
                    // Start and end rules exist only from API 17; older versions fall back to
                    // fixed left and right, which ignore right-to-left layout.
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    // The negative margin pulls the white mic background 2dp past the parent edge;
                    // with clipChildren false on generalView it is still drawn.
                    endMargin = context.dip(-2)
                    startMargin = context.dip(1)
                } else {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                    endMargin = context.dip(1)
                    startMargin = context.dip(-2)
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
                    startMargin = context.dip(3)
                } else {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    endMargin = context.dip(3)
                }
            }

            setOnClickListener {
                // When a reply view is showing, the general view is refreshed before the delegate
                // is told of the click.
                if (mReplyView != null) {
                    refreshGeneralView()
                }
                delegate?.get()?.onKeyboardClicked()
            }

        }

        generalView!!.addView(openMenuContainerBtn)

    }

    fun createDeleteVoice() {
        deleteVoice = ImageView(context).apply {
            // deleteVoice reuses the menu button's id, so a lookup by that id in generalView may
            // return either view.
            id = R.id.open_menu_container_btn
            backgroundColor = resources.getColor(R.color.color_white)
            scaleType = ImageView.ScaleType.CENTER
            minimumHeight = context.dip(44)
            minimumWidth = context.dip(24)
            imageResource = R.drawable.delete_voice
            // Starts hidden and is shown by other code; being GONE, it takes no space in the
            // layout meanwhile.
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
                    startMargin = context.dip(14)
                } else {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    endMargin = context.dip(14)
                }

            }
            // Clicking the delete icon reports onCameraClicked2 to the delegate.
            setOnClickListener { delegate?.get()?.onCameraClicked2() }
        }.apply {
            (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_VERTICAL)
        }

        generalView!!.addView(deleteVoice)

    }

    fun createFantasticGroup() {
        fantasticGroup = CustomViewGroup(context).apply {
            // clipChildren false lets the group's children draw outside its 36dp box.
            clipChildren = false
            layoutParams = RelativeLayout.LayoutParams(context.dip(36), context.dip(36)).apply {
                if (isLeftHanded) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                    startMargin = context.dip(11)
                    if (Build.VERSION.SDK_INT >= 17) {
                        // The rule names R.id.center_container while the container created above
                        // uses R.id.central_container; RelativeLayout only honors an anchor that
                        // is a sibling with that id.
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
                    endMargin = context.dip(11)
                    if (Build.VERSION.SDK_INT >= 17) {
                        addRule(RelativeLayout.END_OF, R.id.center_container)
                    } else {
                        addRule(RelativeLayout.RIGHT_OF, R.id.center_container)
                    }
                }
            }
        }
        // The voice and image children are built before the group is added, so it enters
        // generalView fully populated.
        createSendVoiceLayout()
        createSendImageVoice()

        generalView!!.addView(fantasticGroup)

    }

    /**
     * Callbacks from the bar to its host; getInputHeight and getGifLayout are queried from the
     * host rather than stored here.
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
        fun onWaveViewUpdated(waveView: AudioWaveView)
        fun setSendEnabled(sendEnabled: Boolean)
        fun getInputHeight(): Int
        fun getGifLayout(): GifLinearLayout
        fun attachAudioWave(waveView: AudioWaveView)
        fun detachAudioWave(waveView: AudioWaveView)
    }

    /**
     * Which icon the menu button shows: the plus to open, the close mark once the menu is open.
     */
    enum class MenuState {
        PLUS,
        CLOSE
    }

    companion object
}

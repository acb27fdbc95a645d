/*
 * Renders a chat bubble for a shared-contact message. It is a custom view that creates an avatar,
 * a one-line name and an arrow, then measures and places them by hand at fixed offsets inside a
 * 250×63 dp box, along with the date and loading views inherited from BaseItem. Each bind goes
 * through updateItem, which sets the date, avatar, name, click listeners and date paddings. The
 * avatar key that updateItem picks is kept in loadedNumber, so the PROFILE_CHANGED observer
 * reloads the avatar only when the changed profile matches it. The observer is registered at
 * construction unless creation is deferred, and removed on detach.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.MessageClickSource
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.PhoneNumberHelper
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.textAppearance

class ContactItem(context: Context, deferCreation: Boolean) : BaseItem(context) {
    private var imageAvatar: AvatarImageView? = null
    private var messageContactName: TextView? = null
    /**
     * Key last passed to loadAvatar, compared against the profile number carried by
     * PROFILE_CHANGED intents.
     */
    private var loadedNumber: String? = null
    private var imageArrowRight: ImageView? = null
    private var baseView: ConversationItemView? = null

    /**
     * Resolved once at construction and fall back to 0 when resources are unavailable.
     */
    private val imageAvatarLeftPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
    private val imageAvatarTopPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
    /**
     * Used as both the width and the height of the avatar's layout box, and subtracted when sizing
     * the name.
     */
    private val imageAvatarWidthHeight: Int = AvatarImageView.getAvatarSize(AvatarImageView.AvatarCache.AvatarSizeType.SMALL)
    private val messageContactNameRightPadding: Int = DensityUtils.dpToPx(25)
    private val messageContactNameLeftPadding: Int = DensityUtils.dpToPx(10)

    init {
        // With deferCreation true, no size, child views or observer are set up here.
        if (!deferCreation) {
            // onMeasure always reports this fixed size, whatever the parent's measure spec.
            baseItemHeight = DensityUtils.dpToPx(63)
            baseItemWidth = DensityUtils.dpToPx(250)
            createView()
            addObservers()
        }
    }

    fun addObservers() {
        // The lambda reads the current message when the notification arrives, so a recycled item
        // checks against its latest binding, not the one it had at registration.
        Notifications.addObserver(this, Notifications.NotificationId.PROFILE_CHANGED) { o ->
            val intent = o as Intent
            // The copy to a local lets Kotlin smart-cast the mutable property to non-null for the
            // check and the call.
            val message = message
            if (intent.getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_USER_NUMBER") == loadedNumber && message != null) {
                loadContactAvatar(message)
            }
        }
    }

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: MessageLayoutHelper, isLast: Boolean, baseView: ConversationItemView) {

        // Both must be stored before measure and layout, because onMeasure and onLayout
        // dereference message with !!.
        this.baseView = baseView
        this.message = message

        lastMessage = isLast

        messageDate.text = getDate(message)

        conversationAdapterHelper.updateViewAlpha(message, baseView)

        loadContactAvatar(message)

        val msg = message.msg
        // The literal string "null" counts as missing, so such a message hides the name view
        // instead of showing "null".
        if(msg != null && msg.isNotEmpty() && msg != "null") {
            messageContactName?.text = msg
            messageContactName?.visibility = VISIBLE
        } else {
            messageContactName?.visibility = GONE
        }

        makeClickListeners(position, baseView, message)

        // Outgoing bubbles keep a gap for the status drawable inside the date's measured width and
        // use the outgoing end padding; incoming bubbles have no gap. onMeasure reads the drawable
        // padding, and onLayout reads the right padding.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        }
        setMessageStatus()
    }

    /**
     * Listeners are replaced on every bind so they capture the current position, view and message.
     * A tap on the bubble itself always goes to bubbleClick, while a tap on the avatar, name or
     * arrow goes to selection handling in selection mode and opens the contact page otherwise.
     * Every long-press handler returns true to consume the event.
     */
    private fun makeClickListeners(position: Int, itemView: ConversationItemView, zangiMessage: ZangiMessage) {
        setOnClickListener {
            delegate?.bubbleClick(position, itemView, zangiMessage)
        }

        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, itemView)
            true
        }

        imageAvatar?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, itemView)
            true
        }

        imageAvatar?.setOnClickListener {
            if (itemView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position,  itemView)
            } else {
                openContactInfoPage(zangiMessage)
            }
        }

        messageContactName?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, itemView)
            true
        }

        messageContactName?.setOnClickListener {
            if (itemView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, itemView)
            } else {
                openContactInfoPage(zangiMessage)
            }
        }

        imageArrowRight?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, itemView)
            true
        }

        imageArrowRight?.setOnClickListener {
            if (itemView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, itemView)
            } else {
                openContactInfoPage(zangiMessage)
            }
        }
    }

    /**
     * The first entry's number is set as the chat number, then every entry is copied into
     * ZangiNumber objects. The second loop then overwrites the chat number with each Zangi entry's
     * number stripped of its plus sign, so the last Zangi entry wins. For example, with entries
     * [plain A, Zangi B, Zangi C], the number becomes C stripped.
     */
    private fun openContactInfoPage(message: ZangiMessage) {
        val chatInfo = ChatInfo()
        chatInfo.setTimestamp(System.currentTimeMillis())
        chatInfo.setName(message.msg)
        if (message.contactMessageInfo.size > 0) {
            val fullNumber = message.contactMessageInfo[0].number
            chatInfo.setNumber(fullNumber)
        }
        chatInfo.setZangi(message.isZangi)
        chatInfo.setClickSource(MessageClickSource.BUBLE_CLICK)
        val numbers = ArrayList<ZangiNumber>()
        val contactSize = message.contactMessageInfo.size
        for (i in 0 until contactSize) {
            val zangiNumber: ZangiNumber = ZangiNumber()
            zangiNumber.fullNumber = message.contactMessageInfo[i].fullNumber
            zangiNumber.number = message.contactMessageInfo[i].number
            zangiNumber.email = message.contactMessageInfo[i].email
            zangiNumber.label = message.contactMessageInfo[i].type
            // A null zangi flag is treated as false, as the avatar code does.
            zangiNumber.isZangi = message.contactMessageInfo[i].zangi == true
            numbers.add(zangiNumber)
        }
        chatInfo.setNumbers(numbers)
        val allNumbers = chatInfo.getNumbers()
        val allSize = allNumbers!!.size
        for (i in 0 until allSize) {
            if (numbers[i].isZangi) {
                val countryCode = PhoneNumberHelper.getInstance().getCountryCode(numbers[i].number)
                chatInfo.setNumber(PhoneUtils.stripPlusSignOrOriginal(numbers[i].number, countryCode))
            }
        }
        // The ChatInfo is stored on ContactManager before the activity starts, using the
        // application context rather than this view's context.
        ContactManager.setChatInfo(chatInfo)
        AbstractZangiActivity.startContactInfoACtivity(MainApplication.getAppContext(), true)
    }

    // Prefers the first Zangi contact's number, then the first contact's email or number.
    private fun loadContactAvatar(message: ZangiMessage) {
        // Example: with entries [{zangi=false, email="e"}, {zangi=true, fullNumber="",
        // number="n1"}], the loop stops at the second entry, finds an empty fullNumber and picks
        // "n1". With no Zangi entry, the first entry's email is preferred over its fullNumber, and
        // its plain number is the last fallback.
        var number: String? = ""
        val mContactName = message.contactMessageInfo
        if (mContactName != null && mContactName.size > 0) {
            val size = mContactName.size
            for (i in 0 until size) {
                // A null zangi flag is treated as non-Zangi.
                if (mContactName[i].zangi != true) continue
                number = mContactName[i].fullNumber
                if (number.isNullOrEmpty()) number = mContactName[i].number
                break
            }
            if (number.isNullOrEmpty()) {
                number = if (TextUtils.isEmpty(mContactName[0].email)) {
                    mContactName[0].fullNumber
                } else {
                    mContactName[0].email
                }
            }
            if (number.isNullOrEmpty()) number = mContactName[0].number
        }
        // Stored before loading so that later profile notifications compare against this same key.
        loadedNumber = number

        val isGroup = message.isGroup

        imageAvatar?.loadAvatar(number, isGroup)
    }

    private fun createView() {
        createImageAvatar()
        createMessageContactName()
        createImageArrowRight()
    }

    private fun createImageAvatar() {
        imageAvatar = AvatarImageView(context)
        imageAvatar?.id = R.id.contact_row_image_avatar
        imageAvatar?.avatarSizeType = AvatarImageView.AvatarCache.AvatarSizeType.SMALL
        imageAvatar?.defaultImageResId = R.drawable.ic_default_contact_avatar
        addView(imageAvatar)
    }

    private fun createMessageContactName() {
        messageContactName = TextView(context)
        messageContactName?.id = R.id.contact_row_contact_name
        messageContactName?.textAppearance = R.style.MediumStyleWithoutParams
        messageContactName?.maxLines = 1
        messageContactName?.gravity = Gravity.CENTER_VERTICAL
        // Size comes from a dimension already in pixels, hence COMPLEX_UNIT_PX; it falls back to 0
        // when resources are missing.
        messageContactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)?.toFloat()) ?: 0f)
        messageContactName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        messageContactName?.ellipsize = TextUtils.TruncateAt.END
        addView(messageContactName)
    }

    private fun createImageArrowRight() {
        imageArrowRight = ImageView(context)
        imageArrowRight?.background = ContextCompat.getDrawable(context, R.drawable.arrow_right)
        addView(imageArrowRight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        imageAvatar?.measure(DensityUtils.dpToPx(40), DensityUtils.dpToPx(40))
        if (messageContactName != null) {
            // Name width is the box width minus the avatar width, the avatar's left padding and
            // the name's 10 dp and 25 dp paddings, so for 250 dp it is 215 dp less the avatar
            // width and left padding. Its height is exactly the height of its current text.
            messageContactName?.measure(MeasureSpec.makeMeasureSpec(baseItemWidth - imageAvatarWidthHeight - imageAvatarLeftPadding -  messageContactNameLeftPadding - messageContactNameRightPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getTextHeight(messageContactName!!.text.toString(), messageContactName!!.paint), MeasureSpec.EXACTLY)
            )
        }
        imageArrowRight?.measure(
                MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(10), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(10), MeasureSpec.EXACTLY)
        )

        // Requires a bound message: measuring before updateItem throws on the !!. The loading view
        // is measured only for outgoing messages while it is visible.
        if (message!!.isIncoming.not()) {
            if (mLoadingView?.visibility == VISIBLE) mLoadingView?.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
        }
        // Date width is capped at its text width plus the outgoing drawable gap; its height
        // matches the text exactly.
        messageDate.measure(
                MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        imageAvatar?.layout(
                imageAvatarLeftPadding,
                imageAvatarTopPadding,
                imageAvatarLeftPadding + imageAvatarWidthHeight,
                imageAvatarTopPadding + imageAvatarWidthHeight
        )

        // The name sits right of the avatar, inset 8 dp from the avatar's top and bottom edges.
        messageContactName?.layout(
                imageAvatarLeftPadding + imageAvatarWidthHeight + messageContactNameLeftPadding,
                imageAvatarTopPadding + DensityUtils.dpToPx(8),
                baseItemWidth - messageContactNameRightPadding,
                imageAvatarTopPadding + imageAvatarWidthHeight - DensityUtils.dpToPx(8)
        )
        // The arrow occupies a box from 25 dp to 5 dp left of the right edge, inset 10 dp
        // vertically within the avatar's band.
        imageArrowRight?.layout(
                baseItemWidth - DensityUtils.dpToPx(25),
                imageAvatarTopPadding + DensityUtils.dpToPx(10),
                baseItemWidth - DensityUtils.dpToPx(5),
                imageAvatarTopPadding + imageAvatarWidthHeight - DensityUtils.dpToPx(10)
        )

        // The date is pinned to the bottom-right corner, offset by the right and bottom paddings
        // chosen in updateItem.
        messageDate.layout(
                baseItemWidth - messageDate.measuredWidth - timeRightPadding,
                height - messageDate.measuredHeight - timeBottomPadding,
                baseItemWidth - timeRightPadding,
                height - timeBottomPadding
        )
        if (message!!.isIncoming.not()) {
            // The loading view is a square as tall as the date, aligned with the date's right end
            // and shrunk by loadingViewPadding on each side. For example, a 15 px date with a
            // padding of 2 gives an 11 px square.
            if (mLoadingView?.visibility == VISIBLE) loadingView.layout(
                    baseItemWidth - timeRightPadding - messageDate.measuredHeight + loadingViewPadding(),
                    height - timeBottomPadding - messageDate.measuredHeight + loadingViewPadding(),
                    baseItemWidth - timeRightPadding - loadingViewPadding(),
                    height - timeBottomPadding - loadingViewPadding()
            )
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters the PROFILE_CHANGED observer added in addObservers, so a detached item no
        // longer reloads avatars.
        Notifications.removeObserverFromAll(this)
    }
}

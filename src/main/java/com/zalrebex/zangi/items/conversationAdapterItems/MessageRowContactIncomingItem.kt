/*
 * Builds, in code, an incoming chat bubble for a shared contact card. From top to bottom it holds
 * a reply preview, an optional sender name, a tappable row with avatar, contact name and arrow,
 * then the time, plus a hidden divider and a hidden bottom text field. The init block creates
 * every child view once, and updateItem rebinds them for each message, because adapter rows are
 * reused. Tapping the row outside selection mode copies the message's contact entries into a
 * ChatInfo, stores it on ContactManager and starts the contact info activity; in selection mode
 * the tap goes to the delegate instead.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
import androidx.core.content.ContextCompat
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.MessageClickSource
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.MarginUtils
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.PhoneNumberHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.topPadding

/**
 * The root is a vertical LinearLayout fixed at 250dp wide with a 70dp minimum height. The helper
 * is stored in a nullable field, but updateItem and setGroupChatContactName dereference it with
 * !!, so it must stay set.
 */
class MessageRowContactIncomingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : LinearLayout(context) {
    /**
     * Every lateinit view below is assigned by a create* call in init, so all of them are set
     * before updateItem can run.
     */
    private lateinit var horizontalLine: View
    private lateinit var clickableField: TextView
    private lateinit var messageDate: TextView
    private lateinit var clickableContainer: LinearLayout
    private lateinit var imageAvatar: ImageView
    private lateinit var contactName: TextView
    private lateinit var imageArrowRight: ImageView
    private lateinit var contactNameForBubble: TextView
    private lateinit var replyContainer: FrameLayout
    /**
     * While delegate is null, the clicks and the avatar load routed through it do nothing, since
     * every use goes through ?.
     */
    var delegate: ConversationItemDelegate? = null
    /**
     * Created on the first bound message that has a reply and kept afterwards; later messages
     * reuse it and only toggle its visibility and size.
     */
    var incomingReplyView: ReplyedView? = null
    var mConversationAdapterHelper: MessageLayoutHelper? = conversationAdapterHelper

    init {
        id = R.id.incoming_contact_row_message_container
        orientation = VERTICAL
        layoutParams = LinearLayout.LayoutParams(DensityUtils.dpToPx(250), WRAP_CONTENT)
        minimumHeight = DensityUtils.dpToPx(70)
        background = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape)
        // The call order is the vertical order of the children: reply container, sender name,
        // clickable row, date, divider, bottom field. Reordering these calls reorders the bubble.
        createReplyContainer()
        createContactNameForBubble()
        createClickableContainer()
        createMessageDate()
        createHorizontalLine()
        createClickableField()
    }


    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer.id = R.id.incoming_contact_row_reply_container
        val params = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        replyContainer.layoutParams = params
        addView(replyContainer)
    }

    private fun createContactNameForBubble() {
        contactNameForBubble = TextView(context)
        contactNameForBubble.id = R.id.incoming_contact_row_contact_name_for_bubble
        val params = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        contactNameForBubble.layoutParams = params
        // Each side falls back to 0 when the context or resources chain yields null, so a missing
        // value gives no padding rather than a crash.
        contactNameForBubble.setPadding( context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_left_start_padding) ?: 0,
                                        context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_top_padding) ?: 0,
                                        context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_right_end_padding) ?: 0,
                                        context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_bottom_padding) ?: 0)
        contactNameForBubble.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        contactNameForBubble.maxLines = 1
        contactNameForBubble.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        contactNameForBubble.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        contactNameForBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_contact_name_text_size)?.toFloat() ?: 0f)
        // Hidden until setGroupChatContactName decides, for each message, whether the sender name
        // is shown.
        contactNameForBubble.visibility = View.GONE
        addView(contactNameForBubble)
    }

    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate.id = R.id.incoming_contact_row_message_date
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // marginStart exists only from API 17 (JELLY_BEAN_MR1). Older releases get the same value
        // as a plain left margin, so only newer releases mirror it for right-to-left layouts.
        if (SDK_INT >= JELLY_BEAN_MR1) {
            params.marginStart = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_left_start_padding) ?: 0
        } else {
            params.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_left_start_padding) ?: 0
        }
        MarginUtils.setEndMargin(params, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0)
        params.bottomMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate.layoutParams = params
        // The width is MATCH_PARENT, so END gravity pushes the time to the trailing edge of the
        // whole bubble.
        messageDate.gravity = Gravity.END
        messageDate.maxLines = 1
        messageDate.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        messageDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f)
        messageDate.setTypeface(null, Typeface.ITALIC)
        addView(messageDate)
    }

    private fun createHorizontalLine() {
        val context = context
        horizontalLine = View(context)
        horizontalLine.id = R.id.incoming_contact_row_horizontal_line
        // The height comes from a dimen with a 4dp gap above it. Nothing in this class makes the
        // line visible.
        val params = LinearLayout.LayoutParams(MATCH_PARENT, context?.resources?.getDimensionPixelOffset(R.dimen.horizontal_line_height) ?: 0)
        params.topMargin = DensityUtils.dpToPx(4)
        horizontalLine.layoutParams = params
        horizontalLine.visibility = View.GONE
        horizontalLine.setBackgroundColor(ContextCompat.getColor(context, R.color.add_contact_in_conversation_color))
        addView(horizontalLine)
    }

    private fun createClickableField() {
        clickableField = TextView(context)
        clickableField.id = R.id.incoming_contact_row_bottom_clickable_field
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        clickableField.layoutParams = params
        clickableField.minHeight = DensityUtils.dpToPx(20)
        clickableField.gravity = Gravity.CENTER
        clickableField.setPadding(DensityUtils.dpToPx(8), DensityUtils.dpToPx(8), DensityUtils.dpToPx(8), DensityUtils.dpToPx(8))
        clickableField.visibility = View.GONE
        clickableField.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        clickableField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // setTextAppearance runs last here, so if the style sets a size or typeface it replaces
        // the 14sp and bold set just above.
        clickableField.setTextAppearance(context, R.style.MediumStyleWithoutParams)
        addView(clickableField)
    }

    private fun createClickableContainer() {
        clickableContainer = LinearLayout(context)
        clickableContainer.orientation = HORIZONTAL
        clickableContainer.id = R.id.incoming_contact_row_clickable_container
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.topMargin = DensityUtils.dpToPx(8)
        clickableContainer.layoutParams = params

        // The avatar, name and arrow are added to clickableContainer in that left-to-right order
        // before the container itself joins the root.
        createImageAvatar()
        createContactName()
        createImageArrowRight()
        addView(clickableContainer)
    }

    private fun createImageAvatar() {
        imageAvatar = ImageView(context)
        imageAvatar.id = R.id.incoming_contact_row_image_avatar
        val params = LinearLayout.LayoutParams(DensityUtils.dpToPx(40), DensityUtils.dpToPx(40))
        MarginUtils.setEndMargin(params, DensityUtils.dpToPx(10))
        if (SDK_INT >= JELLY_BEAN_MR1) {
            params.marginStart = DensityUtils.dpToPx(10)
        } else {
            params.leftMargin = DensityUtils.dpToPx(10)
        }
        imageAvatar.layoutParams = params
        imageAvatar.background = ContextCompat.getDrawable(context, R.drawable.default_contact_avatar)
        clickableContainer.addView(imageAvatar)
    }

    private fun createContactName() {
        contactName = TextView(context)
        contactName.id = R.id.incoming_contact_row_contact_name
        // Width 0 with weight 2 makes the name take whatever space the 40dp avatar, its 10dp
        // margins and the arrow leave. maxLines 1 with END ellipsize cuts long names with an
        // ellipsis.
        val params = LinearLayout.LayoutParams(DensityUtils.dpToPx(0), WRAP_CONTENT).apply {
            weight = 2f
            gravity = Gravity.CENTER
        }
        contactName.layoutParams = params
        // The style is applied before the explicit 16sp size and color, so those explicit values
        // win over the style.
        contactName.setTextAppearance(context, R.style.MediumStyleWithoutParams)
        contactName.maxLines = 1
        contactName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        contactName.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        contactName.ellipsize = TextUtils.TruncateAt.END
        clickableContainer.addView(contactName)

    }

    private fun createImageArrowRight() {
        imageArrowRight = ImageView(context)
        val params = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        imageArrowRight.layoutParams = params
        imageArrowRight.background = ContextCompat.getDrawable(context, R.drawable.arrow_right)
        clickableContainer.addView(imageArrowRight)
    }

    /**
     * Rebinds the reused view for one message. message.time and the helper's spannedCache must be
     * non-null, since both are forced with !!. The date, sender name and alpha are set first, then
     * the contact name, avatar and reply, then the helper's layout binding, and the click
     * listeners last.
     */
    fun updateItem(message: ZangiMessage, position: Int, holder: ConversationAdapter.MessageHolder, inSelectionMode: Boolean, forceRefresh: Boolean) {
        messageDate.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getContext())
        setGroupChatContactName(contactNameForBubble, message)
        mConversationAdapterHelper!!.updateHolderAlpha(message, holder)

        // A null message, an empty one or the literal text "null" hides the name, so a message
        // "null" shows nothing. Any other text, for example "Home", is shown as the name.
        if (message.msg == null || message.msg!!.isEmpty() || message.msg == "null") {
            contactName.visibility = View.GONE
        } else {
            contactName.text = message.msg
            contactName.visibility = View.VISIBLE
        }

        loadContactAvatar(message)
        // Width -1 equals LayoutParams.MATCH_PARENT, so a reused reply view is stretched to the
        // container's width.
        configureReplyView(message, mConversationAdapterHelper?.spannedCache!!, -1)

        mConversationAdapterHelper?.bindMessageLayout(message, holder, position, forceRefresh)

        makeClickListeners(position, holder, message, inSelectionMode)
    }

    /**
     * The listeners are replaced on every bind, so the captured position, holder, message and
     * selection flag always match the latest bind of this reused view.
     */
    private fun makeClickListeners(position: Int, holder: ConversationAdapter.MessageHolder, message: ZangiMessage, inSelectionMode: Boolean) {
        setOnClickListener { delegate?.onMessageClick(position, holder) }
        setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder, message)
            // Returning true consumes the long press, so no click is delivered after it.
            true
        }
        // This loads the holder's contactAvatar through the delegate; it is separate from
        // imageAvatar inside the bubble, which loadContactAvatar fills.
        delegate?.loadAvatar(holder.contactAvatar, message)
        clickableContainer.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder, message)
            true
        }

        clickableContainer.setOnClickListener {
            // In selection mode a tap on the contact row acts like a tap on the bubble instead of
            // opening the contact.
            if (inSelectionMode) {
                delegate?.onMessageClick(position, holder)
                return@setOnClickListener
            }

            openContactInfoPage(message)
        }
    }

    /**
     * Builds the ChatInfo for the contact info screen. chatInfo.number starts as the first entry's
     * number, and every Zangi-flagged entry then overwrites it, so the last flagged entry wins.
     * For entries [A plain, B Zangi, C Zangi] the result is C's number. loadContactAvatar, in
     * contrast, uses the first flagged entry.
     */
    private fun openContactInfoPage(message: ZangiMessage) {
        val chatInfo = ChatInfo()
        chatInfo.time = System.currentTimeMillis()
        chatInfo.message = message.msg
        // The size check skips the initial number when the message carries no contact entries,
        // leaving chatInfo.number unset.
        if (message.contactMessageInfo.size > 0) {
            chatInfo.number = message.contactMessageInfo[0].number
        }
        chatInfo.isZangi = message.isZangi
        chatInfo.clickSource = MessageClickSource.BUBLE_CLICK
        val numbers = ArrayList<ZangiNumber>()
        for (i in message.contactMessageInfo.indices) {
            val number = ZangiNumber()
            number.fullNumber = message.contactMessageInfo[i].fullNumber
            number.number = message.contactMessageInfo[i].number
            number.email = message.contactMessageInfo[i].email
            number.label = (message.contactMessageInfo[i].type)
            // Comparing with true maps a null zangi flag to false.
            number.isZangi = message.contactMessageInfo[i].zangi == true
            numbers.add(number)
        }
        chatInfo.numbers = numbers
        for (i in chatInfo.numbers!!.indices) {
            if (numbers[i].isZangi) {
                // The stored number is passed through PhoneUtils.stripPlusSignOrOriginal with the
                // country code PhoneNumberHelper returns for that same number.
                chatInfo.number = PhoneUtils.stripPlusSignOrOriginal(numbers[i].number, PhoneNumberHelper.getInstance().getCountryCode(numbers[i].number))
            }
        }

        // The ChatInfo is stored on ContactManager before the activity starts; the start call
        // itself carries only a context and a flag.
        ContactManager.setChatInfo(chatInfo)
        AbstractZangiActivity.startContactInfoACtivity(MainApplication.getContext(), true)
    }

    /**
     * Picks the number for the bubble avatar. The order is: the first Zangi entry's fullNumber, or
     * its number when fullNumber is null or empty; failing that, the first entry's fullNumber;
     * failing that, the first entry's number. Example: a Zangi entry with fullNumber null and
     * number "12345" gives "12345".
     */
    private fun loadContactAvatar(message: ZangiMessage) {
        var fullNumberForCompare: String? = ""
        if (message.contactMessageInfo != null && message.contactMessageInfo.size > 0) {
            // Prefer the first Zangi contact's number, otherwise fall back to the first contact
            for (i in message.contactMessageInfo.indices) {
                if (message.contactMessageInfo[i].zangi == true) {
                    val fullNumber = message.contactMessageInfo[i].fullNumber
                    fullNumberForCompare = if (fullNumber == null || fullNumber == "") {
                        message.contactMessageInfo[i].number
                    } else {
                        fullNumber
                    }
                    break
                }
            }
            if (fullNumberForCompare == null || fullNumberForCompare == "") {
                fullNumberForCompare = message.contactMessageInfo[0].fullNumber
            }

            if (fullNumberForCompare == null || fullNumberForCompare == "") {
                fullNumberForCompare = message.contactMessageInfo[0].number
            }
        }

        // The message text is only used as avatar name when it is not just the number
        val defaultAvatarName = (if (message.msg?.contains(fullNumberForCompare!!) == true) {
            null
        } else {
            message.msg
        })


        // Asks the server for the profile of a number not known locally. The avatar load below
        // still runs right away, with the default drawable as a fallback.
        if (Engine.getInstance().getContactService().getContact(fullNumberForCompare) == null) {
            Engine.getInstance().getProfileService().requestProfile(fullNumberForCompare)
        }
        // R.drawable.default_contact_avatar is the fallback drawable, the same one set on
        // imageAvatar when it was created.
        AvatarLoader.loadAvatar(MainApplication.getContext(), imageAvatar, fullNumberForCompare, defaultAvatarName, message.isGroup, R.drawable.default_contact_avatar, null)
    }

    /**
     * The name is hidden only when an active conversation exists and is not a group. With no
     * active conversation the group rules apply, and only the first message of a run gets its name
     * bound by the helper.
     */
    private fun setGroupChatContactName(view: TextView, message: ZangiMessage) {
        if (ConversationHolder.ActiveConversation.getConversation() != null && !ConversationHolder.ActiveConversation.getConversation()!!.isGroup) {
            view.visibility = View.GONE
            return
        }

        if (message.isFirstInGroup) {
            mConversationAdapterHelper!!.bindContactName(view, message)
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * The reply view is built with the first reply's imageUrl. Later replies reuse that view
     * without passing imageUrl again and only update its width, visibility and heights before
     * configureView binds the content.
     */
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>, width: Int) {
        if (message.replyMessage != null) {
            val replyView = if (incomingReplyView == null) {
                incomingReplyView = ReplyedView(context, message.replyMessage!!.imageUrl, width)
                replyContainer.addView(incomingReplyView)
                incomingReplyView!!
            } else {
                val params = incomingReplyView?.layoutParams
                params?.width = width
                incomingReplyView?.layoutParams = params
                incomingReplyView?.visibility = View.VISIBLE
                incomingReplyView!!
            }

            val replyMessage = message.replyMessage!!.msg
            val merged = StringBuilder()
            // When the reply text parses as emoji, the taller smile heights are used for the view,
            // its title container and its vertical line. Otherwise the standard reply heights are
            // used.
            if (SmileGetterItem.parseEmojisResult(replyMessage, merged)) {
                incomingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                incomingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                incomingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                incomingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                incomingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                incomingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }

            // The top padding is applied only while a reply is shown and reset to 0 when it is
            // hidden, so reused rows without a reply get no gap.
            replyContainer.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            replyView.configureView(message, smilesMap)
        } else {
            // When no reply view was ever created, nothing is hidden and the padding is left at
            // its initial value.
            if (incomingReplyView != null) {
                incomingReplyView?.visibility = View.GONE
                replyContainer.topPadding = 0
            }
        }
    }
}

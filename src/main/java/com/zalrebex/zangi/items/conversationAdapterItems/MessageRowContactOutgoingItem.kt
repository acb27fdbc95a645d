/*
 * Builds, entirely in code, the outgoing chat bubble for a shared-contact message, then binds one
 * message at a time to it. The constructor creates the view tree once: a reply slot at the top, a
 * horizontal row (avatar, name, arrow) placed below it, and a date and clock strip pinned to the
 * bottom end. updateItem fills in the time, name, click listeners, avatar and reply preview for
 * each message, and calls the helper's updateHolderAlpha and bindBubbleLayout. Clicks are
 * forwarded to the delegate given through setDelegate. A tap on the contact row opens the contact
 * info screen unless the row is selected.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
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
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.MarginUtils
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.pcglobalco.bingotelapp.R
import android.text.Spanned
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textAppearance
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * A RelativeLayout whose children are created in init and reconfigured on every updateItem call.
 * The views persist between binds, so each bind must reset anything a previous message may have
 * changed, such as name visibility and reply visibility.
 */
@Suppress("DEPRECATION")
class MessageRowContactOutgoingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) :
    RelativeLayout(context) {

     /**
      * Stays null until a message with replyMessage is bound. After that it is reused for later
      * binds, and it is only hidden, never removed, when a message has no reply.
      */
     var outgoingReplyView: ReplyedView? = null
     /**
      * updateItem dereferences this with !!, so binding with a null helper throws.
      */
     var mConversationAdapterHelper: MessageLayoutHelper? = conversationAdapterHelper
     /**
      * Read through a safe call inside each listener, so while it is null all clicks are ignored.
      */
     private var delegate: ConversationItemDelegate? = null

    private var imageAvatar: ImageView? = null
    private var contactName: TextView? = null
    private var imageArrowRight: ImageView? = null
    private var messageDateContainer: RelativeLayout? = null
    private var messageDate: TextView? = null
    private var lottieAnimationView: LottieAnimationView? = null
    private var clickableContainer: LinearLayout? = null
    private var replyContainer: FrameLayout? = null

    /**
     * Order matters here: createClickableContainer reads replyContainer!!.id for its BELOW rule,
     * so createReplyContainer must run first or init throws.
     */
    init {
        id = R.id.outgoing_contact_row_message_container
        // Fixed 240dp wide; the height wraps the content but never drops below 70dp.
        layoutParams = LinearLayout.LayoutParams(DensityUtils.dpToPx(240), wrapContent)
        minimumHeight = DensityUtils.dpToPx(70)
        backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_outgoing_shape)
        createReplyContainer()
        createClickableContainer()
        createMessageDateContainer()
    }

    /**
     * Has no placement rules, so it sits at the top-left; the contact row is laid out below it by
     * id. The container stays empty until configureReplyView adds a reply preview.
     */
    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer?.id = R.id.outgoing_contact_row_reply_container
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        replyContainer?.layoutParams = layoutParams
        addView(replyContainer)
    }

    private fun createMessageDateContainer() {
        messageDateContainer = RelativeLayout(context)
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(ALIGN_PARENT_BOTTOM)
        // ALIGN_PARENT_END only exists from API 17, where RTL support was added; older devices
        // fall back to ALIGN_PARENT_RIGHT.
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(ALIGN_PARENT_RIGHT)
        }
        messageDateContainer?.layoutParams = layoutParams
        messageDateContainer?.rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end__padding) ?: 0
        // The date is added before the clock animation, and both go into this container, which is
        // attached to the bubble only after its children are built.
        createMessageDate()
        createLottieAnimationView()
        addView(messageDateContainer)
    }

    private fun createMessageDate() {
        messageDate = TextView(context)
        // The clock animation's RIGHT_OF rule refers to this id, so the two must match.
        messageDate?.id = R.id.outgoing_contact_row_message_date
        val dateLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        messageDate?.layoutParams = dateLayoutParams
        messageDate?.gravity = Gravity.CENTER_VERTICAL
        messageDate?.compoundDrawablePadding =
            context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        messageDate?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0
        messageDate?.maxLines = 1
        messageDate?.textColor = ContextCompat.getColor(context, R.color.conversation_messages_outgoing_date_color)
        // The size is given in pixels because getDimensionPixelOffset has already converted the
        // dimension to px; passing SP here would scale it twice.
        messageDate?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0.0f
        )
        messageDate?.setTypeface(null, Typeface.ITALIC)
        messageDateContainer?.addView(messageDate)
    }

    /**
     * Makes a square clock animation from clock_animation_width_height that plays at half speed.
     * It starts GONE, and nothing in this class makes it visible.
     */
    private fun createLottieAnimationView() {
        lottieAnimationView = LottieAnimationView(context)
        lottieAnimationView?.id = R.id.outgoing_row_lottie_animation
        val iconLayoutParams = RelativeLayout.LayoutParams(
            context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0
        )
        iconLayoutParams.addRule(RIGHT_OF, R.id.outgoing_contact_row_message_date)
        iconLayoutParams.addRule(CENTER_VERTICAL)
        lottieAnimationView?.layoutParams = iconLayoutParams
        lottieAnimationView?.setAnimation("clock_animation.json")
        lottieAnimationView?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        lottieAnimationView?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        lottieAnimationView?.speed = 0.5F
        lottieAnimationView?.visibility = View.GONE
        messageDateContainer?.addView(lottieAnimationView)
    }

    /**
     * A full-width row with an 8dp top margin and a 16dp bottom margin, leaving space under it
     * where the bottom-aligned date strip sits. Children are added in order: avatar, then name,
     * then arrow.
     */
    private fun createClickableContainer() {
        clickableContainer = LinearLayout(context)
        clickableContainer?.orientation = LinearLayout.HORIZONTAL
        clickableContainer?.id = R.id.outgoing_contact_row_clickable_container
        val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // Needs replyContainer to exist already; see the order in init.
        layoutParams.addRule(BELOW, replyContainer!!.id)
        layoutParams.topMargin = DensityUtils.dpToPx(8)
        layoutParams.bottomMargin = DensityUtils.dpToPx(16)
        clickableContainer?.layoutParams = layoutParams
        createImageAvatar()
        createContactName()
        createImageArrowRight()
        addView(clickableContainer)
    }

    private fun createImageAvatar() {
        imageAvatar = ImageView(context)
        imageAvatar?.id = R.id.outgoing_contact_row_image_avatar
        val layoutParams = LinearLayout.LayoutParams(
            DensityUtils.dpToPx(40),
            DensityUtils.dpToPx(40)
        )
        // The 10dp start margin below is set after applyMargin, so it wins for the start side
        // whatever applyMargin set there.
        MarginUtils.applyMargin(layoutParams, DensityUtils.dpToPx(10))
        val startMargin = DensityUtils.dpToPx(10)
        // marginStart respects RTL from API 17; earlier versions only get leftMargin.
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = startMargin
        } else {
            layoutParams.leftMargin = startMargin
        }
        imageAvatar?.layoutParams = layoutParams
        imageAvatar?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.default_contact_avatar)
        clickableContainer?.addView(imageAvatar)
    }

    private fun createContactName() {
        contactName = TextView(context)
        contactName?.id = R.id.outgoing_contact_row_contact_name
        // Zero width with weight 2 lets the name take the horizontal space left between the avatar
        // and the arrow.
        val layoutParams = LinearLayout.LayoutParams(DensityUtils.dpToPx(0), wrapContent)
        layoutParams.weight = 2F
        layoutParams.gravity = Gravity.CENTER
        contactName?.layoutParams = layoutParams
        // The appearance is applied first, so the explicit size, color and line settings after it
        // override whatever the style defines.
        contactName?.textAppearance = R.style.MediumStyleWithoutParams
        contactName?.maxLines = 1
        contactName?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        contactName?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        contactName?.ellipsize = TextUtils.TruncateAt.END
        clickableContainer?.addView(contactName)
    }

    private fun createImageArrowRight() {
        imageArrowRight = ImageView(context)
        val layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        layoutParams.gravity = Gravity.CENTER
        imageArrowRight?.layoutParams = layoutParams
        imageArrowRight?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.arrow_right)
        clickableContainer?.addView(imageArrowRight)
    }

    fun getDelegate(): ConversationItemDelegate? {
        return delegate
    }

    /**
     * The listeners read this field when a click happens, not when they are created, so a delegate
     * set after updateItem still receives clicks.
     */
    fun setDelegate(delegate: ConversationItemDelegate?) {
        this.delegate = delegate
    }

    /**
     * Binds one message. Requires message.time, the helper and the helper's spannedCache to be
     * non-null, otherwise the !! operators throw. Name visibility is reset on every call because
     * the same view is rebound to different messages.
     */
    fun updateItem(
        message: ZangiMessage,
        position: Int,
        holder: ConversationAdapter.MessageHolder,
        isSelected: Boolean,
        isSupportRightToLeft: Boolean,
        isTextDirectionForView: Boolean
    ) {
        if (isSupportRightToLeft) contactName?.gravity = Gravity.END else contactName?.gravity = Gravity.START
        messageDate?.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getMainContext())
        mConversationAdapterHelper!!.updateHolderAlpha(message, holder)
        // Hides the name for null, empty or the literal text "null". For example, msg = "null"
        // gives GONE with empty text, so a name left over from an earlier bind does not show.
        if (message.msg == null || message.msg!!.isEmpty() || message.msg == "null") {
            contactName?.visibility = View.GONE
            contactName?.text = ""
        } else {
            contactName?.text = message.msg
            contactName?.visibility = View.VISIBLE
        }
        // Listeners are recreated on each bind because they capture this call's position, holder,
        // message and isSelected.
        makeClickListeners(position, holder, message, isSelected)
        loadContactAvatar(message)
        mConversationAdapterHelper?.bindBubbleLayout(holder, position, isTextDirectionForView)
        // Width -1 equals the MATCH_PARENT constant when used as a layout width.
        configureReplyView(message, mConversationAdapterHelper?.spannedCache!!, -1)
    }

    private fun makeClickListeners(
        position: Int,
        holder: ConversationAdapter.MessageHolder,
        info: ZangiMessage,
        isSelected: Boolean
    ) {
        // A tap on the bubble outside the contact row counts as a plain message click.
        setOnClickListener {
            delegate?.onMessageClick(position, holder)
        }

        // Returns true to consume the long press, so no click fires after it.
        setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder, info)
            true
        }

        // The row needs its own listeners: once it is clickable, it consumes touches that would
        // otherwise reach the bubble's listeners.
        clickableContainer?.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder, info)
            true
        }

        clickableContainer?.setOnClickListener {
            // isSelected is the value from the last bind. While the row is selected, a tap acts
            // like a bubble tap; otherwise it opens the contact page. A change in selection only
            // applies after the next updateItem.
            if (isSelected) delegate?.onMessageClick(position, holder) else openContactInfoPage(info)
        }
    }

    /**
     * Builds a ChatInfo named after the message text, using the first shared entry's fullNumber.
     * It looks up a saved contact by that number. If one is found, the contact goes to
     * ContactManager; otherwise the ChatInfo with every shared number does. Either way the contact
     * info activity is then started.
     */
    private fun openContactInfoPage(info: ZangiMessage) {
        val chatInfo = ChatInfo()
        chatInfo.setCreationTime(System.currentTimeMillis())
        chatInfo.setName(info.msg)
        // With no shared entries the number is never set, and the lookup below uses whatever
        // getNumber returns by default.
        if (info.contactMessageInfo != null && info.contactMessageInfo?.size!! > 0) {
            chatInfo.setNumber(info.contactMessageInfo!![0].fullNumber)
        }
        chatInfo.setFromMessage(true)
        chatInfo.setClickSource(MessageClickSource.BUBLE_CLICK)
        // Only the first entry's number is looked up, even when several numbers were shared.
        val contact = Engine.getInstance().getContactService().getContactByNumber(chatInfo.getNumber())
        if (contact == null) {
            // Unknown contact: the numbers shared in the message are shown instead
            val listNumber = ArrayList<ZangiNumber>()
            // Asserts contactMessageInfo is non-null; an entry without the zangi flag is treated as
            // not zangi.
            for (i in 0 until info.contactMessageInfo!!.size) {
                val number = ZangiNumber()
                number.fullNumber =  info.contactMessageInfo!![i].fullNumber
                number.number = info.contactMessageInfo!![i].number
                number.email = info.contactMessageInfo!![i].email
                // The entry's type field is stored as the number's label.
                number.label = info.contactMessageInfo!![i].type
                number.isZangi = info.contactMessageInfo!![i].zangi == true
                listNumber.add(number)
            }
            chatInfo.setNumbers(listNumber)
            ContactManager.setChatInfo(chatInfo)
        } else {
            ContactManager.setContact(contact)
        }
        // Started with the application context from MainApplication, not this view's context.
        AbstractZangiActivity.startContactInfoACtivity(MainApplication.getMainContext(), true)
    }

    /**
     * Example: entries [{zangi=false, fullNumber="+111"}, {zangi=true, fullNumber="",
     * number="222"}]. The first zangi entry is found, its fullNumber is empty, so cmpNumb becomes
     * "222".
     */
    private fun loadContactAvatar(info: ZangiMessage) {
        // Prefers the first Zangi number, otherwise falls back to the first shared number
        var cmpNumb: String? = ""
        if (info.contactMessageInfo != null && info.contactMessageInfo!!.size > 0) {
            val numbTypes = info.contactMessageInfo!!
            for (i in numbTypes.indices) {
                if (numbTypes[i].zangi == true) {
                    cmpNumb = numbTypes[i].fullNumber
                    // Inside the chosen zangi entry, the short number is the fallback when
                    // fullNumber is null or empty.
                    if (cmpNumb == null || cmpNumb == "") {
                        cmpNumb = numbTypes[i].number
                    }
                    break
                }
            }
            // Reached when no entry is flagged zangi, or the zangi entry had no usable number. It
            // tries the first entry's fullNumber, then its number.
            if (cmpNumb == null || cmpNumb == "") {
                cmpNumb = info.contactMessageInfo!![0].fullNumber
            }
            if (cmpNumb == null || cmpNumb == "") {
                cmpNumb = info.contactMessageInfo!![0].number
            }
        }
        // A name that only repeats the number is not passed to the avatar
        var isContactNoNEedShow = false
        if (cmpNumb != null) {
            // Example: msg "Home +111" with cmpNumb "+111" gives true, so null is passed as the
            // name.
            isContactNoNEedShow = info.msg?.contains(cmpNumb) == true
        }
        // Passes the avatar view, the chosen number, the name (or null), the group flag, and
        // default_contact_avatar as the fallback drawable.
        AvatarLoader.loadAvatar(
            MainApplication.getMainContext(),
            imageAvatar,
            cmpNumb,
            if (isContactNoNEedShow) null else info.msg,
            info.isGroup,
            R.drawable.default_contact_avatar,
            null
        )
    }

    /**
     * Shows or hides the reply preview for this message. The first reply creates the ReplyedView
     * with the given width; later calls reuse it, apply the new width and make it visible again.
     * Heights of the view, its text container and its vertical line are then set from one of two
     * dimension sets, and the container gets top padding.
     */
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>, width: Int) {
        if (message.replyMessage != null) {
            val replyedView: ReplyedView?
            if (outgoingReplyView == null) {
                replyedView = ReplyedView(context, message.replyMessage!!.imageUrl, width)
                outgoingReplyView = replyedView
                replyContainer?.addView(replyedView)
            } else {
                // Reassigning the params makes the view request a new layout with the updated
                // width.
                val p = outgoingReplyView?.layoutParams
                p?.width = width
                outgoingReplyView?.layoutParams = p
                replyedView = outgoingReplyView
                replyedView?.visibility = View.VISIBLE
            }
            val builder = StringBuilder()
            // The Boolean result picks the smile height set; any other result uses the regular
            // reply heights.
            if (SmileGetterItem.parseEmojisResult(message.replyMessage!!.msg, builder)) {
                if ((outgoingReplyView != null) and (outgoingReplyView?.layoutParams != null)) {
                    outgoingReplyView?.layoutParams?.height = (context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt())
                }
                if ((outgoingReplyView != null) and (outgoingReplyView?.titleAndMessageContainer != null) and (outgoingReplyView?.titleAndMessageContainer?.layoutParams != null)) {
                    outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = (context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt())
                }
                if ((outgoingReplyView != null) and (outgoingReplyView?.replyStartVerticalLine != null) and (outgoingReplyView?.replyStartVerticalLine?.layoutParams != null)) {
                    outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height =
                        (context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt())
                }
            } else {
                if ((outgoingReplyView != null) and (outgoingReplyView?.layoutParams != null)) {
                    outgoingReplyView?.layoutParams?.height = (context.resources.getDimension(R.dimen.reply_view_height).toInt())
                }
                if ((outgoingReplyView != null) and (outgoingReplyView?.titleAndMessageContainer != null) and (outgoingReplyView?.titleAndMessageContainer?.layoutParams != null)) {
                    outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = (context.resources.getDimension(R.dimen.reply_view_height).toInt())
                }
                if ((outgoingReplyView != null) and (outgoingReplyView?.replyStartVerticalLine != null) and (outgoingReplyView?.replyStartVerticalLine?.layoutParams != null)) {
                    outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height =
                        (context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt())
                }
            }
            // Applied on every bind that has a reply, so padding removed by an earlier reply-less
            // bind is restored.
            replyContainer?.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            // smilesMap is the helper's spannedCache passed in from updateItem.
            replyedView?.configureView(message, smilesMap)
        } else {
            // If no reply view was ever created there is nothing to hide, and the container keeps
            // its initial padding of 0.
            if (outgoingReplyView != null) {
                outgoingReplyView?.visibility = GONE
                replyContainer?.topPadding = 0
            }
        }
    }
}

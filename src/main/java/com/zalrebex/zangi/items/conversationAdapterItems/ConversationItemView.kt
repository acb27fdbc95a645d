/*
 * Positions its children by hand. updateItem binds a message and lazily creates the name, avatar,
 * reply preview and content item, keeping one content item per class. onMeasure sizes the bubble
 * from the visible children, and onLayout places them, mirrored for RTL. The bubble rectangle is
 * sized in onMeasure, moved in onLayout and painted in dispatchDraw, which draws the shape under
 * the children and lets the item draw its text over them. Children set to GONE take no space.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.MessageSelection
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.pcglobalco.bingotelapp.R

/**
 * One chat row: the day header when the row starts a day, then the bubble. The bubble holds the
 * sender's name (first row of a run in a group), the quoted reply, and the content item that
 * suits the message type (text, picture, video, voice, file, contact). Incoming bubbles sit at the
 * start side, outgoing at the end side; in groups incoming rows keep room for the sender's avatar.
 */
class ConversationItemView(context: Context, private val activity: FragmentActivity?, private val isRtl: Boolean,
                           private val messageHelper: MessageLayoutHelper,
                           private val delegate: ConversationItemDelegate?) : ViewGroup(context) {
    var message: ZangiMessage? = null
    var position = 0
    /**
     * Null means no selection is tracked.
     */
    var _selectionManager: MessageSelection? = null
    var linkMovementMethodClickListener: LinkClickListener? = null
    /** Text searched in the chat; matches in the row's text are highlighted. */
    var searchQuery: String? = null

    /**
     * True only while the selection holds at least one message; a null manager or list counts as
     * not selecting.
     */
    val isInSelectedMode: Boolean
        get() = _selectionManager?.getMessages()?.isNotEmpty() == true

    /**
     * Backing field of the day header, null until sectionNameByDate is first read. onMeasure and
     * onLayout read this field rather than the getter, so they never create the header.
     */
    var _sectionNameByDate: TextView? = null
    val sectionNameByDate: TextView
        get() {
            if (_sectionNameByDate == null) {
                val view = TextView(context)
                view.gravity = Gravity.CENTER
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.conversation_date_text_size).toFloat())
                view.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
                view.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_group_info_background)
                view.setPadding(DensityUtils.dpToPx(8), DensityUtils.dpToPx(2), DensityUtils.dpToPx(8), DensityUtils.dpToPx(2))
                _sectionNameByDate = view
                // Once added, the header joins measure and layout; hiding it is up to the caller.
                addView(view)
            }
            return _sectionNameByDate!!
        }

    private var contactName: TextView? = null
    private var avatar: AvatarImageView? = null
    private var replyView: ReplyedView? = null
    /**
     * Content items keyed by class and reused across binds; the inactive ones stay as GONE
     * children.
     */
    private val items = HashMap<Class<*>, BaseItem>()
    /**
     * The item bound last; it alone is measured, laid out and drawn as the bubble's content.
     */
    private var item: BaseItem? = null
    /**
     * Set by updateItem and read by onLayout to push the bubble past the avatar column.
     */
    private var showsAvatarSpace = false

    private val sideMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bubble_start_end_paddings)
    /**
     * Gap above and below the row and around the header; twice this value also separates the
     * avatar column from the bubble.
     */
    private val rowPadding = DensityUtils.dpToPx(2)
    private val bubblePadding = DensityUtils.dpToPx(6)
    private val avatarSize = DensityUtils.dpToPx(32)
    /**
     * Bubble bounds in this view's coordinates: sized at 0,0 in onMeasure, moved in onLayout,
     * painted in dispatchDraw.
     */
    private val bubble = Rect()
    private var bubbleDrawable: Drawable? = null

    init {
        // ViewGroup sets will-not-draw by default; clearing it keeps this view's own draw pass.
        setWillNotDraw(false)
    }

    /**
     * Null when the bound item is not a video item.
     */
    fun getVideoItem(): VideoItem? = item as? VideoItem

    fun updateItem(message: ZangiMessage, firstInGroup: Boolean, viewType: Int, position: Int, chatId: String?) {
        this.message = message
        this.position = position
        val incoming = message.isIncoming
        bubbleDrawable = ContextCompat.getDrawable(context, if (incoming) R.drawable.conversation_bubble_incoming_shape else R.drawable.conversation_bubble_outgoing_shape)

        // Every incoming group row reserves the avatar column, even when the avatar itself is
        // hidden.
        showsAvatarSpace = incoming && message.isGroup
        // The name and avatar appear only on the first row of a run; later rows keep the empty
        // column, so bubbles in a run line up.
        val nameShown = showsAvatarSpace && firstInGroup
        if (nameShown) {
            messageHelper.bindContactName(contactNameView(), message)
            avatarView().visibility = View.VISIBLE
            avatarView().loadAvatar(message.from, false)
        } else {
            // Safe calls, because these views exist only after a first named row.
            contactName?.visibility = View.GONE
            avatar?.visibility = View.GONE
        }

        bindReply(message)

        // Every other cached item is hidden, so only the one matching this message's type shows.
        val content = itemFor(message)
        for (other in items.values) {
            other.visibility = if (other === content) View.VISIBLE else View.GONE
        }
        item = content
        content.delegate = delegate
        // True for the helper's last message; for example, with 10 messages that is position 9.
        // With no list the size counts as 0, so only position -1 matches.
        val last = position == (messageHelper.getMessages()?.size ?: 0) - 1
        // Items get a no-op listener when none is set, so they are never handed null.
        val links = linkMovementMethodClickListener ?: noLinks
        when (content) {
            is TextItem -> {
                // Passes the name's text width plus both bubble paddings, or 0 when the name is
                // hidden. For example, a 100 px name with 12 px padding passes 124.
                content.setContactNameWith(if (nameShown) contactName!!.paint.measureText(contactName!!.text.toString()).toInt() + bubblePadding * 2 else 0)
                content.updateItem(message, position, messageHelper, false, this, searchQuery, links)
            }
            is ImageItem -> content.updateItem(message, position, messageHelper, last, this, searchQuery, links)
            is VideoItem -> content.updateItem(message, position, messageHelper, last, this, searchQuery, links)
            is FileItem -> content.updateItem(message, position, messageHelper, last, this, searchQuery)
            is VoiceItem -> content.updateItem(message, position, messageHelper, last, this)
            is ContactItem -> content.updateItem(message, position, messageHelper, last, this)
        }
        // A reused row measures its item again for the new message.
        content.requestLayout()
        // The row's own size depends on the new item and children, so it must be measured and
        // drawn again as well.
        requestLayout()
        invalidate()
    }

    /**
     * Images, thumbnails, locations and stickers share ImageItem, and any unlisted type falls back
     * to TextItem.
     */
    private fun itemFor(message: ZangiMessage): BaseItem {
        val type: Class<*> = when (message.msgType) {
            MessageType.IMAGE, MessageType.THUMB_IMAGE, MessageType.LOCATION, MessageType.STICKER -> ImageItem::class.java
            MessageType.VIDEO, MessageType.THUMB_VIDEO -> VideoItem::class.java
            MessageType.VOICE -> VoiceItem::class.java
            MessageType.FILE -> FileItem::class.java
            MessageType.CONTACT -> ContactItem::class.java
            else -> TextItem::class.java
        }
        // The block runs only on the first use of a class, so each item class is added as a child
        // once.
        return items.getOrPut(type) {
            val created = when (type) {
                ImageItem::class.java -> ImageItem(context, false)
                VideoItem::class.java -> VideoItem(context, false)
                VoiceItem::class.java -> VoiceItem(context, false)
                FileItem::class.java -> FileItem(context, false)
                ContactItem::class.java -> ContactItem(context, false)
                else -> TextItem(context, false)
            }
            addView(created)
            created
        }
    }

    /**
     * Hides the preview when there is no reply. Otherwise it creates the preview once, using the
     * first reply's image url and the max item width, then reconfigures it for each message.
     */
    private fun bindReply(message: ZangiMessage) {
        val reply = message.replyMessage
        if (reply == null) {
            replyView?.visibility = View.GONE
            return
        }
        if (replyView == null) {
            val view = ReplyedView(context, reply.imageUrl, BaseItem.getMaxItemWidth())
            // The delegate receives the preview view itself.
            view.setOnClickListener { delegate?.onReplyViewClick(view) }
            replyView = view
            addView(view)
        }
        replyView!!.visibility = View.VISIBLE
        replyView!!.configureView(message, messageHelper.getSpannedCache())
    }

    private fun contactNameView(): TextView {
        if (contactName == null) {
            val view = TextView(context)
            view.maxLines = 1
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.conversation_bubble_contact_name_text_size).toFloat())
            view.setTypeface(null, Typeface.BOLD)
            contactName = view
            addView(view)
        }
        return contactName!!
    }

    private fun avatarView(): AvatarImageView {
        if (avatar == null) {
            val view = AvatarImageView(context)
            // The message is read at click time, so a reused row reports its current message.
            view.setOnClickListener { message?.let { delegate?.onAvatarTaped(it) } }
            avatar = view
            addView(view)
        }
        return avatar!!
    }

    /**
     * A child counts only when it has been created and is not GONE; an INVISIBLE child still takes
     * space.
     */
    private fun shown(view: View?) = view != null && view.visibility != View.GONE

    /**
     * The width always takes the full given size. The height is both row paddings, plus the header
     * when shown, plus the taller of the bubble and the avatar.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // An UNSPECIFIED height lets children take their natural height.
        val wrap = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // The content and name may be at most the shared max item width wide.
        val maxInner = MeasureSpec.makeMeasureSpec(BaseItem.getMaxItemWidth(), MeasureSpec.AT_MOST)
        var height = rowPadding * 2
        if (shown(_sectionNameByDate)) {
            _sectionNameByDate!!.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), wrap)
            height += _sectionNameByDate!!.measuredHeight + rowPadding * 2
        }
        var bubbleWidth = 0
        var bubbleHeight = 0
        // The item sets the bubble's base size; with no item the bubble starts at 0×0.
        item?.let {
            it.measure(maxInner, wrap)
            bubbleWidth = it.measuredWidth
            bubbleHeight = it.measuredHeight
        }
        if (shown(contactName)) {
            contactName!!.measure(maxInner, wrap)
            // The name widens the bubble when it is wider than the content. For example, with
            // content 200 px, a 220 px name and 12 px padding, the bubble becomes 244 px.
            bubbleWidth = Math.max(bubbleWidth, contactName!!.measuredWidth + bubblePadding * 2)
            bubbleHeight += contactName!!.measuredHeight + bubblePadding
        }
        if (shown(replyView)) {
            // A reply forces at least the reply minimum width. The reply is measured after the
            // name, so its exact width includes any widening by the name; the item was measured
            // earlier and is not widened to match.
            bubbleWidth = Math.max(bubbleWidth, BaseItem.getReplyItemMinWidth())
            replyView!!.measure(MeasureSpec.makeMeasureSpec(bubbleWidth - bubblePadding * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(context.resources.getDimensionPixelOffset(R.dimen.reply_view_height), MeasureSpec.EXACTLY))
            bubbleHeight += replyView!!.measuredHeight + bubblePadding
        }
        if (shown(avatar)) {
            avatar!!.measure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY))
        }
        bubble.set(0, 0, bubbleWidth, bubbleHeight)
        // The avatar adds height only when it is taller than the bubble, as on a short one-line
        // bubble.
        setMeasuredDimension(width, height + Math.max(bubbleHeight, if (shown(avatar)) avatarSize else 0))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var y = rowPadding
        if (shown(_sectionNameByDate)) {
            val section = _sectionNameByDate!!
            // The header is centred horizontally in the row.
            val x = (width - section.measuredWidth) / 2
            section.layout(x, y + rowPadding, x + section.measuredWidth, y + rowPadding + section.measuredHeight)
            y += section.measuredHeight + rowPadding * 2
        }
        // With no message, the bubble is placed as if incoming.
        val start = message?.isIncoming ?: true
        // Incoming group rows add the avatar size plus two row paddings to the side margin.
        val inset = sideMargin + if (showsAvatarSpace) avatarSize + rowPadding * 2 else 0
        // The bubble sits on the start side when incoming in LTR or outgoing in RTL. For example,
        // width 1080, inset 40 and bubble 500 on the end side give a left edge of 540.
        val bubbleLeft = if (start != isRtl) inset else width - inset - bubble.width()
        // offsetTo moves the rectangle measured earlier without changing its size.
        bubble.offsetTo(bubbleLeft, y)
        // The name, then the reply, then the item are stacked from the bubble's top; the name and
        // reply are padded inside the bubble, the item is not.
        var inner = y
        if (shown(contactName)) {
            contactName!!.layout(bubbleLeft + bubblePadding, inner + bubblePadding, bubbleLeft + bubblePadding + contactName!!.measuredWidth, inner + bubblePadding + contactName!!.measuredHeight)
            inner += bubblePadding + contactName!!.measuredHeight
        }
        if (shown(replyView)) {
            replyView!!.layout(bubbleLeft + bubblePadding, inner + bubblePadding, bubbleLeft + bubblePadding + replyView!!.measuredWidth, inner + bubblePadding + replyView!!.measuredHeight)
            inner += bubblePadding + replyView!!.measuredHeight
        }
        item?.let {
            // The item aligns to the bubble edge on the bubble's own side, so content narrower
            // than the bubble hugs that side.
            val itemLeft = if (start != isRtl) bubbleLeft else bubble.right - it.measuredWidth
            it.layout(itemLeft, inner, itemLeft + it.measuredWidth, inner + it.measuredHeight)
        }
        if (shown(avatar)) {
            // The avatar sits in the outer column on the start side of the screen and is
            // bottom-aligned with the bubble.
            val avatarLeft = if (isRtl) width - sideMargin - avatarSize else sideMargin
            avatar!!.layout(avatarLeft, bubble.bottom - avatarSize, avatarLeft + avatarSize, bubble.bottom)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The shape is painted before the children so it lies beneath them, and only when there is
        // content.
        if (item != null) {
            bubbleDrawable?.bounds = bubble
            bubbleDrawable?.draw(canvas)
        }
        super.dispatchDraw(canvas)
        // Runs after the children, so the item's text is drawn on top of them.
        item?.drawText(canvas)
    }

    /**
     * Listener that ignores every tap, used when no listener is set.
     */
    private val noLinks = object : LinkClickListener {
        override fun onLinkClicked(view: View?, link: String?, position: Int) {
        }
    }
}

/*
 * Builds a chat list row in code and fills it from a Conversation. The row holds the avatar, a
 * column with the name and last message that takes the spare width, and a right column with the
 * date and unread badge. configureItem reads searchKey and mTypingObjectInfo, so both must be set
 * before it runs to have any effect. Long presses go to delegate; setItemSelected changes only the
 * selected state and the background.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageFileHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.pcglobalco.bingotelapp.R

/**
 * One row of the chat list: avatar, the chat's name (the search text highlighted), its last
 * message or "typing…", the time of the last update and the count of unread messages.
 */
class ConversationListItem(context: Context) : LinearLayout(context) {

    /**
     * The host's long-press hook. It receives the row, whose conversation tells which chat was
     * pressed.
     */
    interface ItemDelegate {
        fun onItemLongClick(item: ConversationListItem)
    }

    /**
     * Only configureItem sets this; it stays null until the row is first bound.
     */
    var conversation: Conversation? = null
        private set
    var delegate: ItemDelegate? = null
    /**
     * Read only while configureItem runs, so a new key shows after the next bind.
     */
    var searchKey: String? = null
    /** Who is typing now; a row whose chat it is shows "typing…" in place of the last message. */
    var mTypingObjectInfo: TypingObject? = null

    val avatarView = AvatarImageView(context)
    val nameView = TextView(context)
    val lastMessageView = TextView(context)
    val dateView = TextView(context)
    val unreadCountView = TextView(context)

    init {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = resources.getDimensionPixelSize(R.dimen.searched_conv_item_height)
        val padding = resources.getDimensionPixelSize(R.dimen.searched_conv_item_avatar_padding_start)
        setPadding(padding, 0, padding, 0)
        val avatarSize = resources.getDimensionPixelSize(R.dimen.searched_conv_item_avatar_width_height)
        // The avatar is a square of the dimen size, separated from the text by the same padding
        // the row keeps at its sides.
        addView(avatarView, LayoutParams(avatarSize, avatarSize).apply { marginEnd = padding })

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        nameView.setSingleLine(true)
        nameView.ellipsize = TextUtils.TruncateAt.END
        nameView.setTypeface(nameView.typeface, Typeface.BOLD)
        lastMessageView.setSingleLine(true)
        lastMessageView.ellipsize = TextUtils.TruncateAt.END
        texts.addView(nameView)
        texts.addView(lastMessageView)
        // Width 0 with weight 1 gives the text column all the space the avatar and side column
        // leave. Long names then ellipsize instead of pushing the date out.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        val side = LinearLayout(context)
        side.orientation = VERTICAL
        side.gravity = Gravity.END
        unreadCountView.setTextColor(Color.WHITE)
        unreadCountView.gravity = Gravity.CENTER
        // A 20dp floor keeps a one-digit badge from shrinking to the width of its digit.
        unreadCountView.minWidth = DensityUtils.dpToPx(20)
        unreadCountView.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        side.addView(dateView)
        side.addView(unreadCountView)
        addView(side, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = padding })

        // Returning true consumes the long press even when there is no delegate, so no click
        // follows it.
        setOnLongClickListener {
            delegate?.onItemLongClick(this)
            true
        }
    }

    fun configureItem(conversation: Conversation) {
        this.conversation = conversation
        val name = MessageFileHelper.getConversationDisplayName(context, conversation)
        MediaUtils.setHighlightedText(nameView, name, searchKey, TextView.BufferType.SPANNABLE)
        val typing = mTypingObjectInfo
        // Only a typing object for this chat's jid replaces the last message; one for another chat
        // leaves the last message shown.
        if (typing != null && typing.jid == conversation.conversationJid) {
            lastMessageView.setText(R.string.subtitle_typing)
        } else {
            // Falls back from the styled text to the plain text, then to an empty string, so a
            // reused row never keeps the previous chat's text.
            lastMessageView.text = conversation.lastMessageSpanable ?: conversation.lastMessage ?: ""
        }
        // A date of 0 or less shows no time at all.
        dateView.text = if (conversation.lastUpdateDate > 0) TimeFormatter.formatRelativeDate(context, conversation.lastUpdateDate) else ""
        if (conversation.unreadSmsCount > 0) {
            unreadCountView.text = conversation.unreadSmsCount.toString()
            unreadCountView.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE lets the side column shrink to the width of the date.
            unreadCountView.visibility = View.GONE
        }
        avatarView.loadAvatar(conversation.conversationJid, conversation.isGroup)
    }

    fun setItemSelected(selected: Boolean) {
        // Sets the view's selected state as well as the background, so drawables that depend on
        // state follow the selection too.
        isSelected = selected
        setBackgroundColor(if (selected) ContextCompat.getColor(context, R.color.shared_media_selected_background_color) else Color.TRANSPARENT)
    }
}

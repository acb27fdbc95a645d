package com.zalrebex.zangi

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import android.text.Spannable
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.items.conversationAdapterItems.TextItem
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.ReplyedView
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Callbacks that conversation rows forward to their host. Each one gets the row's adapter position
 * and its MessageHolder.
 */
interface ConversationItemDelegate {
    // Rows drawn on a MessageHolder (the MessageRow*Items); a host that draws none of them keeps
    // these empty bodies.
    fun onMessageClick(position: Int, holder: ConversationAdapter.MessageHolder) {}
    fun onMessageLongClick(position: Int, holder: ConversationAdapter.MessageHolder, message: ZangiMessage) {}
    /**
     * The view argument is the child view within the row that received the click.
     */
    fun onMessageViewClick(position: Int, holder: ConversationAdapter.MessageHolder, message: ZangiMessage, view: View) {}
    fun onMessageRetry(position: Int, holder: ConversationAdapter.MessageHolder) {}
    fun loadAvatar(avatar: AvatarImageView, message: ZangiMessage) {}
    fun bindMessageViews(message: ZangiMessage, avatar: TextView, userAvatar: SimpleDraweeView,
                         messageBackground: TextView, messageContainer: LinearLayout,
                         holder: ConversationAdapter.MessageHolder, position: Int) {}
    fun loadImage(s: String, contactImageView: ImageView) {}
    /** A holder row finished binding the message at position. */
    fun onMessageBound(position: Int, message: ZangiMessage) {}

    // Rows drawn by ConversationItemView report with the row itself instead of a MessageHolder.
    fun bubbleClick(position: Int, item: ConversationItemView, message: ZangiMessage)
    fun mediaImageClick(position: Int, item: ConversationItemView, message: ZangiMessage, view: View)
    fun itemsOnClickFunctionality(position: Int, item: ConversationItemView)
    fun itemsOnLongClickFunctionality(position: Int, item: ConversationItemView)
    /** A text row with a link asks the host for the link's preview, which it fills into textItem. */
    fun callLoadLinkInfo(message: ZangiMessage, messageText: Spannable, textItem: TextItem, item: ConversationItemView, position: Int)
    fun onReplyViewClick(replyedView: ReplyedView)
    fun onAvatarTaped(message: ZangiMessage)
}

package com.zalrebex.zangi

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.AvatarImageView
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Callbacks that conversation rows forward to their host. Each one gets the row's adapter position
 * and its MessageHolder.
 */
interface ConversationItemDelegate {
    fun onMessageClick(position: Int, holder: ConversationAdapter.MessageHolder)
    fun onMessageLongClick(position: Int, holder: ConversationAdapter.MessageHolder, message: ZangiMessage)
    /**
     * The view argument is the child view within the row that received the click.
     */
    fun onMessageViewClick(position: Int, holder: ConversationAdapter.MessageHolder, message: ZangiMessage, view: View)
    fun onMessageRetry(position: Int, holder: ConversationAdapter.MessageHolder)
    fun loadAvatar(avatar: AvatarImageView, message: ZangiMessage)
    fun bindMessageViews(message: ZangiMessage, avatar: TextView, userAvatar: SimpleDraweeView,
                         messageBackground: TextView, messageContainer: LinearLayout,
                         holder: ConversationAdapter.MessageHolder, position: Int)
    fun loadImage(s: String, contactImageView: ImageView)
}

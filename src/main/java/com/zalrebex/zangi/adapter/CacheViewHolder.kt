/*
 * Shows one conversation's cache row: a spinner while its size is unknown, or the formatted size
 * with the conversation's name and avatar. The view references are read once from the
 * CacheItemView in init. bindSize chooses between spinner and size, then finds the Conversation in
 * the shared map, or in storage when the map has no entry. It hands that Conversation to
 * bindConversation, which picks the avatar source.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.MessageFileHelper
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R

/**
 * conversationMap is the adapter's map, keyed by jid, and bindSize reads it without a null check.
 */
class CacheViewHolder(itemView: CacheItemView,
                      private val conversationMap: HashMap<String, Conversation>?)
    : RecyclerView.ViewHolder(itemView)
{
    private val avatar: AvatarImageView?
    private val userName: SimpleTextView?
    private val cacheSize: SimpleTextView?
    private val progress: ProgressBar?
    private val groupIcon: AvatarImageView?

    init {
        this.avatar = itemView.getAvatar()
        this.userName = itemView.getUserName()
        this.cacheSize = itemView.getCacheSize()
        this.progress = itemView.getProgress()
        this.groupIcon = itemView.getGroupIcon()
    }

    fun bindSize(context: Context, size: ConversationSize?) {
        if (size == null) {
            cacheSize?.visibility = View.GONE
            progress?.visibility = View.VISIBLE
        } else {
            cacheSize?.visibility = View.VISIBLE
            progress?.visibility = View.GONE
            cacheSize?.text = PhoneUtils.formatFileSize(size.total)
            // On a map miss the conversation is loaded from storage by jid. The result is not
            // written back to the map, so each later bind of that jid loads it again.
            if (conversationMap!![size.jid] == null) {
                bindConversation(context, Engine.getInstance().storageService.getConversationByJid(size.jid), avatar, userName, groupIcon)
            } else {
                bindConversation(context, conversationMap[size.jid], avatar, userName, groupIcon)
            }
        }
    }

    fun bindConversation(context: Context?, conversation: Conversation?,
                         avatar: AvatarImageView?, userName: SimpleTextView?, groupIcon: AvatarImageView?) {
        val displayName = MessageFileHelper.getConversationDisplayName(context, conversation)
        userName?.text = displayName

        // A missing conversation or a system message gets the app icon and no group badge, and
        // returning here skips the contact lookup.
        if (conversation == null || conversation.isSystemMessage) {
            groupIcon?.visibility = View.GONE
            avatar?.imageResource = R.drawable.zangi_icon
            return
        }

        val target = conversation.displayNumber
        val zangiContact = Engine.getInstance().contactService.getContactByNumber(target)

        // A matching contact takes priority over the group flag: its extId drives the avatar and
        // the contact is stored on the conversation object.
        if (zangiContact != null) {
            this.avatar?.loadAvatar(zangiContact.extId)
            groupIcon?.visibility = View.GONE
            conversation.zangiContact = zangiContact
        } else if (conversation.isGroup) {
            groupIcon?.visibility = View.VISIBLE
            this.avatar?.loadAvatar(conversation.displayNumber, true)
        } else {
            groupIcon?.visibility = View.GONE
            this.avatar?.loadAvatar(conversation.displayNumber, false)
        }
    }
}

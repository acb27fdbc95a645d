/*
 * Shows one contact or chat avatar in a horizontal list, in a 44dp-high vertical LinearLayout
 * holding a 30dp image built at construction. configureItem fills the image from a ContactItem.
 * With no conversation, it loads the contact's profile picture suffix or first phone number. With
 * a conversation, fillChatContact picks a group, personal or number-based avatar and may cache the
 * contact and display name on the conversation. A tap reports the position from the last
 * configureItem call to the weakly held delegate.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalrebex.zangi.DensityUtils.toPx
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.ContactItem
import com.zalrebex.zangi.utils.MessageFileHelper
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

class ForwardHorizontalListItem(context: Context) : LinearLayout(context) {

    /**
     * Implemented by the list's owner; receives the position most recently given to configureItem,
     * not a position fixed when the view was made.
     */
    interface AvatarClickListener {
        fun onAvatarClick(position: Int)
    }

    private lateinit var avatarImageView: ImageView

    /**
     * Overwritten on every configureItem, so a recycled view reports its current slot when
     * clicked.
     */
    private var position = 0

    /**
     * Held weakly so this view does not keep its listener alive; once the listener is collected,
     * or if it was never set, taps do nothing.
     */
    var delegate: WeakReference<AvatarClickListener>? = null

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(wrapContent, toPx(44))

        createAvatarImageView()
    }

    private fun createAvatarImageView() {
        avatarImageView = ImageView(context)
        avatarImageView.id = R.id.avatar_icon
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        avatarImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // A 30dp square plus 7dp top and bottom margins gives exactly the 44dp row height set in
        // init; the 6dp side margins make the item 42dp wide.
        val layoutParams = LayoutParams(toPx(30), toPx(30))
        layoutParams.leftMargin = toPx(6)
        layoutParams.rightMargin = toPx(6)
        layoutParams.topMargin = toPx(7)
        layoutParams.bottomMargin = toPx(7)
        layoutParams.gravity = Gravity.CENTER
        avatarImageView.layoutParams = layoutParams

        avatarImageView.setOnClickListener {
            // The position is read when the tap happens, so later configureItem calls take effect
            // without re-registering the listener.
            delegate?.get()?.onAvatarClick(position)
        }

        addView(avatarImageView)
    }

    fun configureItem(item: ContactItem, position: Int) {
        this.position = position
        // If both conversation and contact are null, nothing is loaded and the image keeps
        // whatever it showed before.
        if (item.conversation == null) {
            item.contact?.let {
                // Avatar source: profile picture suffix, else the contact's first number
                val ppUri = if (!TextUtils.isEmpty(it.ppUriSuffix)) {
                    it.ppUriSuffix
                } else if (it.numbers != null) {
                    val numbers = it.numbers
                    // Example: with an empty fullNumber and number present, the avatar key is the
                    // number with its plus sign handled against the device zip code; an empty list
                    // gives a null key.
                    if (numbers!!.size > 0) {
                        if (!TextUtils.isEmpty(numbers!![0].fullNumber)) {
                            numbers!![0].fullNumber
                        } else if (!TextUtils.isEmpty(numbers!![0].number)) {
                            PhoneUtils.stripPlusSign(numbers!![0].number, PhoneUtils.getZipCode(), true)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
                AvatarLoader.loadAvatar(context, avatarImageView, ppUri, it.name, false, R.drawable.ic_default_contact_avatar, null)
            }
        } else {
            fillChatContact(item.conversation!!)
        }
    }

    private fun fillChatContact(conversation: Conversation) {
        // System-message conversations skip avatar loading entirely but still reach the
        // display-name step below.
        if (!conversation.isSystemMessage) {
            val contactService = Engine.getInstance().getContactService()
            // Looked up before the branches, but only used in the non-group, non-personal case.
            val contact = contactService.getContact(conversation.displayNumber)
            if (conversation.isGroup) {
                val group = conversation.zangiGroup
                AvatarLoader.loadAvatar(context, avatarImageView, group?.filedUid,null, true, R.drawable.group_chat_default_avatar)
            } else if (conversation.isPersonal) {
                val profileService = Engine.getInstance().profileService
                // With no current profile the method returns here, so the display name below is
                // not filled either.
                if (profileService.currentProfile == null) {
                    return
                }
                if (!TextUtils.isEmpty(conversation.e164number)) {
                    AvatarLoader.loadAvatar(context, avatarImageView, conversation.e164number,null, false, R.drawable.ic_default_contact_avatar)
                } else {
                    avatarImageView.setImageResource(R.drawable.ic_default_contact_avatar)
                }
            } else if (contact != null) {
                if (!TextUtils.isEmpty(conversation.e164number)) {
                    AvatarLoader.loadAvatar(context, avatarImageView, conversation.e164number,null, false, R.drawable.ic_default_contact_avatar)
                }
                // Caches the looked-up contact on the conversation for later users of it.
                conversation.zangiContact = contact
            } else {
                if (!TextUtils.isEmpty(conversation.e164number)) {
                    AvatarLoader.loadAvatar(context, avatarImageView, conversation.e164number,null, false, R.drawable.ic_default_contact_avatar)
                }
            }
        }
        // Only computed when missing, so repeated configureItem calls reuse the stored name.
        if (conversation.conversationName == null) {
            conversation.conversationName = MessageFileHelper.getConversationDisplayName(context, conversation)
        }
    }
}

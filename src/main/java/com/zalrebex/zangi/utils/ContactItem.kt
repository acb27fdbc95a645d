package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation

/**
 * A row of the forward and transfer pickers: a contact or a chat to send to, or a title, search or
 * new-contact row; title is the row's text where it has no contact. numbers holds the contact's
 * numbers picked so far.
 */
class ContactItem(var id: Long, var contact: ZangiContact?, var conversation: Conversation?, var type: ForwardItemType, var title: String?, var isSelected: Boolean) {

    /**
     * Filled after construction as numbers are picked; rows without a contact keep it empty.
     */
    val numbers: MutableList<String> = ArrayList()

    enum class ForwardItemType {
        // Order matters: ordinals serve as view types, so inserting or reordering shifts every
        // mapping. 6 is SEARCH_TYPE; 7 or a negative gives null.
        TITLE_TYPE, CREATE_CONTACT_TYPE, PERSONAL_TYPE, FAVORITE_TYPE, CHAT_TYPE, CONTACT_TYPE, SEARCH_TYPE;

        companion object {
            /** The type whose ordinal a list used as view type; null when out of range. */
            fun fromOrdinal(ordinal: Int): ForwardItemType? = values().getOrNull(ordinal)
        }
    }
}

package com.zalrebex.zangi.enums

/**
 * What the contact info screen does with the number picked for a contact: call (free, video, paid
 * or call-back), message, chat background, favourite, invite, or start a group.
 */
enum class ContactAction {
    /**
     * Ordinals follow declaration order; put new actions at the end if ordinals are kept.
     */
    FREE_CALL,
    FREE_VIDEO_CALL,
    CALL_OUT,
    MESSAGE,
    CALL_BACK,
    CHAT_BACKGROUND,
    ADD_TO_FAVORITE,
    INVITE,
    CREATE_GROUP
}

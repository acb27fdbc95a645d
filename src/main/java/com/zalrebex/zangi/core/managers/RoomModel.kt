/*
 * Listener interface that RoomManager notifies about the current group; every callback has an
 * empty default, so implementers override only what they need.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.sms.Conversation

interface RoomModel {

    fun destroy() {}

    fun onMembersChanged() {}

    fun infoChanged(conversation: Conversation) {}

    fun requestFaild(command: GroupCommand, jid: String, number: String?) {}

    fun rollChanged(jid: String) {}

    fun requestResponce(
        command: GroupCommand,
        conversation: Conversation,
        number: String?
    ) {
    }
}

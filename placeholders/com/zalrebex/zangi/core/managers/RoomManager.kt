// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.sms.Conversation

object RoomManager {
    fun response(conversation: Conversation, command: GroupCommand, id: String) {}
    fun infoChanged(conversation: Conversation) {}
    fun membersChanged(conversation: Conversation) {}
}

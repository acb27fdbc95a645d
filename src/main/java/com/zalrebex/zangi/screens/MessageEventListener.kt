/*
 * Declares the callbacks a screen implements to hear about messaging events: readiness,
 * registration changes, conversation updates, incoming instant and regular messages, transfer
 * progress, notifications, and the delivery, read and delete state of messages. No method has a
 * default body, so an implementer must supply all of them.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatMessageService

interface MessageEventListener {
    fun onReady();
    fun onRegistrationEvent(args: ZangiRegistrationEventArgs)
    fun onConversationUpdated(conversation: Conversation, value: String)
    fun onInstantMessage(message: InstantMessage)
    fun onMessage(message: ZangiMessage)
    fun onMessageWithText(message: ZangiMessage, status: String)
    fun onStatusChanged(transferState: ChatMessageService.TransferState, progress: Int, error: String)
    fun onText(callID: String)
    fun onNotification(peerNumber: String, info: String, number: String)
    fun onNotificationWithId(JID: String, displayName: String, number: String, readState: Int)
    /**
     * Carries the delivered flag together with the message, unlike onMessageDelivered, which
     * passes only the message.
     */
    fun onMessageStatus(delivered: Boolean, message: ZangiMessage)
    fun onMessageDelivered(msg: ZangiMessage)
    fun onMessageDeliveredWith(message: ZangiMessage, status: String)
    fun onError(error: String)
    fun onRefresh()
    fun onMessageRead(message: ZangiMessage)
    fun onMessageDeleted(message: ZangiMessage)

}

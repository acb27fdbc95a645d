/*
 * Implements MessageManager by splitting calls two ways. Requests that read or change data go to
 * services reached through Engine.getInstance(), such as messaging, storage, configuration and
 * profile. Event callbacks are relayed to a MessageEventListener held through a weak reference.
 * setView must be called before any relayed event can reach a listener; until then, or after the
 * listener has been collected, those callbacks do nothing. Several methods check
 * ActiveConversation so that events for the open chat reach the screen, while others only flag the
 * conversation as changed.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatMessageService
import com.zalrebex.zangi.core.services.impl.MessageManager
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.screens.ConversationHolder.ActiveConversation
import com.zalrebex.zangi.screens.utils.BaseImageLoader
import java.lang.ref.WeakReference

class ConversationPresenter : MessageManager {
    /**
     * Held weakly so the presenter does not keep the screen alive; every relay reads it with get()
     * and drops the event when either the reference or its target is null.
     */
    private var view: WeakReference<MessageEventListener>? = null
    private var logTag: String = "ConversationPresenter"

    override fun loadConversation(jid: String?) {
        Engine.getInstance().servicesK.updateConversation(jid)
    }

    override fun removeConversation(jid: String) {
        // Only an active conversation is marked seen; for any other jid the call does nothing at
        // all.
        if (ActiveConversation.isActive(jid)) {
            Engine.getInstance().messagingService.markConversationSeen(jid, false)
            AppLogger.logInfo(logTag, "sendMessagesSeen")
        }
    }

    override fun sendTypingStatus(isTyping: Boolean, conversationJid: String?, action: Int) {
        Engine.getInstance().messagingService.sendTypingStatus(isTyping, conversationJid, action)
    }

    override fun updateMessageState(status: Boolean, message: ZangiMessage) {
        view?.get()?.onMessageStatus(status, message)
    }

    override fun removeChat(msgId: String) {
        view?.get()?.onText(msgId)
    }

    override fun markAsDelivered(message: ZangiMessage) {
        view?.get()?.onMessageRead(message)
    }

    override fun markAsRead(message: ZangiMessage) {
        // The listener hears about the message only when the open conversation's jid equals
        // message.chat; with no open conversation the left side is null, which matches only a
        // message whose chat is also null.
        val activeConversation = ActiveConversation.current()
        if (activeConversation?.conversationJid == message.chat) {
            view?.get()?.onMessageDelivered(message)
        }

        // The changed flag is set whether or not the message belonged to the open chat.
        ActiveConversation.markChanged(true)
    }

    override fun markAsFailed(message: ZangiMessage?) {
        // A null message is only logged; a non-null message with a null chat is forwarded with an
        // empty string as its chat.
        if (message != null) {
            view?.get()?.onMessageWithText(message, message.chat ?: "")
        } else {
            AppLogger.logError(logTag, "updateConversationWithMessage -> message is null")
        }
    }

    override fun retryMessage(message: ZangiMessage?) {
        // Same null handling as markAsFailed, but relayed to onMessageDeliveredWith.
        if (message != null) {
            view?.get()?.onMessageDeliveredWith(message, message.chat ?: "")
        } else {
            AppLogger.logError(logTag, "updateConversationWithMessage -> message is null")
        }
    }

    override fun updateConversationTitle(conversation: Conversation, action: String) {
        view?.get()?.onConversationUpdated(conversation, action)
    }

    override fun updateStatus(conversationId: String, msgId: String, status: String?, msgType: Int) {
        view?.get()?.onNotificationWithId(conversationId, msgId, status ?: "", msgType)
    }

    override fun updateContact(status: String?, msgId1: String, msgId2: String) {
        view?.get()?.onNotification(status ?: "", msgId1, msgId2)
    }

    override fun clearAll() {
        view?.get()?.onRefresh()
    }

    override fun findMessage(id: String?): ZangiMessage? {
        return Engine.getInstance().storageService.getMessageById(id)
    }

    override fun createMessage(text: String?, conversation: String?, filepath: String?, isGroup: Boolean, latlon: Map<String, Int>?, reply: ZangiMessage?, snapMode: Boolean): ZangiMessage? {
        // The argument order changes here: conversation is passed before text to
        // createOutgoingMessage.
        return Engine.getInstance().messagingService.createOutgoingMessage(conversation, text, filepath, isGroup, latlon, reply, snapMode)
    }

    override fun createRelatedMessage(location: String, isGroup: Boolean, msg: String, reply: ZangiMessage?): ZangiMessage? {
        // The msg argument is passed on as the text.
        return Engine.getInstance().messagingService.createMessageInCurrentConversation(location, isGroup, msg, reply)
    }

    override fun sendAttachment(message: ZangiMessage, filepath: String?, context: Context, reply: ZangiMessage?) {
        // The thumbnail is read from the shared image cache and then evicted, so the message keeps
        // the bitmap reference while the cache no longer holds it; with a null filepath no
        // thumbnail is set but the file is still sent.
        val imageCache = BaseImageLoader.getCache()
        if (filepath != null) {
            message.cachedThumb = imageCache.getBitmap(filepath)
            imageCache.removeBitmap(filepath)
        }

        Engine.getInstance().messagingService.sendFile(message, reply)
    }

    override fun updateConversationWithMessage(message: ZangiMessage, replacedMessage: ZangiMessage?) {
        Engine.getInstance().messagingService.sendFileMessage(message, replacedMessage)
    }

    override fun markMessage(key: String, isGroup: Boolean, message: ZangiMessage?) {
        Engine.getInstance().messagingService.sendToCurrentConversation(key, isGroup, message)
    }

    override fun onRegistrationEvent(data: ZangiRegistrationEventArgs?) {
        data?.let { view?.get()?.onRegistrationEvent(it) }
    }

    override fun onServerResponse(state: ChatMessageService.TransferState, responseCode: Int, msgId: String) {
        view?.get()?.onStatusChanged(state, responseCode, msgId)
    }

    override fun saveInstantMessage(onlineStatus: InstantMessage) {
        view?.get()?.onInstantMessage(onlineStatus)
    }

    /**
     * Passing null detaches the screen, after which all relayed events are dropped.
     */
    fun setView(view: WeakReference<MessageEventListener>?) {
        this.view = view
    }

    fun getLogTag(): String {
        return this.logTag
    }

    override fun deleteConversation(conversationJid: String?) {
        view?.get()?.onError(conversationJid ?: "")
    }

    override fun saveIncompleteText(conversation: Conversation?, text: CharSequence?, callback: ((String) -> Unit)?) {
        // Runs on the shared executor so the storage write stays off the caller's thread; the
        // callback is posted back through the main handler. Nothing happens when the conversation
        // is null, its jid is null or empty, or the text equals the stored incompleteText. For
        // example, stored "hi" and typed "hi" skip the write, the callback and the notification.
        MainApplication.getExecutor().execute(
            Runnable {
                if (conversation != null && !TextUtils.isEmpty(conversation.conversationJid)) {
                    // Null text is treated as empty, so clearing the field saves "" rather than
                    // leaving the old draft.
                    val currentText = text?.toString() ?: ""
                    if (!TextUtils.equals(conversation.incompleteText, currentText)) {
                        conversation.incompleteText = currentText
                        AppLogger.logDebug(getLogTag(), "__setIncompleteText__  SET  jid = " + conversation.conversationJid + " setIncompleteText = " + currentText)
                        Engine.getInstance().storageService.updateConversationText(conversation.conversationFildId, currentText, conversation.conversationJid)
                        MainApplication.getMainHandler().post(Runnable {
                            // The non-null assertion relies on the jid having passed the isEmpty
                            // check at the start of the task.
                            callback?.invoke(conversation.conversationJid!!)
                        })
                        // A CONVERSATION_CHANGED notification carries the jid as an intent extra,
                        // so other screens can tell which conversation's draft changed.
                        val data = Intent()
                        data.putExtra("com.pcglobalco.bingotelapp.c_jid", conversation.conversationJid)
                        Notifications.postNotification(Notifications.NotificationId.CONVERSATION_CHANGED, data)
                    }
                }
            }
        )
    }

    override fun getMessages(conversationJid: String?, pageSize: Int, limitType: Int, lastMessageId: Long?): List<ZangiMessage>? {
        // A null jid returns null rather than an empty list; callers must handle both.
        if (conversationJid == null) {
            return null
        }
        // Without lastMessageId the first page is loaded; with one, paging continues after that id
        // using the same pageSize and limitType.
        return if (lastMessageId == null) {
            Engine.getInstance().storageService.getMessages(conversationJid, pageSize, limitType)
        } else {
            Engine.getInstance().storageService.getMessagesAfter(conversationJid, pageSize, limitType, lastMessageId)
        }
    }

    override fun countUnread(conversationJid: String?): Int {
        // A null jid counts as zero unread without touching storage.
        if (conversationJid == null) {
            return 0
        }
        val value = Engine.getInstance().storageService.countUnread(conversationJid)
        return value
    }

    override fun getCurrentConversation(): Conversation? {
        val value = ActiveConversation.current()
        return value
    }

    override fun setMembers(jid: String, chatMember: List<ChatMember>) {
        // Members are applied only when jid is the open conversation. onReady is still called when
        // the current conversation or its group is null.
        if (ActiveConversation.currentConversationJid() == jid) {
            val currentConversation = getCurrentConversation()
            if (currentConversation != null) {
                currentConversation.zangiGroup?.setActualMembers(chatMember)
            }
            view?.get()?.onReady()
        }
    }

    override fun deleteMessage(messageRecived: ZangiMessage?) {
        // Despite the name, this handles an arriving message: a null one is logged and returns
        // before the changed flag is set.
        if (messageRecived != null) {
            AppLogger.logInfo(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived=" + messageRecived.msgId)
        } else {
            AppLogger.logError(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived = is Null")
        }
        if (messageRecived == null) return
        val currentConversation = ActiveConversation.current()
        // The view receives the message only for an open conversation that is not new and whose
        // jid matches. Otherwise, when the chat sound setting is true, the profile service cache
        // is cleared.
        if (currentConversation != null && !currentConversation.isNew && currentConversation.conversationJid == messageRecived.chat) {
            AppLogger.logInfo(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived conversation dont know =" + messageRecived.msgId)
            view?.get()?.onMessage(messageRecived)
        } else {
            AppLogger.logInfo(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived conversation not opened=" + messageRecived.msgId)
            if (Engine.getInstance().configurationService.getBoolean(AppConstants.chatSettingsSoundKey, false)) {
                Engine.getInstance().profileService.clearCache()
            }
        }
        // Reached for every non-null message on both branches.
        ActiveConversation.markChanged(true)
    }

    override fun onMessageUpdated(message: ZangiMessage) {
        view?.get()?.onMessageDeleted(message)
    }

    override fun findConversation(number: String): Conversation? {
        return Engine.getInstance().storageService.findConversation(number)
    }

    override fun saveConversation(conversation: Conversation?) {
        Engine.getInstance().storageService.saveConversation(conversation)
    }
}

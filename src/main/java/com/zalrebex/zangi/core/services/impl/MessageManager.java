/*
 * Declares what the conversation screen and the chat service call on each other. Methods are keyed
 * by a conversation jid, a message id string or a ZangiMessage object. Results come back as return
 * values, except in saveIncompleteText, which reports through a callback that takes a String.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;

import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The open conversation's side of messaging (ConversationPresenter): ChatMessageService hands it
 * message, status and group events for the screen, and the screen asks it for messages.
 */
public interface MessageManager {
    void loadConversation(String jid);

    void removeConversation(String jid);

    void sendTypingStatus(boolean isTyping, String conversationJid, int action);

    void updateMessageState(boolean status, ZangiMessage message);

    void removeChat(String msgId);

    void markAsDelivered(ZangiMessage message);

    void markAsRead(ZangiMessage message);

    void markAsFailed(ZangiMessage message);

    void retryMessage(ZangiMessage message);

    void updateConversationTitle(Conversation conversation, String action);

    void updateStatus(String conversationId, String msgId, String status, int msgType);

    void updateContact(String status, String msgId1, String msgId2);

    void clearAll();

    ZangiMessage findMessage(String id);

    ZangiMessage createMessage(String text, String conversation, String filepath, boolean isGroup, Map<String, Integer> latlon, ZangiMessage reply, boolean snapMode);

    ZangiMessage createRelatedMessage(String location, boolean isGroup, String msg, ZangiMessage reply);

    void sendAttachment(ZangiMessage message, String filepath, Context context, ZangiMessage reply);

    void updateConversationWithMessage(ZangiMessage message, ZangiMessage replacedMessage);

    void markMessage(String key, boolean isGroup, ZangiMessage message);

    void onRegistrationEvent(ZangiRegistrationEventArgs data);

    /**
     * The state type is nested in ChatMessageService, so implementations of this interface compile
     * against that class.
     */
    void onServerResponse(ChatMessageService.TransferState state, int responseCode, String msgId);

    void saveInstantMessage(InstantMessage onlineStatus);

    void deleteConversation(String conversationJid);

    /**
     * Kotlin callers can pass a lambda here. Java implementations must return Unit.INSTANCE from
     * the callback.
     */
    void saveIncompleteText(Conversation conversation, CharSequence text, Function1<String, Unit> callback);

    /**
     * lastMessageId is a boxed Long, so a caller can pass null when it has no message to continue
     * from.
     */
    List<ZangiMessage> getMessages(String conversationJid, int pageSize, int limitType, Long lastMessageId);

    int countUnread(String conversationJid);

    Conversation getCurrentConversation();

    void setMembers(String jid, List<ChatMember> chatMember);

    void deleteMessage(ZangiMessage messageRecived);

    void onMessageUpdated(ZangiMessage message);

    Conversation findConversation(String number);

    void saveConversation(Conversation conversation);
}

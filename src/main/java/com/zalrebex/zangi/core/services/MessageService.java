package com.zalrebex.zangi.core.services;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.ChatEventListener;
import com.zalrebex.zangi.core.services.impl.ChatMessageService.TransferState;
import com.zalrebex.zangi.core.services.impl.MessageManager;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;

import java.util.List;
import java.util.Map;

/**
 * Chat messaging service covering building, sending, state marks and conversation handling.
 */
public interface MessageService extends BaseService {

    /**
     * Returns an int result for the send.
     */
    int sendMessage(ZangiMessage message);

    Bitmap blurImage(Bitmap bitmap, int value);

    /**
     * Builds a message from a jid, an existing message and its contact info list; it can also
     * carry a reply.
     */
    ZangiMessage buildMessage(String jid, ZangiMessage message, List<ContactMessageInfo> infoList, String stopBroadcast, boolean markSeen, ZangiMessage reply);

    /**
     * The two createOutgoingMessage overloads take different argument lists. The Boolean isGroup
     * is boxed, so it may be null.
     */
    ZangiMessage createOutgoingMessage(String jid, String value, String startBroadcast, boolean markSeen, Map<String, Integer> metadata, ZangiMessage reply, Boolean isGroup);

    ZangiMessage createReplyMessage(String jid, String value, boolean markSeen, ZangiMessage reply);

    ZangiMessage createOutgoingMessage(String jid, String text, boolean sent, String encryptType, ZangiMessage message);

    ZangiMessage createMessageInCurrentConversation(String jid, boolean sent, String text, ZangiMessage message);

    void startResend();

    void setListener(GiphyResult listener);

    /**
     * The Boolean parameters are boxed and may be null; unboxing them throws.
     */
    void sendGiphy(GiphyResult conversation, String body, Boolean sent, Boolean encryptType, ZangiMessage message);

    void onRegistrationEvent(ZangiRegistrationEventArgs eventArgs);

    void sendConversation(Conversation conversation);

    void addMember(Conversation conversation, ChatMember member);

    void sendGroupName(Conversation conversation, String recentsSubtitle);

    void markConversation(Conversation conversation, boolean markRead);

    void encryptMessage(ZangiMessage message, CryptType type);

    /**
     * Takes a second ZangiMessage in a position named like a listener, unlike startTransfer, which
     * takes a TransferListener.
     */
    void sendFile(ZangiMessage message, ZangiMessage progressListener);

    void startTransfer(ZangiMessage message, TransferListener progressListener);

    void setChatEventListener(ChatEventListener eventListener);

    void setMessageManager(MessageManager messageManager);

    /**
     * Receives the server reply for a transfer, tied to a message by its int id.
     */
    void onServerResponse(TransferState state, int messageId, String requestBody);

    void clearChat(String xmppBundle);

    void sendSystemMessage(String jid, String message, String from);

    void markSeen(String jid, boolean seen);

    /**
     * markMessage targets a single message, while markSeen targets a whole jid.
     */
    void markMessage(String jid, boolean seen, ZangiMessage message);

    void sendMessages(List<ZangiMessage> messages);

    void setPaused(boolean paused);

    void updateMessageState(boolean isIncoming, ZangiMessage message);

    void sendTypingStatus(boolean isIncoming, String fileName, int width);

    boolean isSameConversation(String jid, String senderJid);

    void stopWorker();

    void removeListener(GiphyResult conversation);

    void removeMember(Conversation conversation, ChatMember member);

    void updateConversation(Conversation conversation, boolean markSeen);

    void markAsRead(ZangiMessage message);

    /**
     * replaceMessage and notifyMessageIdChanged both take an old and a new message.
     */
    void replaceMessage(ZangiMessage oldMessage, ZangiMessage newMessage);

    void loadConversation(String jid);

    void resendSeen(String jid, String chatId);

    Conversation getCurrentConversation();

    void markAsDelivered(ZangiMessage message);

    void notifyMessageIdChanged(ZangiMessage oldMessage, ZangiMessage newMessage);

    void removeMessages(String jid);

    MessageManager getMessageManager();

    void deleteConversation(String jid);

    boolean isMessageSent(ZangiMessage message);

    ChatEventListener getChatEventListener();

    void retryMessage(ZangiMessage message);

    void findConversation(String jid);

    void markAsFailed(ZangiMessage message);

    void countUnread(String jid);
}

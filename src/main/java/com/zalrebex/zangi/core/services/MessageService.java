/*
 * Declares the messaging contract. It builds outgoing, reply and contact-card ZangiMessage objects
 * and sends text, files and GIFs. It covers group membership and roles, seen receipts, typing and
 * online status, and transfers reported to a TransferListener, and it encrypts messages by
 * CryptType. A ChatEventListener and a MessageManager are set and read through setter and getter
 * pairs, and registration events and server responses come in through dedicated callbacks. It
 * inherits BaseService's active and suspended checks.
 */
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

public interface MessageService extends BaseService {

    /**
     * Returns an int result for the send rather than a message object.
     */
    int sendMessage(ZangiMessage message);

    Bitmap blurImage(Bitmap bitmap, int value);

    ZangiMessage createContactMessage(String jid, ZangiMessage message, List<ContactMessageInfo> infoList, String stopBroadcast, boolean markSeen, ZangiMessage reply);

    /**
     * This createOutgoingMessage overload takes seven arguments (a broadcast String, a markSeen
     * flag, a String-to-Integer metadata map, a reply and a boxed Boolean isGroup), while the
     * other takes five (text, a sent flag, an encryption type String and a message). Java can
     * always tell them apart by argument count.
     */
    ZangiMessage createOutgoingMessage(String jid, String value, String startBroadcast, boolean markSeen, Map<String, Integer> metadata, ZangiMessage reply, Boolean isGroup);

    ZangiMessage createReplyMessage(String jid, String value, boolean markSeen, ZangiMessage reply);

    ZangiMessage createOutgoingMessage(String jid, String text, boolean sent, String encryptType, ZangiMessage message);

    ZangiMessage createMessageInCurrentConversation(String jid, boolean sent, String text, ZangiMessage message);

    void startResend();

    void saveGiphy(GiphyResult listener);

    /**
     * Sent and encryptType are boxed Booleans here, so callers can pass null for them, unlike the
     * primitive flags elsewhere in this interface.
     */
    void sendGifMessage(GiphyResult conversation, String body, Boolean sent, Boolean encryptType, ZangiMessage message);

    void onRegistrationEvent(ZangiRegistrationEventArgs eventArgs);

    void createGroup(Conversation conversation);

    void addMember(Conversation conversation, ChatMember member);

    void changeGroupName(Conversation conversation, String recentsSubtitle);

    void leaveGroup(Conversation conversation, boolean markRead);

    void encryptMessage(ZangiMessage message, CryptType type);

    /**
     * The second message is the one replied to (null for none), as in sendFileMessage and
     * sendFileChecked.
     */
    void sendFile(ZangiMessage message, ZangiMessage progressListener);

    void setTransferListener(ZangiMessage message, TransferListener progressListener);

    void setListener(ChatEventListener eventListener);

    void setMediaScanner(MessageManager messageManager);

    /**
     * Takes a ChatMessageService.TransferState, an int message id and the request body String.
     */
    void onServerResponse(TransferState state, int messageId, String requestBody);

    void requestOnlineStatus(String xmppBundle);

    void sendSystemMessage(String jid, String message, String from);

    void markConversationSeen(String jid, boolean seen);

    /**
     * Sends to the conversation open on screen, while markConversationSeen targets a whole jid.
     */
    void sendToCurrentConversation(String jid, boolean seen, ZangiMessage message);

    void sendDeletionNotices(List<ZangiMessage> messages);

    void setPaused(boolean paused);

    void updateMessageState(boolean isIncoming, ZangiMessage message);

    void sendTypingStatus(boolean isIncoming, String fileName, int width);

    /**
     * Returns a boolean outcome, as cancelTransfer does, while most other operations here return
     * nothing.
     */
    boolean sendSeenReceipt(String jid, String senderJid);

    void publishOnlineStatus();

    void downloadGiphy(GiphyResult conversation);

    void kickMember(Conversation conversation, ChatMember member);

    void uploadGroupAvatar(Conversation conversation, boolean markSeen);

    void requestDownload(ZangiMessage message);

    /**
     * sendFileMessage and sendFileChecked both take a file message and the message it replies to.
     */
    void sendFileMessage(ZangiMessage oldMessage, ZangiMessage newMessage);

    void updateConversation(String jid);

    void generateAndStoreContactJoinMessage(String jid, String chatId);

    Conversation getCurrentConversation();

    void onMessageUpdated(ZangiMessage message);

    void sendFileChecked(ZangiMessage oldMessage, ZangiMessage newMessage);

    void sendGroupInfoForJid(String jid);

    MessageManager getMediaScanner();

    /**
     * deleteSuperGroup, changeRoles and sendChangeRoleAndLeave address a group only by a jid
     * String, whereas createGroup, addMember and kickMember take a Conversation.
     */
    void deleteSuperGroup(String jid);

    boolean cancelTransfer(ZangiMessage message);

    ChatEventListener getListener();

    void uploadMessage(ZangiMessage message);

    void changeRoles(String jid);

    void generateAndStoreInviteResultMessage(ZangiMessage message);

    void sendChangeRoleAndLeave(String jid);
}

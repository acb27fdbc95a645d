package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.interfaces.ChatEventListener;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestTyping;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.ChatMessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Relays chat events from the native wrapper, sends outgoing messages, typing, online-status and
 * seen receipts, and keeps stored message status in step with incoming acknowledgements.
 */
public class ChatMessageService extends ServiceBase implements ChatEventListener, MessageService {
    private static final String TAG = ChatMessageService.class.getCanonicalName();
    MessageManager mediaScanner;
    MessagesListener messagesListener;
    /**
     * Entries in these maps are never removed by the code shown, so they live as long as the
     * service.
     */
    HashMap<String, byte[]> fileBytesCache = new HashMap<>();
    /**
     * The same map is handed to every outgoing message as its profile map in doSendMessage, for
     * single and group chats alike.
     */
    HashMap<String, String> stringCache = new HashMap<>();
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread workerThread = null;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean closed = new AtomicBoolean(false);
    private boolean paused = false;
    private final Object lock;
    // Last typing state that was sent to the server
    private boolean typingActive;
    private Context context;
    private DatabaseService conversationService;
    private ObjectMapper jsonMapper;
    private TransferManager<ZangiMessage, String> messageQueue;
    private TransferManager<Conversation, Long> conversationQueue;

    /**
     * Static nested class, so it refers to the service only through its own field and forwards
     * every event to handleEvent.
     */
    static class MessageEventListener implements ChatMessageCallback {
        private final ChatMessageService service;

        private MessageEventListener(ChatMessageService service) {
            this.service = service;
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            service.handleEvent(event);
        }
    }

    /**
     * Makes the media scanner index one file: connect, scan once connected, then disconnect when
     * the scan completes. Each instance handles exactly one file.
     */
    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private File file;
        private MediaScannerConnection scanner;

        public MediaScanner(Context context, File file) {
            this.file = file;
            this.scanner = new MediaScannerConnection(context, this);
            this.scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            this.scanner.scanFile(this.file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            this.scanner.disconnect();
        }
    }

    private interface Listener {}

    public enum TransferState {
        COMPRESSING,
        COMPRESSED,
        UPLOADING,
        DOWNLOADING,
        UPLOADED,
        DOWNLOADED,
        COMPRESS_FAILED,
        DOWNLOAD_FAILED,
        UPLOAD_FAILED
    }

    /**
     * Delivery goes through the shared MessagingService instance, not through this service's own
     * queues.
     */
    private void storeMessage(ZangiMessage message) {
        MessagingService.instance.deliverMessage(message);
    }

    /**
     * A new thread is started for each message, so the network send never blocks the caller; any
     * failure is only logged inside doSendMessage.
     */
    private void sendMessageInBackground(ZangiMessage message) {
        new Thread(() -> doSendMessage(message), "sendMessageBytes Thread").start();
    }

    /**
     * If the conversation is gone, the stored message is deleted before the exception is thrown,
     * so no orphan row remains. The catch below only logs, so callers never learn that sending
     * failed.
     */
    private void doSendMessage(ZangiMessage message) {
        try {
            Long convId = message.getConvId();
            Conversation conversation = this.conversationService.getConversationById(convId);
            if (conversation == null) {
                Engine.getInstance().getStorageService().removeMessage(message.getMsgId());
                throw new Exception("NO SUCH CONVERSATION id=" + convId);
            }
            if (!conversation.isGroup()) {
                ZangiNumber number = this.conversationService.getZangiNumber(conversation.getContactNumber().getNumber());
                // When the contact number is unknown it is saved first, and the conversation's own
                // number object is attached to the message.
                if (number == null) {
                    this.conversationService.saveZangiNumber(conversation.getContactNumber());
                    message.setNumber(conversation.getContactNumber());
                } else {
                    message.setNumber(number);
                }
                message.setSincProfileMaps(this.stringCache);
                StringBuilder builder = new StringBuilder();
                builder.append("OutGoing Message Contact =====");
                builder.append(conversation.getContactNumber().getNumber());
                AppLogger.logInfo("ssssssssssss", builder.toString());
                message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
            } else {
                message.setzGroup(conversation.getZangiGroup());
                message.setSincProfileMaps(this.stringCache);
                message.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
            }
            message.setTo(PhoneUtils.stripDomain(conversation.getConversationJid()));
            message.setEmail(this.getSettingsStore().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
            byte[] attachedBytes = null;
            // Priority order for the attached bytes: encrypted thumbnail first, then raw media
            // bytes or the GIF thumbnail when sendMediaBytes is set. Otherwise nothing is
            // attached, and a GIF gets a Base64 thumbnail in msgInfo.
            if (message.getEncryptThumbnailData() != null) {
                attachedBytes = message.getEncryptThumbnailData();
            } else if (AppConstants.sendMediaBytes) {
                if (!message.isGif()) {
                    attachedBytes = message.getByteData();
                } else {
                    attachedBytes = message.getGifThumb();
                }
            } else if (message.isGif()) {
                message.setMsgInfo(MediaFileUtils.getBase64Thumbnail(message));
            }
            // Serialisation must come after all the setters above, because toJson captures the
            // message at this moment.
            byte[] jsonBytes = message.toJson().getBytes(Charset.forName("UTF-8"));
            // Outgoing SMS goes through a separate wrapper call and never carries attached bytes.
            if (!message.isOutgoingSMS()) {
                ZangiWrapper.sendMessage(jsonBytes, attachedBytes);
                StringBuilder builder = new StringBuilder();
                builder.append("MSG -> send");
                builder.append(message.getMsgId());
                AppLogger.logInfo(TAG, builder.toString());
            } else {
                ZangiWrapper.sendOutSms(jsonBytes);
                StringBuilder builder = new StringBuilder();
                builder.append("isOutgoinSMS ");
                builder.append(message.isOutgoingSMS());
                AppLogger.logInfo(TAG, builder.toString());
            }
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("CANT SENT MESSAGE");
            builder.append(e.getMessage());
            builder.append("  ");
            builder.append(e.toString());
            AppLogger.logError(TAG, builder.toString());
        }
    }

    private void handleSeenMessage(InstantMessage instantMessage) {
        // The ack is sent before the message lookup, so the server gets it even for message ids
        // that are not stored locally.
        ZangiWrapper.messageSeenAck(instantMessage.getMsgId());
        HashMap statusMap = new HashMap<>();
        // The seen flag is included only when the receipt comes from another user. Otherwise an
        // empty map is still posted to both status notifications.
        if ((Identity.instance.getUsername() != null) && !instantMessage.getFrom().contains(Identity.instance.getUsername())) {
            statusMap.put("msgId", instantMessage.getMsgId());
            statusMap.put("seen", true);
        }
        Notifications.instance.postNotification(Notifications.NotificationId.MESSAGE_STATUS_CHANGED, statusMap);
        Notifications.instance.postNotification(Notifications.NotificationId.MESSAGE_STATUS_CHANGED_LIST, statusMap);
        ZangiMessage message = this.getAccountService().getMessage(instantMessage.getMsgId(), true);
        String sender = "";
        String from = instantMessage.getFrom();
        if (from != null) {
            // The sender is the part of from before the first "/"; for "user/res", the sender is
            // "user".
            sender = from.split("/")[0];
        }
        if (message == null) {
            return;
        }
        // Another user's receipt raises status to 3 and marks the message delivered, but only if
        // it is still below 3, so a higher status is never lowered.
        if (!TextUtils.isEmpty(sender) && !this.getUsername().equals(sender) && (message.getMsgStatus() < 3)) {
            message.setStatus(3);
            message.setDelivered(true);
            this.getAccountService().updateMessage(message);
        }
        // When SHOW_SEEN is off, status is still raised to delivered above, but per-member seen
        // info and the local seen flag are left alone.
        if (!this.getAccountService().getBooleanSetting("SHOW_SEEN", Boolean.valueOf(true))) {
            return;
        }
        // In groups, each member's seen state is stored as status 4 in MessageStatusInfo, with one
        // row per message and sender. Receipts from the user's own account are ignored.
        if (message.isGroup() && (instantMessage.getFrom() != null)) {
            if (this.getUsername().equals(sender)) {
                return;
            }
            MessageStatusInfo statusInfo = this.getAccountService().getMessageStatusInfo(message.getMsgId(), sender);
            if (statusInfo == null) {
                this.getAccountService().insertMessageStatusInfo(new MessageStatusInfo(message.getMsgId(), message.getChat(), sender, 4, System.currentTimeMillis()));
            } else if (statusInfo.getMsgStatus() != 4) {
                this.getAccountService().updateMessageStatusInfo(new MessageStatusInfo(message.getMsgId(), message.getChat(), sender, 4, System.currentTimeMillis()));
            }
        }
        // Everything below runs at most once per message, because the seen flag set further down
        // stops a second receipt here.
        if (message.isSeen()) {
            return;
        }
        if (!message.isGroup()) {
            String number = PhoneUtils.stripDomain(message.getTo());
            // A one-to-one receipt also carries the peer's end-to-end support; any value other
            // than 1 turns the crypt subscription OFF.
            if (instantMessage.getIsE2ESupport() != 1) {
                CryptManager.INSTANCE.setCryptSubscription(number, CryptSubscriptionStatus.OFF);
            } else {
                CryptManager.INSTANCE.setCryptSubscription(number, CryptSubscriptionStatus.ON);
            }
        }
        this.getAccountService().setMessageSeen(message.getFrom(), message.getMsgId());
        message.setSeen(true);
        if (this.mediaScanner != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("notifyMessageStatusChanged with id -> ");
            builder.append(message.getMsgId());
            AppLogger.logInfo(TAG, builder.toString());
            this.mediaScanner.retryMessage(message);
        }
    }

    private void updateSeenStatus(InstantMessage instantMessage) {
        if (this.getAccountService().getBooleanSetting("SHOW_SEEN", Boolean.valueOf(true))) {
            ZangiMessage message = this.getAccountService().getMessage(instantMessage.getMsgId(), true);
            if (message != null) {
                String from = instantMessage.getFrom();
                String msgId = instantMessage.getMsgId();
                // Both from and msgId are required, because the database status update is keyed on
                // them.
                if ((from != null) && (msgId != null)) {
                    this.getAccountService().updateMessageStatus(from, msgId);
                    this.notifyStatusChanged(message);
                }
            }
        }
    }

    private void startDownload(ZangiMessage message) {
        StringBuilder builder = new StringBuilder();
        builder.append("Start downloading ");
        builder.append(message.getMsgId());
        AppLogger.logInfo(TAG, builder.toString());
        // -3 marks the message as downloading. It is saved before the download starts, so the UI
        // can show progress even if the download fails.
        message.setStatus(-3);
        if (message.isGif()) {
            // GIFs get a fixed transfer id of 1.
            message.setFileTransferId(1);
        }
        this.getAccountService().updateMessage(message);
        this.downloadMessageFile(message);
    }

    @Override
    public void requestDownload(ZangiMessage message) {
        // requestPermission returning true means the permission is already granted, so the
        // download starts at once. The callback covers an asynchronous user decision, and denial
        // leads to the same failure path as a failed download.
        if (PermissionHelper.requestPermission(Engine.getInstance().getSecondaryActivity(), 1007, true, new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> results, boolean granted) {
                AppConstants.isFirstLaunch = granted;
                if (granted) {
                    startDownload(message);
                } else {
                    onDownloadFailed(message);
                }
            }
        })) {
            AppConstants.isFirstLaunch = true;
            this.startDownload(message);
        } else {
            AppConstants.isFirstLaunch = false;
            this.onDownloadFailed(message);
        }
    }

    private void notifyMessageReceived(ZangiMessage message) {
        if (message != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!receivedMessage=");
            builder.append(message);
            AppLogger.logInfo(TAG, builder.toString());
        }
        // message is dereferenced here even though the null check above only guards the log line,
        // so a null message throws here.
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", message.getChat());
        intent.putExtra("com.pcglobalco.bingotelapp.c_update_position", true);
        Notifications.instance.postNotification(Notifications.NotificationId.CONVERSATION_CHANGED, intent);
        if (this.mediaScanner != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!receivedMessage presenter=");
            builder.append(message);
            AppLogger.logInfo(TAG, builder.toString());
            this.mediaScanner.deleteMessage(message);
        }
    }

    private void notifyStatusChanged(ZangiMessage message) {
        HashMap statusMap = new HashMap<>();
        statusMap.put("jid", message.getChat());
        statusMap.put("msgId", message.getMsgId());
        statusMap.put("status", Integer.valueOf(message.getMsgStatus()));
        statusMap.put("seen", Boolean.valueOf(message.isSeen()));
        Notifications.instance.postNotification(Notifications.NotificationId.MESSAGE_STATUS_CHANGED, statusMap);
        Notifications.instance.postNotification(Notifications.NotificationId.MESSAGE_STATUS_CHANGED_LIST, statusMap);
        if (this.mediaScanner != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("notifyMessageStatusChanged with id -> ");
            builder.append(message.getMsgId());
            AppLogger.logInfo(TAG, builder.toString());
            this.mediaScanner.retryMessage(message);
        }
    }

    private void notifyChatUpdated(ZangiMessage message) {
        if (this.mediaScanner != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("presenter get message with id -> ");
            builder.append(message.getMsgId());
            AppLogger.logInfo(TAG, builder.toString());
            this.mediaScanner.markAsFailed(message);
        }
        AppLogger.logInfo(TAG, "aspect updateChat ");
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", message.getChat());
        Notifications.instance.postNotification(Notifications.NotificationId.CONVERSATION_CHANGED, intent);
    }

    private void notifyMessageIdChanged(ZangiMessage message, ZangiMessage newMessage) {
        if (this.mediaScanner != null) {
            this.mediaScanner.updateContact(message.getChat(), message.getMsgId(), newMessage.getMsgId());
        }
    }

    private void notifyTransferIdCreated(ZangiMessage message) {
        StringBuilder builder = new StringBuilder();
        builder.append("tarnsferIdCreated msgId = ");
        builder.append(message.getMsgId());
        builder.append("relId = ");
        builder.append(message.getRel());
        AppLogger.logDebug(TAG, builder.toString());
        Intent intent = new Intent();
        intent.putExtra("msgId", message.getMsgId());
        intent.putExtra("trId", message.getFileTransferId());
        Notifications.instance.postNotification(Notifications.NotificationId.CREATE_TRANSFER_ID, intent);
        if (this.mediaScanner != null) {
            this.mediaScanner.updateStatus(message.getChat(), message.getMsgId(), message.getRepId(), message.getFileTransferId());
        }
    }

    @Override
    public void onMessageUpdated(ZangiMessage message) {
        if ((message != null) && (this.mediaScanner != null)) {
            this.mediaScanner.markAsRead(message);
        }
        if (message != null) {
            Intent intent = new Intent();
            intent.putExtra("com.pcglobalco.bingotelapp.c_jid", message.getChat());
            intent.putExtra("com.pcglobalco.bingotelapp.c_update_position", true);
            this.context.sendBroadcast(intent);
            Notifications.instance.postNotification(Notifications.NotificationId.CONVERSATION_CHANGED, intent);
        }
    }

    public void onDownloadFailed(ZangiMessage message) {
        StringBuilder builder = new StringBuilder();
        builder.append("File loading fail ");
        builder.append(message.getMsgId());
        AppLogger.logError(TAG, builder.toString());
        // -5 marks a download failure and -6 a transfer failure. Both are saved and then announced
        // through notifyChatUpdated.
        message.setStatus(-5);
        this.getAccountService().updateMessage(message);
        this.notifyChatUpdated(message);
    }

    public void onTransferFailed(ZangiMessage message) {
        StringBuilder builder = new StringBuilder();
        builder.append("File loading fail ");
        builder.append(message.getMsgId());
        AppLogger.logError(TAG, builder.toString());
        message.setStatus(-6);
        this.getAccountService().updateMessage(message);
        this.notifyChatUpdated(message);
    }

    @Override
    public ZangiMessage createMessageInCurrentConversation(String msgInfo, boolean isGroup, String text, ZangiMessage replyMessage) {
        if (this.mediaScanner != null) {
            Conversation conversation = this.mediaScanner.getCurrentConversation();
            if (conversation != null) {
                if (conversation.getConversationJid() != null) {
                    return this.createOutgoingMessage(conversation.getConversationJid(), msgInfo, isGroup, text, replyMessage);
                }
            }
        }
        return null;
    }

    @Override
    public ZangiMessage createOutgoingMessage(String jid, String msgInfo, boolean isGroup, String text, ZangiMessage replyMessage) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(jid);
        message.setChat(jid);
        message.setFrom(this.getUsername());
        // A message to one's own username is personal: it is never sent over the network, only
        // saved.
        message.setPersonal(jid.equals(this.getUsername()));
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsg(text);
        message.setMsgInfo(msgInfo);
        message.setMsgTypeByInt(3);
        long currentTime = System.currentTimeMillis();
        message.setTime(currentTime);
        // The id is "msgId" plus the creation time in milliseconds, so two messages created in the
        // same millisecond get the same id; for example, time 1700000000000 gives
        // "msgId1700000000000".
        message.setMsgId(new StringBuilder().append("msgId").append(String.valueOf(currentTime)).toString());
        message.setAspectRatio(1);
        // The reply target is copied and saved first, so that the rep id is set before the message
        // is encrypted and sent.
        if (replyMessage != null) {
            ZangiMessage replyCopy = this.copyAsReply(replyMessage);
            this.getAccountService().saveReplyMessage(replyCopy);
            message.setRepId(replyCopy.getRepId());
            message.setReplyMessage(replyCopy);
        }
        // Encryption must come before sendMessage, because the encrypted thumbnail data is read
        // when the message is sent.
        this.encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
        if (!message.isPersonal()) {
            this.sendMessage(message);
        }
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The message is saved only while connected, but listeners are notified either
                // way.
                if (getNotificationService().isConnected()) {
                    getAccountService().saveMessage(message);
                }
                onMessageUpdated(message);
            }
        });
        return message;
    }

    @Override
    public void sendTypingStatus(boolean typing, String jid, int typingType) {
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A "stopped typing" is skipped when no "typing" was ever sent, so the server
                // never sees a stop without a matching start.
                if (!typing && !typingActive) {
                    return;
                }
                if (!getNotificationService().isConnected()) {
                    AppLogger.logInfo(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    return;
                }
                AppLogger.logInfo(TAG, "Send typing to " + jid + typing);
                if (jid != null && getAccountService().getBooleanSetting("SHOW_TYPING", Boolean.valueOf(true))) {
                    // typingActive is updated only when something is actually sent, so with
                    // SHOW_TYPING off or a null jid it keeps its last sent value.
                    typingActive = typing;
                    ZangiWrapper.sendTyping(new InstMessageRequestTyping(jid, typingType, Identity.instance.getDisplayName())
                            .toJsonString(), typing);
                }
            }
        });
    }

    @Override
    public void requestOnlineStatus(String jid) {
        if (jid == null) {
            return;
        }
        // An empty jid passes this check and is then ignored inside the task by the length test.
        if (!TextUtils.isEmpty(jid) && !this.getNotificationService().isConnected()) {
            return;
        }
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Group jids, which contain "gid", have no online status and are skipped.
                if (jid.length() != 0 && !jid.contains("gid")) {
                    String currentNumber = PhoneUtils.stripDomain(getCurrentConversationJid());
                    new ArrayList<>().add(currentNumber);
                    try {
                        ZangiWrapper.requestUserStatus(jsonMapper.writeValueAsString(new InstMessageRequestStatus(jid)));
                        AppLogger.logInfo(TAG, "requestOnlineStatus -> " + jid);
                    } catch (Exception e) {
                        AppLogger.logError(TAG, e.getMessage(), e);
                    }
                }
            }
        });
    }

    @Override
    public void publishOnlineStatus() {
        // When offline, DELIVERED_ONLINE_STATUS is set to true instead of sending; it is cleared
        // to false once a status has been serialised for sending.
        if (!this.getNotificationService().isConnected()) {
            this.getAccountService().putSetting("DELIVERED_ONLINE_STATUS", String.valueOf(true));
            return;
        } else {
            MainApplication.Companion.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String statusJson = null;
                    try {
                        // The account setting takes priority; the settings-store value, defaulting
                        // to true, is only the fallback.
                        statusJson = jsonMapper.writeValueAsString(new OnlineStatus(getAccountService()
                                .getBooleanSetting("SHOW_ONLINE_STATUS", Boolean.valueOf(getSettingsStore().getBoolean("SHOW_ONLINE_STATUS", true)))));
                        getAccountService().putSetting("DELIVERED_ONLINE_STATUS", String.valueOf(false));
                    } catch (Exception e) {
                        AppLogger.logError(TAG, e.getMessage(), e);
                    }
                    // This runs even when serialisation failed, in which case null is passed to
                    // the wrapper.
                    ZangiWrapper.sendUserStatus(statusJson);
                }
            });
            return;
        }
    }

    @Override
    public void markConversationSeen(String jid, boolean onlyLast) {
        if (jid != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> markSeenInConversation(jid, onlyLast));
        }
    }

    private void markSeenInConversation(String jid, boolean onlyLast) {
        if (!this.getAccountService().getBooleanSetting("SHOW_SEEN", Boolean.valueOf(true))) {
            return;
        }
        List<ZangiMessage> messages = this.getAccountService().getUnseenMessages(jid);
        // With onlyLast, a receipt is sent only for the newest unseen message, which is taken to
        // be the last one in the list.
        if (onlyLast) {
            if (messages.size() > 0) {
                ZangiMessage lastMessage = messages.get(messages.size() - 1);
                String from = lastMessage.getFrom();
                if (lastMessage.isGroup()) {
                    // Group receipts need from in the form "sender/chat"; it is appended only when
                    // there is no "/" already, for example "alice" in chat "gid1" becomes
                    // "alice/gid1".
                    if (!from.contains("/")) {
                        from = new StringBuilder().append(from).append("/").append(lastMessage.getChat()).toString();
                    }
                }
                this.sendSeenReceipt(from, lastMessage.getMsgId());
            }
            return;
        }
        for (ZangiMessage message : messages) {
            String from = message.getFrom();
            if (message.isGroup()) {
                if (!from.contains("/")) {
                    from = new StringBuilder().append(from).append("/").append(message.getChat()).toString();
                }
            }
            this.sendSeenReceipt(from, message.getMsgId());
        }
    }

    @Override
    public boolean sendSeenReceipt(String from, String msgId) {
        boolean sent = false;
        // No receipt is built or queued while offline, and the caller gets false.
        if (!this.getNotificationService().isConnected()) {
            return false;
        }
        MessageSeen seen = new MessageSeen();
        seen.setFrom(from);
        seen.setMsgId(msgId);
        String seenJson;
        try {
            seenJson = this.jsonMapper.writeValueAsString(seen);
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage(), e);
            return false;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("!!!!!send message seen to=");
        builder.append(from);
        AppLogger.logInfo(TAG, builder.toString());
        StringBuilder timeBuilder = new StringBuilder();
        timeBuilder.append("SEEN -> ");
        timeBuilder.append(System.currentTimeMillis());
        timeBuilder.append(" msgId = ");
        timeBuilder.append(msgId);
        AppLogger.logInfo(TAG, timeBuilder.toString());
        // A positive return value from the wrapper counts as sent. resendSeen is called below
        // whatever the result.
        if (ZangiWrapper.sendMessageSeen(seenJson) > 0) {
            sent = true;
        }
        this.resendSeen(from, msgId);
        return sent;
    }

    @Override
    public Bitmap blurImage(Bitmap bitmap, int radius) {
        // The bitmap is blurred in place by the wrapper, using its width, height and row stride,
        // and the same object is returned.
        ZangiWrapper.blurBitmap(bitmap, radius, 1, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
        AppLogger.logInfo(TAG, "ejrgkhegij");
        return bitmap;
    }
}

package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.events.MessageEventHandler;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.wrapper.ChatMessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ServiceBase implements MessageEventHandler, MessageService {
    private static final String TAG = ChatMessageService.class.getCanonicalName();

    private Context context3;
    com.zalrebex.zangi.core.services.impl.ChatEventListener listener;
    MessageManager mediaScanner;

    private DatabaseService conversationService;
    private TransferManager<ZangiMessage, String> messageQueue;
    private ObjectMapper jsonMapper;

    HashMap<String, byte[]> fileBytesCache = new HashMap<String, byte[]>();
    HashMap<String, String> stringCache = new HashMap<>();
    private int backgroundResendDelay = 60000;

    private AtomicBoolean running = new AtomicBoolean(false);

    private Thread messageResender = null;
    private Thread workerThread = null;
    private Thread deliveryThread = null;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean closed = new AtomicBoolean(false);
    private boolean paused = false;

    static class MessageEventListener implements ChatMessageCallback {
        private final ChatMessageService service;

        private MessageEventListener(ChatMessageService chatService) {
            this.service = chatService;
        }

        @Override
        public void onMessageEvent(final MessageEvent event) {
            service.handleEvent(event);
        }
    }

    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanner;
        private File file;

        public MediaScanner(Context ctx, File file) {
            this.file = file;
            this.scanner = new MediaScannerConnection(ctx, this);
            this.scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            this.scanner.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            this.scanner.disconnect();
        }
    }

    /**
     * Starts at most one seen-resender thread. It returns at once when the sender has no pending
     * seen messages, or when busy shows a resender is already running.
     */
    public void resendSeen(final String from, final String msgId) {
        if (getAccountService().getSeenPendingMessages(from).isEmpty()) {
            return;
        }
        // This check-then-set is not atomic, so two callers racing here could both pass it. The
        // flag is cleared by the thread once the seen is no longer pending or is already
        // delivered.
        if (busy.get()) return;
        busy.set(true);

        // Retry delays in ms; the last one keeps repeating
        final ArrayList<Integer> seenList = new ArrayList<Integer>();
        seenList.add(1000);
        seenList.add(3000);
        seenList.add(5000);
        seenList.add(10000);

        // Delays go 1s, 3s, 5s, then 10s on every later round. At the last step, while the app is
        // in the background, the delay becomes backgroundResendDelay (60s) instead.
        deliveryThread = new Thread("Seen Resender Thread") {
            int count = 0;

            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);
                AppLogger.logInfo(TAG, "!!!!!Seen resending " + busy);
                while (busy.get() && running.get()) {
                    try {
                        // wait() needs the thread's own monitor, so it is held only for the timed
                        // pause. Nothing shown calls notify, so each wait runs its full length
                        // unless interrupted.
                        synchronized (this) {
                            if (SystemServiceManager.INSTANCE.isAppInBackground() &&
                                    count == (seenList.size() - 1)) {
                                wait(backgroundResendDelay);
                            } else {
                                wait(seenList.get(count));
                            }
                        }

                        // count stops at the last index, so the final delay repeats. Example: the
                        // rounds wait 1000, 3000, 5000, 10000, 10000, and so on.
                        if (busy.get() && count < (seenList.size() - 1)) {
                            count++;
                        }
                        // When the notification service is offline the round is skipped but the
                        // delay still advances, so the backoff keeps growing while disconnected.
                        if (!getNotificationService().isConnected()) {
                            AppLogger.logInfo(TAG, "!!!!!resending SEENS engine NOT CONNECTED skipping");
                            continue;
                        }

                        // The pending list is read again each round, so a seen confirmed elsewhere
                        // ends the loop on the next pass.
                        List<ZangiMessage> list = getAccountService().getSeenPendingMessages(from);

                        ZangiMessage zmsg = null;
                        // If msgId appears more than once, the last match wins.
                        for (ZangiMessage m : list) {
                            if (m.getMsgId().equals(msgId)) {
                                zmsg = m;
                            }
                        }
                        // The message is no longer pending, so clearing busy ends the loop and
                        // lets a later call start a new resender.
                        if (zmsg == null) {
                            busy.set(false);
                            continue;
                        }
                        if (zmsg.isSeenDelivered()) {
                            busy.set(false);
                            continue;
                        }
                        MessageSeen seen = new MessageSeen();
                        seen.setFrom(from);
                        seen.setMsgId(zmsg.getMsgId());

                        String notificationBody = null;
                        try {
                            notificationBody = jsonMapper.writeValueAsString(seen);
                        } catch (Exception e) {
                            AppLogger.logErrorException(TAG, e.getMessage(), e);
                            // A serialization failure leaves the thread through return, not
                            // continue, so busy stays set.
                            return;
                        }

                        AppLogger.logInfo(TAG, "!!!!!Seen resending time" + seenList.get(count));
                        AppLogger.logInfo(TAG, "SEEN -> "+System.currentTimeMillis()+" msgId = "+zmsg.getMsgId());

                        ZangiWrapper.sendMessageSeen(notificationBody);
                    } catch (Exception ex) {
                        AppLogger.logErrorException(TAG, ex.getMessage(), ex);
                    }
                }
            }
        };
        try {
            deliveryThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at most one resender for undelivered messages, guarded by closed, which here means a
     * resender is active. It does nothing when the store holds no undelivered messages.
     */
    public void resendUndelivered() {
        List<ZangiMessage> undeliveredList = getAccountService().getUndeliveredMessages();
        AppLogger.logInfo(TAG, "!!!!!Is resending check count " + undeliveredList.size());
        if(undeliveredList.isEmpty()){
            return;
        }
        if (closed.get()) return;
        closed.set(true);
        // Retry delays in ms; the last one keeps repeating
        final ArrayList<Integer> seenList = new ArrayList<Integer>();
        seenList.add(1000);
        seenList.add(3000);
        seenList.add(5000);
        seenList.add(10000);
        // It uses the same backoff as the seen resender: 1s, 3s, 5s, then 10s repeating, or 60s at
        // the last step while in the background. The loop also stops when running is cleared.
        messageResender = new Thread("Message Resender Thread") {
            int count = 0;

            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);
                AppLogger.logInfo(TAG, "!!!!!Is resending " + closed);
                while (closed.get() && running.get()) {
                    try {
                        AppLogger.logInfo(TAG, "!!!!!resending time" + seenList.get(count));
                        synchronized (this) {
                            if (SystemServiceManager.INSTANCE.isAppInBackground() &&
                                    count == (seenList.size() - 1)) {
                                wait(backgroundResendDelay);
                            } else {
                                wait(seenList.get(count));
                            }
                        }
                        if (closed.get() && count < (seenList.size() - 1)) {
                            count++;
                        }
                        if (!getNotificationService().isConnected()) {
                            AppLogger.logInfo(TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                            continue;
                        }

                        List<ZangiMessage> undeliveredList = getAccountService().getUndeliveredMessages();
                        // Pausing between messages spreads out sends. File messages get 500 ms and
                        // the rest get 50 ms.
                        for (ZangiMessage msg : undeliveredList) {
                            if (msg.isFileMessage()) {
                                synchronized (this) {
                                    wait(500);
                                }
                            } else {
                                synchronized (this) {
                                    wait(50);
                                }
                            }
                            // The connection can drop in the middle of the list, so each message
                            // checks it again before sending.
                            if (!getNotificationService().isConnected()) continue;
                            // Messages less than 500 ms old are skipped, because the first send
                            // path is likely still handling them. abs() treats a stored time ahead
                            // of the clock the same way. Example: now 10000 with a stored time of
                            // 9700 gives 300, so that message is skipped this round.
                            if (Math.abs(System.currentTimeMillis() - msg.getTime()) > 500)
                                sendMessageInBackground(msg);
                        }

                        // closed stays true while the list read this round was non-empty. The last
                        // send is not seen until the next round's read, so the loop always runs
                        // one more time after the final send.
                        closed.set(!undeliveredList.isEmpty());

                        if (!closed.get()) {
                            AppLogger.logInfo(TAG, "!!!!!resending no undelivered items");
                        }
                    } catch (Exception ex) {
                        AppLogger.logErrorException(TAG, ex.getMessage(), ex);
                    }
                }
                // This clears the reference only after the loop ends, so a new call can then build
                // a fresh thread.
                messageResender = null;
            }
        };
        messageResender.start();
    }

    public enum TransferState {
        COMPRESSING,
        COMPRESSED,
        UPLOADING,
        DOWNLOADING,
        UPLOADED,
        DOWNLOADED,
        COMPRESS_FAILED,
        DOWNLOAD_FAILED,
        UPLOAD_FAILED,
    }

    private interface Marker {
    }

    /**
     * After a 2s delay on a low-priority thread, this marks undelivered file messages with status
     * -4 or -1 as failed through onDownloadFailed. Other statuses are left alone.
     */
    private void startReworkMessageFiles() {
        new Thread("message files Rework Thread") {
            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);
                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException ex) {
                        AppLogger.logError(TAG, this.getName() + "InterruptedException " + ex.toString());
                    }
                }
                List<ZangiMessage> undeliveredFiles = getAccountService().getUndeliveredFileMessages();
                AppLogger.logInfoParts(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ undeliveredFiles.size() = " + undeliveredFiles.size());

                for (ZangiMessage item : undeliveredFiles) {
                    if (item.isFileMessage()) {
                        if (item.getMsgStatus() == -4) {
                            onDownloadFailed(item);
                            AppLogger.logInfoParts(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ getMsgStatus =  STATUS_COMPRESS ");
                            continue;
                        }
                        if (item.getMsgStatus() == -1) {
                            onDownloadFailed(item);
                            continue;
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Returns null and stores nothing when the message has no id. Otherwise the recipient is set
     * to the local user and the message is stored as outgoing.
     */
    private Conversation prepareMessage(ZangiMessage zangiMessage, CryptType cryptType) {
        if (zangiMessage.getMsgId() == null) {
            return null;
        }
        zangiMessage.setTo(getUsername());
        zangiMessage.setCryptInfo(cryptType);
        // A positive given time is shifted by the network time delta, for example 1000 plus a
        // delta of 250 gives 1250. A null or non-positive time is replaced by the local clock.
        if (zangiMessage.getTime() != null && zangiMessage.getTime() > 0) {
            zangiMessage.setTime(zangiMessage.getTime() + Engine.getNetworkTimeDelta());
        } else {
            zangiMessage.setTime(System.currentTimeMillis());
        }
        Conversation conv = getAccountService().storeOutgoingMessage(zangiMessage);
        return conv;
    }

    @Override
    public void encryptMessage(ZangiMessage zangiMessage, final CryptType cryptType) {
        MessagingService.INSTANCE.prepareOutgoing(zangiMessage, cryptType);
    }

    /**
     * When free space is short, the media scanner's state is cleared and nothing is sent.
     */
    @Override
    public void sendFile(final ZangiMessage fileMessage, ZangiMessage replyMessage) {
        if (hasEnoughFreeSpace(context3, fileMessage) == false) {
            if (getMediaScanner() != null) {
                getMediaScanner().clearAll();
            }
            return;
        }
        fileMessage.setFrom(getUsername());
        try {
            String filePath = fileMessage.getFilePath();
            // Type ordinal 1 is compressed and gets thumbnails, and ordinal 2 only gets
            // thumbnails. The compression key is the message id followed by the file name.
            if (fileMessage.getMsgTypeOrdinal() == 1) {
                String id = fileMessage.getMsgId() + fileMessage.getFileName();
                MediaFileUtils.compressMessageImage(context3, fileMessage, id);
                fileMessage.createThumbnails(context3);
            }
            if (fileMessage.getMsgTypeOrdinal() == 2) {
                fileMessage.createThumbnails(context3);
            }

            File temp = new File(fileMessage.getTmpFilePath());
            long fileSize = temp.length();

            // An empty or missing temporary file has length 0, so the size falls back to the
            // original file at filePath.
            if (fileSize == 0) {
                temp = new File(filePath);
                fileSize = temp.length();
            }

            fileMessage.setFileSize(fileSize);
            fileMessage.setExtra(filePath);

            StringBuilder sb = new StringBuilder();
            sb.append(fileMessage.getFrom()).append("/").append(fileMessage.getMsgId());
            // The remote path is "<from>/<msgId>". It depends on setFrom above having run first.
            fileMessage.setFileRemotePath(sb.toString());

            String fileInfo = MediaFileUtils.getBase64Thumbnail(fileMessage);
            // A null thumbnail goes to the catch block, which marks the message failed.
            if (fileInfo == null) throw new FileNotFoundException("Couldnt find message file to make thumb");

            if (AppConstants.isTabBarHidden) {
                fileMessage.setMsgInfo("");
            } else {
                fileMessage.setMsgInfo(fileInfo);
            }

            fileMessage.setMsg(fileMessage.getFileDescription());
            // getTo() must not be null here, or the call throws and the send is reported as
            // failed.
            fileMessage.setPersonal(fileMessage.getTo().equals(fileMessage.getFrom()));

            if (replyMessage != null) {
                ZangiMessage zangiMessage1 = copyAsReply(replyMessage);
                getAccountService().saveReplyMessage(zangiMessage1);
                fileMessage.setRepId(zangiMessage1.getRepId());
                fileMessage.setReplyMessage(zangiMessage1);
            }
            // Messages to oneself are only stored through encryptMessage and shown. They are never
            // handed to onFileSent.
            if (fileMessage.isPersonal()) {
                fileMessage.setTime(System.currentTimeMillis());
                this.encryptMessage(fileMessage, CryptType.NEED_TO_ENCRYPT);
                onMessageUpdated(fileMessage);
                return;
            } else {
                fileMessage.setStatus(-2);
                switch (fileMessage.getMsgType()) {
                    case VIDEO:
                    case IMAGE:
                        fileMessage.setLiveDuration(createLiveDuration(fileMessage.getMsgId()));
                        break;
                    default:
                        break;
                }
            }
            // A message that is not stored yet is timestamped and stored. An existing row is
            // updated instead, so a resend does not create a duplicate.
            ZangiMessage tempMessage = getAccountService().getMessage(fileMessage.getMsgId(), true);
            if (tempMessage == null) {
                fileMessage.setTime(System.currentTimeMillis());
                this.encryptMessage(fileMessage, CryptType.NEED_TO_ENCRYPT);
            } else {
                getAccountService().updateMessage(fileMessage);
            }
            onMessageUpdated(fileMessage);
            onFileSent(fileMessage);

        } catch (Exception ex) {
            onDownloadFailed(fileMessage);
            AppLogger.logError(TAG, "!!!!!Fail to send file" + ex.getMessage());
        }
    }

    /**
     * This always returns -1, whatever the outcome. A missing or empty recipient returns before
     * anything is sent.
     */
    @Override
    public int sendMessage(ZangiMessage zangiMessage) {
        if (zangiMessage.getTo() == null || zangiMessage.getTo().length() == 0) {
            return -1;
        }

        AppLogger.logInfo(TAG, "!!!!!Sending sendMessagePacket MSG ID" + zangiMessage.getMsgId());
        // With E2E on, direct text messages take the dispatchMessage path and skip the direct send
        // below. Groups and files still use it.
        if (AppConstants.E2E_SUPPORTED && AppConstants.E2E_ENABLED) {
            if (!zangiMessage.isGroup() && !zangiMessage.isFileMessage()) {
                dispatchMessage(zangiMessage, null);
                return -1;
            }
        }

        if (getNotificationService().isConnected()) {
            sendMessageInBackground(zangiMessage);
        }
        // The resender starts even after a direct send, so a failed send gets retried.
        resendUndelivered();
        return -1;
    }

    private void dispatchMessage(final ZangiMessage message, Marker marker) {
        if (message == null) return;
        byte[] fileData = message.getByteData();

        // For GIFs the thumbnail bytes are passed in place of the full byte data.
        if (message.isGif()) {
            fileData = message.getGifThumb();
        }
        if ((message.getCryptInfo() != CryptType.DO_NOT_ENCRYPT) && message.getCryptInfo() != CryptType.DO_NOT_DECRYPT)
        {
            // Plain sending and the resender start only in the encryption callback, after the
            // encrypted payload has been produced.
            MessagingService.INSTANCE.sendEncryptedMessage(message, null, message.getMsg(), message.getMsgInfo(),
                    message.getFileRemotePath(), fileData, encryptedSent -> {

                        sendMessageInBackground(message);
                        resendUndelivered();
                        return kotlin.Unit.INSTANCE;
                    });

        } else {
            sendMessageInBackground(message);
            resendUndelivered();
        }
    }

    @Override
    public ZangiMessage createOutgoingMessage(String contactId, String msg, String email, boolean group, Map<String, Integer> info, ZangiMessage zangiMessage, Boolean isOutgoingSms) {
        ZangiMessage zangiMessage1 = new ZangiMessage();
        zangiMessage1.setIsOutgoingSMS(isOutgoingSms);
        zangiMessage1.setTo(contactId);

        zangiMessage1.setChat(contactId);
        zangiMessage1.setEmail(email);
        zangiMessage1.setFrom(getUsername());

        // contactId must not be null. When it equals the local user, the message is treated as
        // personal and is stored but never sent.
        zangiMessage1.setPersonal(contactId.equals(getUsername()));
        zangiMessage1.setMsg(msg);
        zangiMessage1.setIncoming(false);
        zangiMessage1.setGroup(group);
        zangiMessage1.setMsgTypeByInt(0);

        long time = System.currentTimeMillis();
        zangiMessage1.setTime(time);
        // The id is "msgId" plus the creation time, for example "msgId1700000000000". Two messages
        // made in the same millisecond get the same id.
        String msgId = new StringBuilder().append("msgId").append(time).toString();
        zangiMessage1.setMsgId(msgId);

        if (info != null) {
            ZangiMessageInfo mi = new ZangiMessageInfo();

            mi.setMsgId(zangiMessage1.getMsgId());

            // A missing flag defaults to 1. Width -1 is set as well.
            if (info.containsKey("hasSmile")) {
                mi.setHasSmile(info.get("hasSmile"));
            } else {
                mi.setHasSmile(1);
            }

            if (info.containsKey("hasLink")) {
                mi.setHasLink(info.get("hasLink"));
            } else {
                mi.setHasLink(1);
            }

            mi.setWidth(-1);
            mi.setlWidth(-1);

            getAccountService().saveMessageInfo(mi);
            zangiMessage1.setZangiMessageInfo(mi);
        }
        if (zangiMessage != null) {
            ZangiMessage zangiMessage1Copy = copyAsReply(zangiMessage);
            getAccountService().saveReplyMessage(zangiMessage1Copy);
            zangiMessage1.setRepId(zangiMessage1Copy.getMsgId());
            zangiMessage1.setReplyMessage(zangiMessage1Copy);
        }
        encryptMessage(zangiMessage1, CryptType.NEED_TO_ENCRYPT);
        if (!zangiMessage1.isPersonal()) {
            sendMessage(zangiMessage1);
        }
        onMessageUpdated(zangiMessage1);
        return zangiMessage1;
    }

    /**
     * The copy gets its own id built from the current time plus 1, for example a time of 1000
     * gives "msgId1001". rel points back at the original id, and convId is -1 with a null chat.
     */
    private ZangiMessage copyAsReply(ZangiMessage zangiMessage) {
        ZangiMessage zangiMessage1 = new ZangiMessage();
        zangiMessage1.setMsg(zangiMessage.getMsg());
        zangiMessage1.setMsgId("msgId" + String.valueOf(System.currentTimeMillis() + 1));
        zangiMessage1.setConvId(-1L);
        zangiMessage1.setIncoming(zangiMessage.isIncoming());
        zangiMessage1.setChat(null);
        zangiMessage1.setRel(zangiMessage.getMsgId());
        zangiMessage1.setMsgInfo(zangiMessage.getMsgInfo());
        zangiMessage1.setReplyMessage(zangiMessage.getReplyMessage());
        zangiMessage1.setAspectRatio(zangiMessage.getAspectRatio());

        zangiMessage1.setByteData(zangiMessage.getByteData());
        zangiMessage1.setDelivered(true);
        zangiMessage1.setExt(zangiMessage.getExt());
        zangiMessage1.setFileDescription(zangiMessage.getFileDescription());
        // For type ordinal 1, non-GIF images carry the file path in extra. GIFs and other types
        // keep the original extra.
        if (zangiMessage.getMsgTypeOrdinal() == 1) {
            if (zangiMessage.isGif()) {
                zangiMessage1.setExtra(zangiMessage.getExtra());
            } else {
                zangiMessage1.setExtra(zangiMessage.getFilePath());
            }
        } else {
            zangiMessage1.setExtra(zangiMessage.getExtra());
        }
        zangiMessage1.setStatus(4);
        zangiMessage1.setFilePath(zangiMessage.getFilePath());
        zangiMessage1.setEdited(zangiMessage.isEdited());
        zangiMessage1.setImageUrl(zangiMessage.getImageUrl());
        zangiMessage1.setFileRemotePath(zangiMessage.getFileRemotePath());
        zangiMessage1.setZangiMessageInfo(zangiMessage.getZangiMessageInfo());

        zangiMessage1.setZangiFileInfo(zangiMessage.getZangiFileInfo());
        zangiMessage1.setTime(zangiMessage.getTime());
        zangiMessage1.setFrom(zangiMessage.getFrom());
        zangiMessage1.setMsgTypeByInt(zangiMessage.getMsgTypeOrdinal());
        return zangiMessage1;
    }

    @Override
    public ZangiMessage createReplyMessage(String contactId, String msg, boolean group, ZangiMessage zangiMessage) {
        ZangiMessage zangiMessage1 = new ZangiMessage();

        zangiMessage1.setTo(contactId);
        zangiMessage1.setChat(contactId);
        zangiMessage1.setFrom(getUsername());

        // The reply text goes into msgInfo, not msg, with type 5.
        zangiMessage1.setPersonal(contactId.equals(getUsername()));
        zangiMessage1.setMsgInfo(msg);
        zangiMessage1.setIncoming(false);
        zangiMessage1.setGroup(group);
        zangiMessage1.setMsgTypeByInt(5);

        long time = System.currentTimeMillis();
        zangiMessage1.setTime(time);
        String msgId = new StringBuilder().append("msgId").append(time).toString();
        zangiMessage1.setMsgId(msgId);
        if (zangiMessage != null) {
            ZangiMessage zangiMessage1Copy = copyAsReply(zangiMessage);
            getAccountService().saveReplyMessage(zangiMessage1Copy);
            // Here repId comes from the copy's repId, while createOutgoingMessage uses the copy's
            // msgId.
            zangiMessage1.setRepId(zangiMessage1Copy.getRepId());
            zangiMessage1.setReplyMessage(zangiMessage1Copy);
        }
        encryptMessage(zangiMessage1, CryptType.NEED_TO_ENCRYPT);
        if (!zangiMessage1.isPersonal()) {
            sendMessage(zangiMessage1);
        }
        onMessageUpdated(zangiMessage1);
        return zangiMessage1;
    }

    @Override
    public ZangiMessage createContactMessage(String contactId, ZangiMessage message, List<ContactMessageInfo> contacts,
            String text, boolean isGroup, ZangiMessage replyMessage) {
        return MessagingService.INSTANCE.createContactMessage(contactId, message, contacts, text, isGroup, replyMessage);
    }

    /**
     * Nothing is sent when there is no media scanner, no current conversation, or no jid.
     */
    @Override
    public void sendToCurrentConversation(String name, boolean isGroup, ZangiMessage replyMessage) {
        if (mediaScanner == null) {
            return;
        }
        Conversation currentConversation = this.mediaScanner.getCurrentConversation();
        if (currentConversation == null) {
            return;
        }
        if (currentConversation.getConversationJid() != null) {
            createReplyMessage(currentConversation.getConversationJid(), name, isGroup, replyMessage);
        }

    }

    @Override
    public void sendSystemMessage(String contactId, final String msg, String welcome) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(contactId);
        zangiMessage.setMsgInfo(welcome);
        zangiMessage.setChat(contactId);
        zangiMessage.setFrom(getUsername());
        zangiMessage.setPersonal(contactId.equals(getUsername()));
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(false);
        zangiMessage.setMsgTypeByInt(29);
        zangiMessage.setMsg(msg);
        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);
        String msgId = new StringBuilder().append("msgId").append(time).toString();
        zangiMessage.setMsgId(msgId);
        // System messages use type 29 and are stored without encryption.
        encryptMessage(zangiMessage, CryptType.DO_NOT_ENCRYPT);
        if (!zangiMessage.isPersonal()) {
            sendMessage(zangiMessage);
        }
        onMessageUpdated(zangiMessage);
    }

    public static ZangiMessage createTypedMessage(String filePath, String msg, String receiver, boolean isGroup, String msgInfo) {
        ZangiMessage zangiMessage = new ZangiMessage();
        long time = System.currentTimeMillis();
        zangiMessage.setTo(receiver);
        zangiMessage.setChat(receiver);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(filePath);
        zangiMessage.setTime(time);
        zangiMessage.setMsg(msg);
        zangiMessage.setMsgInfo(msgInfo);
        String msgId = "msgId" + String.valueOf(time);
        zangiMessage.setMsgId(msgId);
        zangiMessage.setMsgTypeByInt(28);
        return zangiMessage;
    }

    public static ZangiMessage createAttachmentMessage(String filePath, String msg, String receiver, String email, boolean isGroup, String msgInfo) {
        ZangiMessage zangiMessage = new ZangiMessage();
        long time = System.currentTimeMillis();
        zangiMessage.setTo(receiver);
        zangiMessage.setChat(receiver);
        zangiMessage.setEmail(email);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(filePath);
        zangiMessage.setTime(time);
        zangiMessage.setMsg(msg);
        zangiMessage.setMsgInfo(msgInfo);
        String msgId = "msgId" + String.valueOf(time);
        zangiMessage.setMsgId(msgId);
        int extraData = 6;
        zangiMessage.setMsgTypeByInt(extraData);
        return zangiMessage;
    }

    public static ZangiMessage createImageMessage(String receiver, String chat, String thumb, String imgName,
                                                  boolean isGroup) {
        ZangiMessage zangiMessage = new ZangiMessage();
        long time = System.currentTimeMillis();

        zangiMessage.setTo(receiver);
        zangiMessage.setChat(receiver);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(thumb);
        zangiMessage.setTime(time);
        String msgId = "msgId" + String.valueOf(time);
        zangiMessage.setMsgId(msgId);
        int extraData = 1;
        zangiMessage.setMsgTypeByInt(extraData);
        zangiMessage.setFileDescription(imgName);
        return zangiMessage;
    }

    public static ZangiMessage createFileMessage(String receiver, String chat, String thumb, String imgName,
                                                 boolean isGroup) {
        ZangiMessage zangiMessage = new ZangiMessage();
        long time = System.currentTimeMillis();

        zangiMessage.setTo(receiver);
        zangiMessage.setChat(receiver);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(thumb);
        zangiMessage.setTime(time);
        String msgId = "msgId" + String.valueOf(time);
        zangiMessage.setMsgId(msgId);
        zangiMessage.setMsgTypeByInt(2);
        zangiMessage.setFileDescription(imgName);
        return zangiMessage;
    }
}

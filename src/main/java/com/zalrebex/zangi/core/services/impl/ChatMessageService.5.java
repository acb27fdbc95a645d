package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.download.ChatEventListener;
import com.zalrebex.zangi.core.download.DefaultEventBus;
import com.zalrebex.zangi.core.download.EventBus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.wrapper.ChatMessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ServiceBase implements ChatEventListener, MessageService {

    private static final String TAG = ChatMessageService.class.getCanonicalName();
    HashMap<String, byte[]> fileBytesCache = new HashMap<>();
    HashMap<String, String> stringCache = new HashMap<>();
    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean closed = new AtomicBoolean(false);
    private TransferManager<ZangiMessage, String> messageQueue;
    private TransferManager<Conversation, Long> conversationQueue;
    private boolean paused = false;
    FileDownloadListener listener;
    private ObjectMapper jsonMapper;
    private Context context;
    private final Object lock;
    private EventBus eventBus = new DefaultEventBus();
    MessageManager mediaScanner;
    private DatabaseService conversationService;

    /**
     * Forwards callbacks from the native wrapper to the owning service.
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

    public enum TransferState {
        COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED, COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED
    }

    @Override
    public void sendFileMessage(ZangiMessage message, ZangiMessage replyMessage) {
        message.setFrom(getUsername());
        try {
            String filePath = message.getFilePath();
            if (message.getMsgTypeOrdinal() == 4) {
                message.setLiveDuration(createLiveDuration(message.getMsgId()));
                MediaFileUtils.createEmptyFile(message.getMsgId()+message.getFileName(), true);
            }
            message.setFileSize(new File(filePath).length());
            message.setExtra(filePath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            message.setPersonal(message.getTo().equals(message.getFrom()));
            if (replyMessage != null) {
                ZangiMessage localReplyMessage = copyAsReply(replyMessage);
                getChatDataService().updateMessage(localReplyMessage);

                message.setRepId(localReplyMessage.getRepId());
                message.setReplyMessage(localReplyMessage);
            }
            // A message already stored under this id keeps its original time and is only updated;
            // a new one is stamped with the current time and queued for encryption.
            ZangiMessage messageByIdFlag = getChatDataService().getMessageByIdFlag(message.getMsgId(), true);
            if (messageByIdFlag == null) {
                long time = System.currentTimeMillis();
                message.setTime(time);
                encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
            } else {
                getChatDataService().updateMessageRead(message);
            }
            onMessageUpdated(message);
            // Personal messages, sent to oneself, are saved but never uploaded.
            if (!message.isPersonal()) {
                uploadMessage(message);
                message.setStatus(-2);
            }
        } catch (Exception e) {
            onDownloadFailed(message);
            AppLogger.logError(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    @Override
    public void sendFileChecked(ZangiMessage message, ZangiMessage replyMessage) {
        long fileSize = new File(message.getFilePath()).length();
        // An empty or missing file gives length 0, and the method returns without saving or
        // reporting anything.
        if (fileSize == 0) {
            return;
        }
        // When space is short the scanner state is cleared and the message is dropped silently.
        if (!hasEnoughFreeSpace(context, message)) {
            getMediaScanner().clearAll();
            return;
        }
        message.setFrom(getUsername());
        try {
            String filePath = message.getFilePath();
            message.setFileSize(fileSize);
            message.setExtra(filePath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            message.setPersonal(message.getFrom().equals(message.getTo()));
            if (replyMessage != null) {
                ZangiMessage localReplyMessage = copyAsReply(replyMessage);
                getChatDataService().updateMessage(localReplyMessage);

                message.setRepId(localReplyMessage.getRepId());
                message.setReplyMessage(localReplyMessage);
            }
            // Type ordinal 28 skips the store and update step entirely but can still be uploaded.
            if (message.getMsgType().ordinal() != 28) {
                ZangiMessage messageByIdFlag = getChatDataService().getMessageByIdFlag(message.getMsgId(), true);
                if (messageByIdFlag == null) {
                    long time = System.currentTimeMillis();
                    message.setTime(time);
                    encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
                } else {
                    getChatDataService().updateMessageRead(message);
                }
                onMessageUpdated(message);
            }
            // Here the status is set before the upload is queued; uploadMessage sets the same
            // value again.
            if (!message.isPersonal()) {
                message.setStatus(-2);
                uploadMessage(message);
            }
        } catch (Exception e) {
            onDownloadFailed(message);
            AppLogger.logError(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    // at least 10 MB must stay free after the file is stored
    private boolean hasEnoughFreeSpace(Context context, ZangiMessage message) {
        long fileSize = new File(message.getFilePath()).length();
        long availableStorage = MediaFileUtils.getAvailableStorageBytes();
        // The check is strictly greater, so exactly 10 MB left over (10 * 1024 * 1024 = 10485760
        // bytes) counts as not enough; a 5 MB file needs more than 15 MB available.
        final long limit = 10 * 1024 * 1024;
        return availableStorage - fileSize > limit;
    }

    private LiveDuration createLiveDuration(String messageId) {
        long currentTimeInSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        LiveDuration liveDuration = new LiveDuration(currentTimeInSec, messageId);
        getChatDataService().saveLiveDuration(liveDuration);
        return liveDuration;
    }

    private ZangiMessage findThumbnail(ZangiMessage message) {
        if (null == message) return null;
        ZangiMessage thumbMessage = getChatDataService().getMessageById(message.getRel());
        if (thumbMessage != null && thumbMessage.isThumbnailMessage()) {
            return thumbMessage;
        }
        return null;
    }

    @Override
    public void uploadMessage(ZangiMessage message) {
        String msgId = message.getMsgId();

        AppLogger.logInfo(TAG, "Start uploading " + msgId);

        // Status -2 is written to the store before the transfer starts, so the stored state
        // already reads as in progress when callbacks arrive.
        message.setStatus(-2);
        getChatDataService().updateMessageRead(message);
        messageQueue.startItemTransfer(message, new UploadCallback(message), message.getFileTransferId());
    }

    public void finishCompressedMessage(ZangiMessage message) {
        String tmpFilePath = message.getTmpFilePath();
        File tmpFile = new File(tmpFilePath);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        String rel = message.getRel();
        String msgId = message.getMsgId();
        // The lookup uses the message's own id, and the result is dereferenced without a null
        // check, so a missing row throws here.
        ZangiMessage thumb = getChatDataService().getMessageById(msgId);

        ZangiMessage.MessageType msgType = thumb.getMsgType();
        // A thumbnail already marked as deleted is not promoted or sent; the temp file has still
        // been removed above.
        if (msgType.equals(ZangiMessage.MessageType.DELETED_MSG)) {
            return;
        }
        if (thumb.isGroup())
            thumb.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
        else
            thumb.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
        // the thumbnail message is turned into the full media message
        thumb.setRel(thumb.getMsgId());
        // Order matters: the old id is saved into rel before msgId is overwritten with the former
        // rel, so the message keeps a link to the thumbnail id it replaced.
        thumb.setMsgId(rel);
        thumb.setDelivered(false);
        thumb.setStatus(-1);

        // Only THUMB_IMAGE becomes IMAGE; every other thumbnail type, not just THUMB_VIDEO,
        // becomes VIDEO.
        thumb.setMsgTypeByInt(msgType.equals(ZangiMessage.MessageType.THUMB_IMAGE) ? ZangiMessage.MessageType.IMAGE.ordinal() : ZangiMessage.MessageType.VIDEO.ordinal());

        encryptMessage(thumb, CryptType.NEED_TO_ENCRYPT);
        sendMessage(thumb);
        if (mediaScanner != null) {
            mediaScanner.updateContact(thumb.getChat(), msgId, rel);
        }
        // The thumbnail row is deleted by its old id only after the full message is sent and the
        // contact is updated with both ids.
        getChatDataService().deleteMessage(msgId);
    }

    @Override
    public void onServerResponse(final TransferState state, final int i, final String msgId) {
        if (mediaScanner != null) {
            mediaScanner.onServerResponse(state, i, msgId);
            Intent data = new Intent();
            int progress = i;
            data.putExtra("progress", progress);
            data.putExtra("msgId", msgId);
            Notifications.instance.postNotification(Notifications.NotificationId.MEDIA_FILE_COMPRESS, data);
        }
    }

    @Override
    public void onRegistrationEvent(ZangiRegistrationEventArgs args) {
        if (mediaScanner != null) {
            mediaScanner.onRegistrationEvent(args);
        }
    }

    public void sendDeliveredReply(ZangiMessage message) {
        try {
            AppLogger.logInfo(TAG, "!!!!!DeliveredReply" + message.toConfirmJson());
            ZangiWrapper.sendDeliveryMessage(message.toConfirmJson());

        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean isActive() {
        // Despite its name this call starts the service: it marks it running, starts the queue and
        // resends undelivered messages, and always returns true.
        running.set(true);
        Notifications.instance.postNotification(Notifications.NotificationId.SEND_LOGIN_ACTION, (Object) null);
        messageQueue.start();
        resendUndelivered();
        startReworkMessageFiles();
        AppLogger.logInfo(TAG, "Messaging Service started");
        return true;
    }

    @Override
    public synchronized boolean isSuspended() {
        // Calling this when already stopped is harmless and also returns true.
        if (!running.get()) {
            return true;
        }
        AppLogger.logInfo(TAG, "MessagingService stopping");
        running.set(false);
        return true;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    private String getCurrentConversationJid() {
        if (mediaScanner == null) return null;
        Conversation currentConversation = mediaScanner.getCurrentConversation();
        if (null != currentConversation) {
            return currentConversation.getConversationJid();
        }
        return null;
    }

    @Override
    public Conversation getCurrentConversation() {
        if (mediaScanner == null) return null;
        return mediaScanner.getCurrentConversation();
    }

    private String getUsername() {
        return getSettingsStore().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    private String getUserEmail() {
        return getSettingsStore().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", null);
    }

    @Override
    public boolean cancelTransfer(ZangiMessage message) {
        if (message != null) {
            // Cancelling only clears the transfer id on the message; a message not currently
            // transferring is left untouched and false is returned.
            if (messageQueue.isTransferring(message.getFileTransferId())) {
                message.setFileTransferId(0);
                return true;
            }
        }
        return false;
    }

    private void startDownload(ZangiMessage message) {
        // GIFs go through the event bus download; other types only get a listener attached to the
        // queue.
        if (message.isGif()) {
            startMediaDownload(message);
            return;
        }
        messageQueue.setItemListener(message, new DownloadCallback(message));
    }

    private void startMediaDownload(ZangiMessage message) {
        if (null != message.getFileRemotePath()) {
            eventBus.download(message.getFileRemotePath(), message);
        } else {
            // Without a remote path the message cannot be fetched, so it is marked -5 and its
            // transfer id cleared.
            message.setStatus(-5);
            message.setFileTransferId(0);

            getChatDataService().updateMessageRead(message);
            notifyChatUpdated(message);
        }
    }

    @Override
    public void onTransferComplete(String filePath, Object arg) {
        ZangiMessage arg2 = (ZangiMessage) arg;
        ZangiMessage messageDelete = getChatDataService().getMessageById(arg2.getMsgId());
        // A message removed from the store, or already marked -5, gets its downloaded files
        // deleted instead of being saved.
        if (messageDelete == null || messageDelete.getMsgStatus() == -5) {
            if (messageDelete != null) {
                MessagingService.instance.deleteGifFiles(messageDelete.getExtra(), false);
            }
            return;
        }
        arg2.setFilePath(filePath);
        Bitmap bitmap = null;
        try {
            // Decoding, saving the message and writing the bitmap run under one lock so concurrent
            // completions do not interleave these steps.
            synchronized (lock) {
                bitmap = MediaFileUtils.decodeScaledBitmap(arg2.getThumbPath(), MediaFileUtils.getChatImageWidth());
                int aspectRatio = MediaFileUtils.getBitmapOrientation(bitmap);
                if (aspectRatio != -1) {
                    arg2.setAspectRatio(aspectRatio);
                }
                getChatDataService().saveMessage(arg2);
                String path = ChatDataService.tempDir + arg2.getFileName();
                MediaFileUtils.saveBitmapFile(path, bitmap);
            }
        } catch (IOException e) {
            AppLogger.logError(TAG, "IOException = " + e.toString());
        }
        arg2.setFileDuration(0);
        if (listener != null) {
            listener.onTypingChanged(arg2.getMsgId());
        }

        ConversationSize.recalculate(arg2, true);

        // The final status depends on whether the file is valid: 3 with the transfer id cleared,
        // otherwise -5.
        if (!arg2.isValidFile()) {
            AppLogger.logError(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
            arg2.setStatus(-5);
        } else {
            arg2.setStatus(3);
            arg2.setFileTransferId(0);

        }
        getChatDataService().updateMessageRead(arg2);
        notifyChatUpdated(arg2);
    }

    @Override
    public void setTransferListener(ZangiMessage message, TransferListener listener) {
        messageQueue.setListener(message.getFileTransferId(), listener);
    }

    /**
     * Only the three compression states are forwarded; every other state is ignored. The numeric
     * id is passed as the progress argument of onServerResponse.
     */
    public void dispatchCompressState(int msgId, TransferState state, String message, int progress) {
        switch (state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                onServerResponse(state, msgId, message);
                break;
            default:
                break;
        }
    }

    public void startWorker() {
        // No worker is started while the service is not running.
        if (!running.get()) return;
        GroupCheckThread worker = new GroupCheckThread();
        worker.start();
    }

    @Override
    public void sendGroupInfoForJid(String conversationJid) {
        if (conversationJid == null) return;
        Conversation z = getChatDataService().findConversation(conversationJid);
        sendGroupInfo(z);
    }

    private void sendGroupInfo(Conversation z) {
        // Conversations without a group are ignored.
        if (z == null || z.getZangiGroup() == null) return;
        String json = ZangiGroup.toGroupInfoJsonObj(z.getZangiGroup()).toJsonString();
        if (json != null) {
            AppLogger.logInfoParts("GROUP_SENDING ", "sendChatGroupINFOJson, json ", json);
            ZangiWrapper.sendChatGroupINFO(json);
        }
    }

    @Override
    public void createGroup(Conversation conversation) {
        if (conversation == null)
            return;
        ZangiGroup zangiGroup = conversation.getZangiGroup();
        if (zangiGroup == null) {
            return;
        }
        // The created state is set before the group is stored and the create request is sent.
        zangiGroup.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
        conversationService.insertGroup(zangiGroup);
        conversation.setZangiGroup(zangiGroup);
        sendGroupCreate(conversation);
        AppLogger.logInfo("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + conversation.getConversationJid());
        conversationService.saveConversation(conversation);
        if (mediaScanner != null) {
            mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_CREATED");
        }
        sendRoomAction(zangiGroup.getFiledUid(), "com.pcglobalco.bingotelapp.GROUP_CHAT_CREATED");
    }

    private void sendGroupCreate(Conversation zangiConversation) {
        ZangiGroup zangiGroup = zangiConversation.getZangiGroup();
        String json = ZangiGroup.toJsonObjForCreateGroup(zangiGroup).toJsonString();
        AppLogger.logInfoParts("GROUP ", "sendGroupCreateJson : ", json, ", zangiConversation: " + zangiConversation);
        ZangiWrapper.sendCreateGroup(json);
    }

    @Override
    public void leaveGroup(Conversation conversation, boolean clear) {
        if (conversation == null)
            return;
        ZangiGroup zangiGroup = conversation.getZangiGroup();

        if (zangiGroup != null) {
            zangiGroup.removeMember(new ChatMember(getUsername(), MemberRole.MEMBER));
            conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            conversationService.updateGroup(zangiGroup);
            // With clear set, the leave message is sent before the conversation is deleted;
            // otherwise the room is notified first and the conversation stays.
            if (clear) {
                sendLeaveGroupMessage(conversation);
                getChatDataService().deleteConversation(conversation);
            } else {
                sendRoomIntent(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_LEAVE_ROOM");
                sendLeaveGroupMessage(conversation);
            }
        }
        if (mediaScanner != null) {
            // This runs even when the group is null, which throws here if the scanner is set.
            mediaScanner.setMembers(conversation.getConversationJid(), conversation.getZangiGroup().getActualMembers());
        }
    }

    @Override
    public void sendDeletionNotices(List<ZangiMessage> delete) {
        if (mediaScanner == null)
            return;
        Conversation conversation = mediaScanner.getCurrentConversation();
        // The current conversation is dereferenced without a check, so this throws when none is
        // open.
        ZangiMessage lastMsg = getChatDataService().getLastMessage(conversation.getConversationJid());

        for (ZangiMessage item : delete) {
            // a file still being sent is skipped unless its transfer could be cancelled
            if (item.isFileMessage() && item.isInSendingProcess() && !cancelTransfer(item))
                continue;
            ZangiMessage message = new ZangiMessage();
            message.setTo(item.getChat());
            message.setChat(item.getChat());
            message.setFrom(item.getFrom());
            message.setIncoming(false);
            message.setGroup(item.isGroup());
            message.setMsgTypeByInt(23);
            message.setMsgInfo(getUsername());
            message.setMsg("");
            message.setRel(item.getMsgId());
            // The new id comes from the clock, so two notices made in the same millisecond get the
            // same id.
            message.setMsgId("msgId" + String.valueOf(System.currentTimeMillis()));
            message.setTime(item.getTime());
            message.setConvId(item.getConvId());

            // Deletion notices are sent unencrypted.
            encryptMessage(message, CryptType.DO_NOT_ENCRYPT);
            sendMessage(message);

            // The local copy is rewritten to type 24, which replaces its content with an empty
            // text.
            item.setMsgTypeByInt(24);
            item.setMsgInfo(getUsername());
            item.setMsg("");
            getInstance().getChatDataService().markMessageRead(item);
            if (mediaScanner != null) {
                mediaScanner.removeChat(item.getMsgId());
            }

            // The chat view is refreshed only when the deleted item was the last message or no
            // last message exists.
            if (lastMsg == null || lastMsg.getId() == item.getId()) {
                notifyChatUpdated(item);
            }
        }
    }

    private void sendLeaveGroup(Conversation conversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation.getZangiGroup().getFiledUid());
        String jsonStr = ZangiGroupChatJson.toJsonString(json);
        AppLogger.logInfoParts("GROUP ", "sendLeaveGroup Json : ", jsonStr, ", conversation: " + conversation);
        ZangiWrapper.sendLeaveFromGroup(jsonStr);
    }

    @Override
    public void kickMember(final Conversation conversation, final ChatMember member) {
        if (conversation == null)
            return;
        final ZangiGroup zangiGroup = conversation.getZangiGroup();
        // With no member or no group, listeners are still notified but no member is removed and no
        // kick message is sent.
        if ((member == null) || (zangiGroup == null)) {
            if (mediaScanner != null) {
                mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
            }
            sendRoomIntent(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
            return;
        }
        zangiGroup.removeMember(member);
        conversationService.updateGroup(zangiGroup);
        if (mediaScanner != null) {
            mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
        }
        sendRoomIntent(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
        sendKickMemberMessage(conversation, member);
    }

    @Override
    public void addMember(Conversation conversation, ChatMember member) {
        if (conversation == null)
            return;
        // The group is reloaded from storage by id, so a conversation missing there throws here.
        Conversation conversationById = conversationService.getConversationById(Long.valueOf(conversation.getConversationFildId()));
        ZangiGroup zangiGroup = conversationById.getZangiGroup();
        zangiGroup.addMember(member);
        conversationService.updateGroup(zangiGroup);
        if (mediaScanner != null) {
            mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_JOIN_ROOM");
        }
        sendRoomIntent(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_JOIN_ROOM");
        sendAddMemberMessage(conversation, member);
    }

    private void sendInviteMembers(ZangiGroup z) {
        ZangiGroupChatJson json = ZangiGroup.toJsonObj(z);
        String jsonStr = ZangiGroupChatJson.toJsonString(json);
        ZangiWrapper.sendInviteMembersToJoinGroup(jsonStr);
    }

    @Override
    public void changeGroupName(Conversation conversation, String newName) {
        if (conversation == null)
            return;
        ZangiGroup zangiGroup = conversation.getZangiGroup();
        if (zangiGroup == null) {
            return;
        }

        zangiGroup.setFiledName(newName);
        AppLogger.logInfo(TAG, "Group CHANGE_ROOM grid=" + zangiGroup.getFiledUid());
        conversationService.updateGroup(zangiGroup);
        Notifications.instance.postNotification(Notifications.NotificationId.GROUP_CHANGED, conversation);
        sendChangeGroupMessage(conversation, zangiGroup);
    }

    private void sendChangeGroupName(Conversation conversation) {
        ZangiGroupChatJson groupChat = new ZangiGroupChatJson();
        groupChat.setRoomUid(conversation.getZangiGroup().getFiledUid());
        groupChat.setTitle(conversation.getZangiGroup().getFiledName());
        ZangiWrapper.sendChangeGroupName(ZangiGroupChatJson.toJsonString(groupChat));
    }

    public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanner;
        private File file;

        public MediaScanner(Context context, File file) {
            this.file = file;
            // The connection is opened at construction, the file is scanned once connected, and
            // the connection is closed after the scan completes.
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }
    }

    private interface Marker {
    }

}

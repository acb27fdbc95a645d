package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import com.zalrebex.AppResources;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.common.GiphyResult;
import com.zalrebex.zangi.core.common.MessagingHandler;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.MessageField;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.io.FileByteUtils;
import com.zalrebex.zangi.core.wrapper.ChatMessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ServiceBase implements MessagingHandler, MessageService {

    private static final String TAG = ChatMessageService.class.getCanonicalName();

    HashMap<String, byte[]> fileBytesCache = new HashMap<>();
    HashMap<String, String> stringCache = new HashMap<>();
    MessageManager mediaScanner;
    private Context context;
    private DatabaseService conversationService;
    private TransferManager<ZangiMessage, String> messageQueue;
    private ObjectMapper jsonMapper;
    /* Thread & service control stuff */
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread workerThread = null;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private boolean paused = false;

    /**
     * In order to ensure group state consistency
     * the groups are checked sequentially, under this lock.
     */
    private final Object groupLock = new Object();
    private final Object lock;
    ChatEventListener listener;

    private void sendGroupAvatarChange(Conversation conv, ZangiGroup group) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(conv.getZangiGroup().getFiledUid());
        msg.setChat(conv.getZangiGroup().getFiledUid());
        // The sender is the user's email when one is set, otherwise the username.
        if (TextUtils.isEmpty(getUserEmail())) {
            msg.setFrom(getUsername());
        } else {
            msg.setFrom(getUserEmail());
        }

        String msgInfo = PhoneUtils.stripDomain(getUsername());
        msg.setMsgInfo(msgInfo);

        msg.setIncoming(false);
        msg.setGroup(true);
        // Type 11 is sent unencrypted to the group uid, with the sender's stripped username as
        // msgInfo.
        msg.setMsgTypeByInt(11);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        // Message ids are "msgId" plus the current milliseconds, for example "msgId1700000000000".
        // Two messages created in the same millisecond get the same id.
        msg.setMsgId("msgId" + String.valueOf(time));

        encryptMessage(msg, CryptType.DO_NOT_ENCRYPT);

        sendMessage(msg);

        onMessageUpdated(msg);

        AppLogger.logInfoParts("GROUP_SENDING ", "sendChangeGroupAvatar, msg ", msg.toString());
    }

    /* Management tasks */
    /* Checks for the groups changes that needs to propagate */
    private class GroupCheckThread extends Thread {

        @Override
        public void run() {
            // When the user is not registered or there is no network, this is only logged. The
            // group check still runs below.
            if (!getNotificationService().isRegistered() || !SystemServiceManager.INSTANCE.isNetworkConnected()) {
                AppLogger.logInfo(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
            }
            AppLogger.logDebug(TAG, "GroupCheckThread check start");

            // Groups are processed one at a time under groupLock, so two check threads never send
            // changes for the same group at once.
            synchronized (groupLock) {
                /**
                 * We are locking the thread here, in order to keep group changes consistent
                 *
                 */
                AppLogger.logDebug(TAG, "GroupCheckThread locked state");
                List<Conversation> groupList = conversationService.getGroupConversations();
                // A null list means there is nothing to check. Kicked groups are skipped, so
                // nothing is sent for them.
                if(groupList == null) return;
                for (Conversation g : groupList) {
                    if(g.isKicked()) continue;
                    for (ZangiGroup.GroupState gstate : g.getZangiGroup().getStateSet()) {
                        // Each state waits 200 ms before it is sent, to space out group requests.
                        // An interrupt is logged and does not stop the loop.
                        synchronized (this) {
                            try {
                                wait(200);
                            } catch (InterruptedException e) {
                                AppLogger.logError(TAG, e.getMessage());
                            }
                        }
                        switch (gstate) {
                            case INFO_NEEDED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group INFO needed g_name=" + g.getZangiGroup().getFiledName());
                                sendGroupInfo(g);
                                break;
                            case GROUP_CREATED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group CREATE needed g_name=" + g.getZangiGroup().getFiledName());
                                sendGroupCreate(g);
                                break;
                            case MEMBER_ADDED:
                                // Send invite
                                AppLogger.logDebug(TAG, "GroupCheckThread group JOIN needed g_name=" + g.getZangiGroup().getFiledName());
                                sendInviteMembers(g.getZangiGroup());
                                break;
                            case MEMBER_REMOVED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group LEAVE needed g_name=" + g.getZangiGroup().getFiledName());
                                sendLeaveGroup(g);
                                break;
                            case NAME_CHANGED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + g.getZangiGroup().getFiledName());
                                sendChangeGroupName(g);
                                break;
                            case AVATAR_CHANGED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + g.getZangiGroup().getFiledName());
                                // AVATAR_CHANGED and AVATAR_CHANGED_FIRST_TIME differ only in the
                                // flag passed to uploadGroupAvatar.
                                uploadGroupAvatar(g, false);
                                break;
                            case AVATAR_CHANGED_FIRST_TIME:
                                AppLogger.logDebug(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + g.getZangiGroup().getFiledName());
                                uploadGroupAvatar(g, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void generateAndStoreInviteResultMessage(ZangiMessage sm) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(sm.getChat());
        msg.setChat(sm.getChat());
        msg.setFrom(sm.getFrom());
        msg.setPersonal(false);

        Resources r = context.getResources();
        // The bonus from the original message's system info fills the format argument of the
        // invite result text. The result is stored as an incoming, non-personal text message.
        String text = String.format(r.getString(AppResources.StringResources.invite_result_text), sm.getSystemMessageInfo().getBonus());
        msg.setMsg(text);

        msg.setIncoming(true);
        msg.setGroup(false);
        msg.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));

        prepareMessage(msg, CryptType.DO_NOT_DECRYPT);

        onMessageUpdated(msg);

        AppLogger.logInfoParts("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", msg.toString());
    }

    @Override
    public void generateAndStoreContactJoinMessage(String contact, String name) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(contact);
        msg.setChat(contact);
        msg.setFrom(contact);

        msg.setPersonal(false);
        msg.setMsgInfo("");

        msg.setMsg(name);

        msg.setIncoming(true);
        msg.setGroup(false);
        // Type 26 is a contact join notice, with the contact as sender, recipient and chat, and
        // the display name as the text. It is delivered through notifyMessageReceived instead of
        // being sent.
        msg.setMsgTypeByInt(26);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));

        notifyMessageReceived(msg);

        AppLogger.logInfoParts("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", msg.toString());
    }

    @Override
    public void updateConversation(String to) {
        // These calls do nothing while mediaScanner is unset. A null message is also ignored.
        if (mediaScanner != null) {
            mediaScanner.updateConversation(to);
        }
    }

    @Override
    public void updateMessageState(boolean fromDisconnect, ZangiMessage msg) {
        if(mediaScanner != null && msg != null) {
            mediaScanner.updateMessageState(fromDisconnect, msg);
        }
    }

    @Override
    public void sendGifMessage(GiphyResult gifUrl, String to, Boolean isGroup, Boolean isMute, ZangiMessage msg) {
        MessagingService.instance.sendGifMessage(gifUrl, to, isGroup, isMute, msg);
    }

    @Override
    public void downloadGiphy(GiphyResult giphyResult) {
        MessagingService.instance.downloadGiphy(giphyResult);
    }

    @Override
    public void saveGiphy(GiphyResult giphyResult) {
        MessagingService.instance.saveGiphy(giphyResult);
    }

    @Override
    public void changeRoles(String contactNumber) {
        ZangiWrapper.changeRoles(contactNumber);
    }

    @Override
    public void sendChangeRoleAndLeave(String gId) {
        ZangiWrapper.sendChangeRoleAndLeave(gId);
    }

    @Override
    public void deleteSuperGroup(String chat) {
        ZangiWrapper.sendDeleteSupperGroup(chat);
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
        UPLOAD_FAILED
    }

    /**
     * Forwards every engine message event to the owning service's handleEvent.
     */
    static class MessageEventListener implements ChatMessageCallback {
        private final ChatMessageService service;

        private MessageEventListener(ChatMessageService c) {
            service = c;
        }

        @Override
        public void onMessageEvent(MessageEvent me) {
            service.handleEvent(me);
        }
    }

    /**
     * Connects to the system media scanner to index a single file, then disconnects when the scan
     * completes.
     */
    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanner;
        private File file;

        public MediaScanner(Context context, File file) {
            this.file = file;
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

    /**
     * Tracks one download: it stores the transfer id, post-processes the file on completion, and
     * marks the message failed on error.
     */
    private class DownloadCallback implements TransferListener {

        ZangiMessage message;

        DownloadCallback(ZangiMessage m) {
            message = m;
        }

        @Override
        public void onTransferIdCreated(int fileTransferId) {
            conversationService.updateFileTransferId(message.getMsgId(), fileTransferId);
            message.setFileTransferId(fileTransferId);

            notifyChatUpdated(message);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onFailed(int fileTransferId) {
            onDownloadFailed(message);
        }

        @Override
        public void onCompleted(int fileTransferId, String ftPath) {
            // An invalid file is marked with status -5 and the chat is refreshed. Processing still
            // continues, and status is set to 3 at the end.
            if(!message.isValidFile()) {
                AppLogger.logError(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
                message.setStatus(-5);
                getAccountService().updateMessage(message);
                notifyChatUpdated(message);
            }

            // Decryption of a received file runs only when encryption and first launch are both
            // flagged and the message is not a group message. Group files are stored as they
            // arrive.
            if (AppConstants.isEncryptionEnabled && AppConstants.isFirstLaunch && !message.isGroup()) {
                String to = PhoneUtils.stripDomain(message.getFrom());
                String filePath = message.getFilePath();
                byte[] file = FileByteUtils.readBytes(filePath);
                TreeMap<MessageField, Object> fieldsMap = new TreeMap<MessageField, Object>();
                fieldsMap.put(MessageField.E_FILE, file);
                // The whole file is read into memory and passed under the E_FILE key. A null
                // result from decrypt is treated as a failed decryption.
                TreeMap<MessageField, Object> mapE = CryptManager.INSTANCE.decrypt(message.getMsgId(), to, fieldsMap, message.getIsExistKey(), message.isReset());
                boolean isDecryptionFailed = mapE == null;
                if (isDecryptionFailed) {
                    // On failure the reset flag for this peer is cleared before it is read back,
                    // so isReset below can only be true when decryption succeeded.
                    CryptManager.INSTANCE.setReset(false, to);
                }
                boolean isReset = CryptManager.INSTANCE.getResset(to);
                // Either a failed decryption or a pending reset marks the file BAD_FILE_DECRYPT.
                // It also sends the peer an ENCRYPT_INFO message with info "BAD" whose text is the
                // original message id.
                if (isDecryptionFailed || isReset) {
                    message.setCryptInfo(CryptType.BAD_FILE_DECRYPT);
                    getAccountService().updateMessage(message);
                    ZangiMessage msg = new ZangiMessage();
                    msg.setTo(to);
                    msg.setChat(to);
                    msg.setFrom(getUsername());
                    msg.setMsg(message.getMsgId());

                    msg.setIncoming(false);
                    msg.setGroup(false);
                    msg.setMsgType(ZangiMessage.MessageType.ENCRYPT_INFO.name());
                    long time = System.currentTimeMillis();
                    msg.setTime(time);
                    msg.setMsgInfo("BAD");
                    msg.setMsgId("msgId" + String.valueOf(time));
                    msg.setReset(isReset);
                    AppLogger.logError(TAG , "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ___DECRYPTIC_HETO___  __OUTGOING__BAD_  MSG_ID = " + msg.getMsgId() + " MESSAGE = " + msg.getMsg());
                    encryptMessage(msg, CryptType.DO_NOT_DECRYPT);
                    // The peer's reset flag is cleared before sending, so the same reset triggers
                    // only one BAD notice.
                    CryptManager.INSTANCE.setReset(false, to);
                    sendMessage(msg);

                    // A failed decryption stops here, leaving the stored bytes untouched. With a
                    // reset, processing continues and the decrypted bytes are written below.
                    if (!isReset) {
                        return;
                    }
                }
                // The decrypted bytes overwrite the downloaded file in place at its current path,
                // before the path is replaced by ftPath.
                FileByteUtils.writeBytes(message.getFilePath(), (byte[]) mapE.get(MessageField.E_FILE));
            }
            /**
             *
             * We got a file and need to update it's info
             *
             */
            message.setFilePath(ftPath);
            if(message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                try {
                    // Image decoding and thumbnail writing are serialised on the shared lock, so
                    // only one downloaded image is decoded and saved at a time.
                    synchronized(lock) {
                        Bitmap bitmap = MediaFileUtils.decodeScaledBitmap(message.getFilePath(), MediaFileUtils.getChatImageWidth());
                        int orientation = MediaFileUtils.getBitmapOrientation(bitmap);
                        // An orientation of -1 keeps the aspect ratio already stored on the
                        // message.
                        if(orientation != -1) {
                            message.setAspectRatio(orientation);
                        }
                        getAccountService().updateMessageInfo(message);
                        // The compact copy is named tempDir plus the file name, so two messages
                        // with the same file name share one thumbnail file.
                        String compactImageLink = ChatDataService.tempDir + message.getFileName();
                        MediaFileUtils.saveBitmapFile(compactImageLink, bitmap);
                    }
                } catch (IOException e) {
                    AppLogger.logError(TAG, "IOException = " + e.toString());
                }
                message.setFileDuration(0);
                if (listener != null) {
                    listener.onTypingChanged(message.getMsgId());
                }
            } else if(message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
                int duration = 0;
                try {
                    String compactImageLink = message.getThumbPath();
                    // The video thumbnail goes to the message's own thumb path, unlike images,
                    // which use tempDir.
                    Bitmap bmp = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    Bitmap bitmap = MediaFileUtils.scaleBitmapToMax(bmp, MediaFileUtils.getChatImageWidth(), context);
                    int orientation = MediaFileUtils.getBitmapOrientation(bitmap);
                    if(orientation != -1) {
                        message.setAspectRatio(orientation);
                    }
                    getAccountService().updateMessageInfo(message);
                    MediaFileUtils.saveBitmapFile(compactImageLink, bitmap);

                    // The gallery rescan and UPDATE_GALLERY notification are posted only on API
                    // levels above KITKAT_WATCH.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        MediaScannerConnection.scanFile(context, new String[]{ChatDataService.filesDir}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Intent intent = new Intent();
                                switch (message.getMsgType()) {
                                    case VIDEO:
                                        intent.putExtra("imageAndVideo", true);
                                        break;
                                    default:
                                        break;
                                }
                                Notifications.instance.postNotification(Notifications.NotificationId.UPDATE_GALLERY, intent);
                            }
                        });
                    }
                } catch (Exception ex) {
                    AppLogger.logError(TAG, ex.toString());
                }
                if (listener != null) {
                    listener.onTypingChanged(message.getMsgId());
                }
                // MediaPlayer.create returns null for a file it cannot open. Duration then stays
                // 0. The player is released as soon as the duration is read.
                MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(message.getFilePath()));
                if (mediaPlayer != null) {
                    duration = mediaPlayer.getDuration();
                    mediaPlayer.release();
                }
                message.setFileDuration(duration);
                if (listener != null) {
                    listener.onTypingChanged(message.getMsgId());
                }
                if(mediaScanner != null) {
                    mediaScanner.onVideoDownloaded(message);
                }
            } else if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
                message.setFileDuration(0);
                // A size of 0 means the sender sent no size, so it is taken from the file on disk.
                // File.length() is 0 for a missing file.
                if (message.getFileSize() == 0) {
                    if(message.getFilePath() != null) {
                        File file = new File(message.getFilePath());
                        message.setFileSize(file.length());
                    }
                }
            } else {
                if (message.getMsgType() == ZangiMessage.MessageType.VOICE && message.getFileSize() == 0) {
                    if(message.getFilePath() != null) {
                        File file = new File(message.getFilePath());
                        message.setFileSize(file.length());
                    }
                }
            }
            // message type ordinals whose downloads count into the conversation size
            switch (message.getMsgType().ordinal()) {
                case 1:
                case 2:
                case 4:
                case 6:
                    ConversationSize.recalculate(message, true);
                    break;
                default:
                    break;
            }
            // Status 3 is written only after the path, size, duration and aspect ratio are set, so
            // readers never see a finished download with stale info.
            message.setStatus(3);
            getAccountService().updateMessage(message);
            notifyChatUpdated(message);
            // notify media scanner to show files in Gallery
            File mediaFile = new File(message.getFilePath());
            // MediaScanner connects in its constructor and disconnects itself once the scan
            // completes, so no reference needs to be kept.
            new MediaScanner(context, mediaFile);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            Notifications.instance.postNotification(Notifications.NotificationId.FILE_DOWNLOAD_COMPLETE, intent);
        }

        @Override
        public void onProgress(int fileTransferId, long progress) {

        }

        @Override
        public void onError() {
            // Status -5 is the same failure status used for an invalid downloaded file above.
            message.setStatus(-5);
            getAccountService().updateMessage(message);
        }

    }

    /**
     * Tracks one upload: it removes temporary files, then sends the message with its remote path
     * once the upload completes.
     */
    private class UploadCallback implements TransferListener {
        ZangiMessage message;

        UploadCallback(ZangiMessage m) {
            message = m;
        }

        @Override
        public void onTransferIdCreated(int fileTransferId) {
            conversationService.updateFileTransferId(message.getMsgId(), fileTransferId);
            message.setFileTransferId(fileTransferId);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onCompleted(int fileTransferId, String ftPath) {
            ZangiMessage.MessageType t = message.getMsgType();
            // The per-message key file is removed once the upload finishes, whatever the message
            // type.
            File encryptionKeyFile = new File(MessagingService.instance.buildKey(message.getMsgId()));
            if (encryptionKeyFile.exists()) {
                encryptionKeyFile.delete();
            }
            switch (t) {
                case IMAGE:
                case VIDEO:
                    String filePath = message.getTmpFilePath();
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    ConversationSize.recalculate(message, true);
                    break;
                case VOICE:
                    ConversationSize.recalculate(message, true);
                    break;
                case FILE:
                    ConversationSize.recalculate(message, true);
                    break;
                // Thumbnail uploads hand off to finishCompressedMessage and return early. No chat
                // message is sent and no completion notification is posted for them.
                case THUMB_IMAGE:
                case THUMB_VIDEO:
                    finishCompressedMessage(message);
                    return;
                case MSG_TYPE_AMAZON_LOG:
                    Intent intent = new Intent("log_upload_intent_filter");
                    context.sendBroadcast(intent);
                    break;
                default:
                    break;
            }

            // The message is reloaded from storage rather than using the callback's copy, so
            // fields changed since the upload started are kept. A null result here would throw.
            ZangiMessage msg = Engine.getInstance().getStorageService().getMessageById(message.getMsgId());
            // The remote path is built as sender + "/" + msgId, for example
            // "alice/msgId1700000000000".
            msg.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());

            // Status -1 is stored before sending, so the chat shows the message as pending until
            // the send is acknowledged.
            msg.setStatus(-1);
            getAccountService().updateMessage(msg);

            notifyChatUpdated(msg);
            sendMessage(msg);

            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            Notifications.instance.postNotification(Notifications.NotificationId.MEDIA_FILE_UPLOADING_COMPLETED, intent);
        }

        @Override
        public void onProgress(int fileTransferId, long progress) {
            // Progress is narrowed to int for the dispatch but posted as a long in the
            // notification.
            dispatchCompressState((int)progress, TransferState.UPLOADING, message.getMsgId(), message.getMsgTypeOrdinal());
            Intent intent = new Intent();
            intent.putExtra("progress", progress);
            intent.putExtra("msgId", message.getMsgId());
            Notifications.instance.postNotification(Notifications.NotificationId.MEDIA_FILE_UPLOADING_PROGRESS, intent);
        }

        @Override
        public void onFailed(int fileTransferId) {
            // Upload failures reuse the download failure path, and also post
            // MEDIA_FILE_UPLOADING_FAILD.
            onDownloadFailed(message);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            Notifications.instance.postNotification(Notifications.NotificationId.MEDIA_FILE_UPLOADING_FAILD, intent);
        }

        @Override
        public void onError() {
            onDownloadFailed(message);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            Notifications.instance.postNotification(Notifications.NotificationId.MEDIA_FILE_UPLOADING_FAILD, intent);
        }
    }

    private interface Marker {}

    private static class SingletonHolder {
        /**
         * Holder idiom: the single instance is created lazily, the first time SingletonHolder is
         * accessed.
         */
        private static final ChatMessageService INSTANCE = new ChatMessageService();
    }
}

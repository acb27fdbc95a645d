/*
 * Creates the transfer descriptions for sending or receiving a chat message's attached file and
 * hands them to a TransferInfoCallback. buildTransferInfos moves the work onto the app executor.
 * From there it takes either the upload path or the download path. The upload path picks the local
 * file by message type, compressing images or video first where needed. It builds the bucket,
 * folder, remote key and key, and may encrypt the file through MessagingService before
 * finishUpload posts a one-item list. The download path builds the same names, picks a local
 * directory and file name by type, creates an empty target file and posts the list. Each failure
 * is reported by posting onStart on the main handler.
 */
package com.zalrebex.zangi.core.services.transfer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.media.DataStorageUi;
import com.zalrebex.zangi.core.util.media.MediaCacheManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Builds the FileTransferInfo entries for uploading or downloading a message's file. The work runs on
 * the app executor, and every listener callback is posted back to the main handler.
 */
public class MessageFileTransfer extends BaseTransferManager<ZangiMessage, String> {

    /**
     * Set once by the constructor; supplies the account service for conversation lookup and
     * message saves, and the compression-state broadcasts.
     */
    private ChatMessageService transferService;

    public MessageFileTransfer(ChatMessageService service) {
        setTransferService(service);
    }

    private ChatMessageService getTransferService() {
        return transferService;
    }

    private void setTransferService(ChatMessageService transferService) {
        this.transferService = transferService;
    }

    @Override
    public String getKey(ZangiMessage service) {
        return service.getMsgId();
    }

    @Override
    public void buildTransferInfos(final ZangiMessage message, final boolean isDownload, final TransferManager.TransferInfoCallback listener) {
        // Returns at once; every result reaches the listener later through the main handler, never
        // on the caller's thread.
        MainApplication.Companion.getExecutor().submit(() -> {
            dispatchTransfer(isDownload, message, listener);
        });
    }

    /**
     * Chooses the download or upload path from the flag; both report through the same listener.
     */
    private void dispatchTransfer(
            final boolean isDownload,
            final ZangiMessage message,
            final TransferManager.TransferInfoCallback listener) {

        final List<FileTransferInfo> transferInfos = new ArrayList<>();
        AppLogger.logDebug(TAG, "_fetchTransferInfo_ _isDownload = " + isDownload);
        if (isDownload) {
            downloadMessage(message, listener);
        } else {
            uploadMessage(message, listener);
        }
    }

    private void uploadMessage(final ZangiMessage message, final TransferManager.TransferInfoCallback listener) {
        // A missing conversation is logged and treated as a one-to-one chat, so the group names
        // below are not used.
        final Conversation conversation = getTransferService().getAccountService().findConversation(message.getChat());
        boolean isGroup = false;
        if (conversation != null) {
            isGroup = conversation.isGroup();
        } else {
            AppLogger.logDebug(TAG, "zangiConversation is null");
        }

        final boolean isGroupChat = isGroup;

        // Stays null when the type ordinal matches no case below; uploadFile then records size 0
        // and finishUpload passes the null file on.
        File file = null;
        switch (message.getMsgTypeOrdinal()) {
            // Types 4 and 6 upload the stored file path unchanged, with no compression step.
            case 4: {
                file = new File(message.getFilePath());
                break;
            }
            case 6: {
                file = new File(message.getFilePath());
                break;
            }
            // These types upload the tmp-path copy; if it does not exist yet, COMPRESSING is
            // broadcast and compressMessageImage is asked to write it under the name msgId plus
            // fileName.
            case 19:
            case 20: {
                file = new File(message.getTmpFilePath());
                if (!file.exists()) {
                    try {
                        String name = message.getMsgId() + message.getFileName();
                        getTransferService().dispatchCompressState(0, ChatMessageService.TransferState.COMPRESSING, message.getMsgId(), message.getMsgTypeOrdinal());
                        boolean result = MediaFileUtils.compressMessageImage(MainApplication.Companion.getContext(), message, name);
                        // When compression reports false, file still points at the missing tmp
                        // path, which finishUpload later turns into onStart.
                        if (result)
                            file = new File(message.getTmpFilePath());
                    } catch (IOException e) {
                        // A compression IOException is only printed; the upload goes on with the
                        // tmp path as it stands.
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1: {
                file = new File(message.getTmpFilePath());
                if (!file.exists()) {
                    try {
                        String name = message.getMsgId() + message.getFileName();
                        getTransferService().dispatchCompressState(0, ChatMessageService.TransferState.COMPRESSING, message.getMsgId(), message.getMsgTypeOrdinal());
                        boolean result = MediaFileUtils.compressMessageImage(MainApplication.Companion.getContext(), message, name);
                        if (result)
                            file = new File(message.getTmpFilePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 2: {
                file = new File(message.getTmpFilePath());
                if (!file.exists()) {
                    try {
                        String name = message.getMsgId() + message.getFileName();
                        getTransferService().dispatchCompressState(0, ChatMessageService.TransferState.COMPRESSING, message.getMsgId(), message.getMsgTypeOrdinal());
                        boolean result = MediaFileUtils.compressMessageImage(MainApplication.Companion.getContext(), message, name);
                        if (result)
                            file = new File(message.getTmpFilePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 28: {
                // Type 28 uploads the stored file path, and the lines below give it its own bucket
                // and remote key.
                String logTmpFilePath = message.getFilePath();
                file = new File(logTmpFilePath);

                break;
            }
        }
        // Type 28 gets a fixed literal bucket and folder; all other types use the message's
        // non-group picture bucket, plus the sender without domain as the folder's second part.
        String bucket = message.getMsgType().ordinal() == 28 ? "guardgofiletransfer" : message.getPictureBucket(false);
        String folder = message.getMsgType().ordinal() == 28 ? "guardgofiletransfer/" + PhoneUtils.stripDomain(message.getFrom()) : message.getPictureBucket(false) + "/" + PhoneUtils.stripDomain(message.getFrom());
        String key;
        String remotekey;
        // Example for msgId m1: a one-to-one non-thumbnail message gets key "m1" and remote key
        // "<sender>/m1", or "<sender>/Android_log_m1" for type 28. In a group, the key becomes
        // "<sender>/m1" and the remote key "<filedUid>/<sender>/m1".
        try {
            if (message.isThumbnailMessage()) {
                key = message.getRel();
                remotekey = PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getRel();
            } else {
                key = message.getMsgId();
                remotekey = message.getMsgType().ordinal() == 28 ? PhoneUtils.stripDomain(message.getFrom()) + "/Android_log_" + message.getMsgId() : PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getMsgId();
            }
            // The group branch runs last, so for group chats the group bucket and folder replace
            // even the type 28 values.
            if (isGroupChat) {
                folder = message.getPictureBucket(true) + "/" + conversation.getZangiGroup().getFiledUid();
                if (message.isThumbnailMessage()) {
                    remotekey = conversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getRel();
                    key = PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getRel();
                } else {
                    remotekey = conversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getMsgId();
                    key = PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getMsgId();
                }
                bucket = message.getPictureBucket(true);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "!!!!!Fail file upload");
            AppLogger.logErrorException(TAG, e.getMessage(), e);
            // Any exception while building the names stops the upload, and only onStart is posted.
            MainApplication.Companion.getMainHandler().post(listener::onStart);
            return;
        }
        // Final copies are needed because the compression callback below captures them.
        final String keyf = key;
        final String bucketf = bucket;
        final File fileF = file;
        final String folderF = folder;
        final String remotekeyf = remotekey;
        try {
            // message types 2 and 20 may need compression before the upload
            if (message.getMsgTypeOrdinal() == 2 || message.getMsgTypeOrdinal() == 20) {
                if (file != null && file.exists()) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(MainApplication.Companion.getContext(), Uri.fromFile(file));
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                }
                // The message is given status -4 and saved before any compression, and
                // finishUpload later moves it to -2.
                message.setStatus(-4);
                getTransferService().getAccountService().updateMessageRead(message);
                final DataStorageUi data = new DataStorageUi();
                data.tmpFilePath = message.getTmpFilePath();
                data.filePath = message.getFilePath();
                data.message = message;
                MediaCacheManager.getInstance().prepareCompression(data, message.getFilePath());
                // Compression runs only when the two states differ after prepareCompression and
                // the device is on API level 18 or newer; otherwise the stored filePath is
                // uploaded as is.
                if (data.currentState != data.targetState && Build.VERSION.SDK_INT >= 18) {
                    data.compressor = MediaCacheManager.getInstance().createCompressor(data);
                    data.setCallback(new DataStorageUi.Callback() {
                        @Override
                        public void onSuccess() {
                            // The upload after compression uses fileF, the tmp-path file chosen in
                            // the switch, not filePath.
                            uploadFile(message, fileF, folderF, bucketf, remotekeyf, keyf, listener);
                        }

                        @Override
                        public void onFailure() {
                            // Failed compression broadcasts COMPRESS_FAILED and posts onStart;
                            // nothing is uploaded.
                            getTransferService().dispatchCompressState(0, ChatMessageService.TransferState.COMPRESS_FAILED, message.getMsgId(), message.getMsgTypeOrdinal());
                            MainApplication.Companion.getMainHandler().post(listener::onStart);
                        }
                    });
                    MediaCacheManager.getInstance().startCompression(data);
                    // Returning here stops the upload from also starting below; it continues only
                    // from the callback.
                    return;
                }
                file = new File(message.getFilePath());
            }
            uploadFile(message, file, folderF, bucketf, remotekeyf, keyf, listener);
        } catch (Exception e) {
            // Any exception during the compression setup still uploads whatever file currently
            // refers to.
            uploadFile(message, file, folderF, bucketf, remotekeyf, keyf, listener);
        }
    }

    /**
     * The size is read before any encryption, so the stored size is always that of the file chosen
     * by uploadMessage.
     */
    private void uploadFile(final ZangiMessage message, final File file, final String folderF, String bucket, String remotekey, String key, final TransferManager.TransferInfoCallback listener) {
        // File.length gives 0 for a missing file, and a null file also counts as 0.
        final long fileSize = file != null ? file.length() : 0;
        // The encrypted route is taken only when encryption is enabled, the first-launch flag is
        // set and the message is not a group message; otherwise the file goes straight to
        // finishUpload.
        if (AppConstants.isEncryptionEnabled && AppConstants.isFirstLaunch && !message.isGroup()) {
            byte[] thumb;
            byte[] data = message.getByteData();
            // GIFs send their own thumbnail bytes; other messages send their byte data as the
            // thumbnail.
            if (message.isGif()) {
                thumb = message.getGifThumb();
            } else {
                thumb = data;
            }
            MessagingService.INSTANCE.sendEncryptedMessage(message, file, message.getMsg(), message.getMsgInfo(), message.getFileRemotePath(), thumb, new Function1<ZangiMessage, Unit>() {
                @Override
                public Unit invoke(
                        ZangiMessage compressedMessage) {
                    // After the encrypted send, a file at the path built from the message id is
                    // used if present; otherwise the unencrypted file is uploaded.
                    File file1 = new File(MessagingService.INSTANCE.buildKey(message.getMsgId()));
                    if (file1.exists()) {
                        finishUpload(file1, message, folderF, bucket, remotekey, key, fileSize, listener);
                    } else {
                        finishUpload(file, message, folderF, bucket, remotekey, key, fileSize, listener);
                    }
                    return Unit.INSTANCE;
                }
            });
        } else {
            finishUpload(file, message, folderF, bucket, remotekey, key, fileSize, listener);
        }
    }

    /**
     * Builds the same bucket, folder and key layout as the upload path. Here type 28 has no
     * special case, and a one-to-one thumbnail still uses the message id.
     */
    private void downloadMessage(final ZangiMessage message, final TransferManager.TransferInfoCallback listener) {

        final List<FileTransferInfo> transferInfos = new ArrayList<>();

        Conversation conversation = getTransferService().getAccountService().findConversation(message.getChat());
        boolean isGroup = false;
        if (conversation != null) {
            isGroup = conversation.isGroup();
        }
        final String folder;
        String bucket;
        String remotekey;
        String key;
        String folderTemp = message.getPictureBucket(false) + "/" + PhoneUtils.stripDomain(message.getFrom());
        String keyTemp = message.getMsgId();
        String remotekeyTemp = PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getMsgId();
        String bucketTempTemp = message.getPictureBucket(false);

        // A group needs a conversation, so a null conversation always falls back to the one-to-one
        // names above.
        if (isGroup) {
            folderTemp = message.getPictureBucket(true) + "/" + conversation.getZangiGroup().getFiledUid();
            if (message.isThumbnailMessage()) {
                keyTemp = PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getRel();
                remotekeyTemp = conversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getRel();
            } else {
                keyTemp = PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getMsgId();
                remotekeyTemp = conversation.getZangiGroup().getFiledUid() + "/" + PhoneUtils.stripDomain(message.getFrom()) + "/" + message.getMsgId();
            }
            bucketTempTemp = message.getPictureBucket(true);
        }
        // Final copies of the names chosen above.
        folder = folderTemp;
        key = keyTemp;
        remotekey = remotekeyTemp;
        bucket = bucketTempTemp;

        // local file name, independent of the remote key
        String key11 = message.getMsgId();


        String oldFileName = message.getFileRemotePath();
        AppLogger.logInfo(TAG, "!!!!! start download key=" + oldFileName);

        File file = null;
        try {
            // Files and other types go under filesDir; images and videos are redirected to the
            // auto-save directory.
            String filesPathFile = ChatDataService.filesDir;

            switch (message.getMsgType()) {
                case FILE: {
                    // For FILE messages the name comes from fullFileName in the msgInfo JSON. For
                    // example, "docs/report.pdf" becomes "report.pdf", or "report (1).pdf" if that
                    // name is already taken.
                    ObjectMapper mapper = new ObjectMapper();
                    ZangiFileInfo zangiFileInfo = mapper.readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                    });
                    key11 = baseFileName(zangiFileInfo.getFullFileName());
                    key11 = uniqueFileName(key11);
                    break;
                }
                case IMAGE:
                case THUMB_IMAGE:
                    filesPathFile = MediaFileUtils.getAutoSaveDirectory();
                    // Images and videos get a fixed extension on the message id; types not listed
                    // keep the bare message id as the file name.
                    key11 = key11 + ".jpg";
                    break;
                case VIDEO:
                case THUMB_VIDEO:
                    filesPathFile = MediaFileUtils.getAutoSaveDirectory();
                    key11 = key11 + ".mp4";
                    break;

                case VOICE:
                    key11 = key11 + ".m4a";
                    break;
            }
            // Without the storage directories, nothing can be written, so the download ends with
            // onStart.
            boolean success = MediaFileUtils.initStorageDirectories();
            if(!success) {
                AppLogger.logError(TAG, "CANT CREATE FILE NO PERMISSION");
                MainApplication.Companion.getMainHandler().post(listener::onStart);
                return;
            }
            file = new File(filesPathFile, key11);
            message.setFilePath(filesPathFile + key11);
            // An old file of the same name is removed so the download always starts from an empty
            // file.
            if (file.exists()) {
                file.delete();
            }
            // If createNewFile reports false, opening and closing a FileOutputStream still creates
            // or empties the file.
            if (!file.createNewFile()) {
                OutputStream bufferedOutputStream = null;
                try {
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                } catch (Exception e) {
                    AppLogger.logError(TAG, "ufferedOutputStream e = " + e.getMessage());
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            }
            // Exactly one item is sent, describing the remote object and its local target.
            FileTransferInfo item = new FileTransferInfo();
            item.setFolder(folder);
            item.setBucket(bucket);
            item.setRemotePath(remotekey);
            item.setFileName(key);
            item.setFile(file);
            item.setDownload(false);

            transferInfos.add(item);

            MainApplication.Companion.getMainHandler().post(() -> notifyDownloadListener(listener, transferInfos));
        } catch (Exception e) {
            MainApplication.Companion.getMainHandler().post(listener::onStart);
            AppLogger.logError(TAG, e.getMessage());
            AppLogger.logError(TAG, "!!!!!Fail to download file down" + oldFileName);
            if (file != null && !file.delete()) {
                AppLogger.logError(TAG, "!!!!!Fail file can not be deleted" + ChatDataService.filesDir + key11);
                return;
            }
        }
    }

    /**
     * Runs on the main thread, posted there by downloadMessage.
     */
    private static void notifyDownloadListener(final TransferManager.TransferInfoCallback listener, final List<FileTransferInfo> urlTransferList) {
        listener.onItemsUpdated(urlTransferList);
    }

    /**
     * Ends both upload routes. It records the size, broadcasts COMPRESSED even when no compression
     * ran, sets status -2 and saves the message before checking the file.
     */
    private void finishUpload(File file, final ZangiMessage message, final String folderF, String bucket, String remotekey, String key, long fileSize, TransferManager.TransferInfoCallback listener) {
        if (file != null) {
            message.setFileSize(fileSize);
        }
        getTransferService().dispatchCompressState(0, ChatMessageService.TransferState.COMPRESSED, message.getMsgId(), message.getMsgTypeOrdinal());
        message.setStatus(-2);
        getTransferService().getAccountService().updateMessageRead(message);

        // A file that was named but does not exist ends the upload with onStart. A null file is
        // still passed on in the FileTransferInfo.
        if (file != null && !file.exists()) {
            MainApplication.Companion.getMainHandler().post(listener::onStart);
            return;
        }

        // The list always holds exactly one item.
        final List<FileTransferInfo> transferInfos = new ArrayList<>();

        final FileTransferInfo item = new FileTransferInfo();
        item.setFolder(folderF);
        item.setBucket(bucket);
        item.setRemotePath(remotekey);
        item.setFileName(key);
        item.setFile(file);
        item.setDownload(false);

        transferInfos.add(item);

        MainApplication.Companion.getMainHandler().post(() -> notifyUploadListener(listener, transferInfos));
    }

    /**
     * Runs on the main thread, posted there by finishUpload.
     */
    private static void notifyUploadListener(final TransferManager.TransferInfoCallback listener, final List<FileTransferInfo> urlTransferList) {
        listener.onItemsUpdated(urlTransferList);
    }

    /**
     * Keeps only the text after the last '/' or '\'. For example, "a/b\c.txt" gives "c.txt". A
     * null, empty, "." or ".." result throws, which downloadMessage reports through onStart.
     */
    private static String baseFileName(String name) throws IOException {
        String baseName = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
            throw new IOException("Invalid file name");
        }
        return baseName;
    }

    /**
     * Splits at the last dot, then counts up from 1 until the name is free in filesDir. For
     * example, with "photo.jpg" and "photo (1).jpg" both present, it returns "photo (2).jpg". A
     * name without a dot gives "notes (1)".
     */
    private String uniqueFileName(String name) {
        String nameWithoutExt = name;
        String extension = "";
        if (name.contains(".")) {
            nameWithoutExt = name.substring(0, name.lastIndexOf("."));
            extension = name.substring(name.lastIndexOf("."));
        }
        int i = 0;
        // The path is built by plain string joining with filesDir, the same directory FILE
        // downloads are written to.
        File file = new File(ChatDataService.filesDir + name);
        while (file.exists()) {
            i++;
            name = new StringBuilder()
                    .append(nameWithoutExt)
                    .append(" (")
                    .append(i).append(")")
                    .append(extension)
                    .toString();
            file = new File(ChatDataService.filesDir + name);
        }
        return name;
    }
}

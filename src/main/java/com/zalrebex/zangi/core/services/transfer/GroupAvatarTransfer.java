/*
 * Builds the transfer list for a group conversation's two profile pictures, an avatar and a larger
 * image, stored remotely under "<filedUid>/profile/avatar" and "<filedUid>/profile/image". The
 * list is built on AsyncTask's shared pool, then delivered to the callback on the main-thread
 * handler, where BaseTransferManager starts the tasks. For a download, both entries are always
 * produced, and their local files are created empty in the group's folder if missing. For an
 * upload, only entries whose local file already exists are included, so the list may hold zero,
 * one or two items.
 */
package com.zalrebex.zangi.core.services.transfer;

import android.os.AsyncTask;
import android.os.Handler;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupAvatarTransfer extends BaseTransferManager<Conversation, Long> {

    /**
     * The group id serves as the key for log lines and download task arguments.
     */
    @Override
    public Long getKey(Conversation conversation) {
        return conversation.getGroupId();
    }

    @Override
    public void buildTransferInfos(final Conversation conversation, final boolean download, final TransferManager.TransferInfoCallback listener) {
        // File checks and creation run off the calling thread; only delivery of the result returns
        // to the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<FileTransferInfo> items = new ArrayList<>();
                if (download) {
                    // For a group whose filed uid is "g1", the remote key is "g1/profile/avatar",
                    // used both as key and remote path.
                    String avatarKey = conversation.getZangiGroup().getFiledUid() + "/profile/avatar";
                    String filePath = getAvatarFilePath(conversation);
                    File downloadedFile = new File(filePath);

                    // Bucket and folder share one name; the task receives the folder value as its
                    // storage location.
                    FileTransferInfo downloadAvatar = new FileTransferInfo();
                    downloadAvatar.setBucket("bingotelgroupfiletransfer");
                    downloadAvatar.setFolder("bingotelgroupfiletransfer");
                    downloadAvatar.setKey(avatarKey);
                    downloadAvatar.setRemotePath(avatarKey);
                    downloadAvatar.setFile(downloadedFile);
                    downloadAvatar.setEncrypted(false);
                    items.add(downloadAvatar);


                    String imageKey = conversation.getZangiGroup().getFiledUid() + "/profile/image";
                    String filePath2 = getImageFilePath(conversation);
                    File downloadedFile2 = new File(filePath2);

                    FileTransferInfo downloadImage = new FileTransferInfo();
                    downloadImage.setBucket("bingotelgroupfiletransfer");
                    downloadImage.setFolder("bingotelgroupfiletransfer");
                    downloadImage.setKey(imageKey);
                    downloadImage.setRemotePath(imageKey);
                    downloadImage.setFile(downloadedFile2);
                    downloadImage.setEncrypted(false);
                    items.add(downloadImage);


                }
                else {
                    AppLogger.logInfo(TAG, "uploading group avatars");
                    String avatarKey = conversation.getZangiGroup().getFiledUid() + "/profile/avatar";
                    // A null result means no local avatar exists, so the avatar is left out of the
                    // upload list rather than sent as an empty file.
                    String avataruploadPath = findExistingAvatarPath(conversation);
                    if (avataruploadPath != null) {
                        FileTransferInfo uploadImage = new FileTransferInfo();
                        uploadImage.setBucket("bingotelgroupfiletransfer");
                        uploadImage.setFolder("bingotelgroupfiletransfer");
                        uploadImage.setKey(avatarKey);
                        uploadImage.setRemotePath(avatarKey);
                        uploadImage.setFile(new File(avataruploadPath));
                        uploadImage.setEncrypted(false);
                        items.add(uploadImage);
                    }else {
                        AppLogger.logError(TAG, "NO GROUP AVATAR FOUND TO UPLOAD");
                    }

                    // Same handling for the larger image: it is added only if image.png exists
                    // locally.
                    String imageKey = conversation.getZangiGroup().getFiledUid() + "/profile/image";
                    String imageUploadPath = findExistingImagePath(conversation);
                    if (imageUploadPath != null) {
                        FileTransferInfo uploadImage = new FileTransferInfo();
                        uploadImage.setBucket("bingotelgroupfiletransfer");
                        uploadImage.setFolder("bingotelgroupfiletransfer");
                        uploadImage.setRemotePath(imageKey);
                        uploadImage.setKey(imageKey);
                        uploadImage.setFile(new File(imageUploadPath));
                        uploadImage.setEncrypted(false);
                        items.add(uploadImage);
                    }else {
                        AppLogger.logError(TAG, "NO GROUP IMAGE FOUND TO UPLOAD");
                    }


                }


                // Posting to the main handler means onItemsUpdated always runs on the main thread,
                // even though the list was built in the background.
                Handler uiHandler = MainApplication.Companion.getMainHandler();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListener(listener, items);
                    }
                });

            }

            private void notifyListener(TransferManager.TransferInfoCallback callback, List<FileTransferInfo> items) {
                callback.onItemsUpdated(items);
            }
        });

    }

    /**
     * Returns the local path for the downloaded avatar, creating the group folder and an empty
     * avatar.png if they do not exist. An IOException is only printed, and the path is still
     * returned.
     */
    private String getAvatarFilePath(Conversation conversation) {
        File filePathDir = new File(ChatDataService.groupChatDir, conversation.getZangiGroup().getFiledUid());

        if (!filePathDir.exists()) {
            filePathDir.mkdirs();
        }
        File file = new File(filePathDir, "avatar.png");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The path is returned whether or not creation succeeded, so the download entry is always
        // built with a non-null File.
        return file.getAbsolutePath();
    }

    /**
     * Same as getAvatarFilePath, but for image.png in the same group folder.
     */
    private String getImageFilePath(Conversation conversation) {
        File filePathDir = new File(ChatDataService.groupChatDir, conversation.getZangiGroup().getFiledUid());

        if (!filePathDir.exists()) {
            filePathDir.mkdirs();
        }
        File file = new File(filePathDir, "image.png");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Builds the path by string concatenation and returns it only if a file is already there; it
     * never creates anything.
     */
    private String findExistingAvatarPath(Conversation conversation) {
        String filePath = ChatDataService.groupChatDir + conversation.getZangiGroup().getFiledUid()+ "/avatar.png";
        File file = new File(filePath);
        if (file.exists()){
            return filePath;
        } else return null;
    }

    /**
     * Image counterpart of findExistingAvatarPath: returns the path of image.png only if it
     * exists, otherwise null.
     */
    private String findExistingImagePath(Conversation conversation) {
        String filePath = ChatDataService.groupChatDir + conversation.getZangiGroup().getFiledUid()+ "/image.png";
        File file = new File(filePath);
        if (file.exists()){
            return filePath;
        } else return null;
    }
}

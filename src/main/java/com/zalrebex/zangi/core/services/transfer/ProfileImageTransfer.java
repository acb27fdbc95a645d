/*
 * Builds the transfer list for a contact profile's two pictures, a small image and an original,
 * keyed by their remote paths. Work runs on AsyncTask's shared pool, and the result is posted to
 * the main-thread handler so BaseTransferManager can start one task per entry. Each picture is
 * included only when its remote path is non-null. Downloads go to files under profilePictureDir
 * that are prepared empty beforehand, while uploads read the paths the profile reports for its
 * stored copies.
 */
package com.zalrebex.zangi.core.services.transfer;

import android.os.AsyncTask;
import android.os.Handler;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileImageTransfer extends BaseTransferManager<Profile, String> {

    @Override
    public String getKey(Profile profile) {
        return profile.getKey();
    }

    /**
     * If listener is null, the list is built but never delivered.
     */
    @Override
    public void buildTransferInfos(final Profile profile, final boolean download, final TransferInfoCallback listener) {
        // Catches a failure to submit the task; in that case the method returns silently and the
        // callback is never called.
        try {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final List<FileTransferInfo> items = new ArrayList<>();
                    // One try covers both pictures, so an exception while preparing the small
                    // image also skips the original. Whatever was added before the exception is
                    // still posted.
                    if (download) {
                        try {
                            if (profile.getSmallImageAwsRemotePath() != null) {
                                // prepareLocalFile returns null when storage is not available; the
                                // entry then has no file, and the base class answers it with
                                // onAllDone instead of starting a download.
                                File downloadedFile = prepareLocalFile(profile.getSmallImageAwsRemotePath(), profile.getKey());

                                FileTransferInfo downItem = new FileTransferInfo();
                                downItem.setBucket("bingotelprofile");
                                downItem.setFolder("bingotelprofile");
                                downItem.setRemotePath(profile.getSmallImageAwsRemotePath());
                                downItem.setFile(downloadedFile);
                                downItem.setEncrypted(false);
                                downItem.setKey(profile.getSmallImageAwsRemotePath());
                                items.add(downItem);
                            }
                            if (profile.getOriginalImageAwsRemotePath() != null) {
                                File downloadedFile = prepareLocalFile(profile.getOriginalImageAwsRemotePath(), profile.getKey());

                                FileTransferInfo downItem = new FileTransferInfo();
                                downItem.setBucket("bingotelprofile");
                                downItem.setFolder("bingotelprofile");
                                downItem.setRemotePath(profile.getOriginalImageAwsRemotePath());
                                downItem.setFile(downloadedFile);
                                downItem.setKey(profile.getOriginalImageAwsRemotePath());
                                downItem.setEncrypted(false);
                                items.add(downItem);
                            }
                        } catch (Exception e) {
                            // The log line includes both remote paths to show which picture failed
                            // to prepare.
                            AppLogger.logError(TAG, "fetchTransferInfo Exception = " + e.toString() + " getKey = " + profile.getKey() + " getSmallImageAwsRemotePath = " + profile.getSmallImageAwsRemotePath() + " getOriginalImageAwsRemotePath = " + profile.getOriginalImageAwsRemotePath());
                        }
                    } else {
                        // Upload entries are gated on the remote path, which becomes the key, not
                        // on whether the local file exists.
                        if (profile.getSmallImageAwsRemotePath() != null) {
                            String smallFilePath = profile.getSmallFilePathInStorage();
                            File smallFileToUpload = new File(smallFilePath);

                            FileTransferInfo uploadItem = new FileTransferInfo();
                            uploadItem.setBucket("bingotelprofile");
                            uploadItem.setFolder("bingotelprofile");
                            uploadItem.setRemotePath(profile.getSmallImageAwsRemotePath());
                            uploadItem.setFile(smallFileToUpload);
                            uploadItem.setKey(profile.getSmallImageAwsRemotePath());
                            uploadItem.setEncrypted(false);
                            items.add(uploadItem);
                        }
                        if (profile.getOriginalImageAwsRemotePath() != null) {
                            String originalFilePath = profile.getOriginalFilePathInStorage();
                            File originalFileToUpload = new File(originalFilePath);

                            FileTransferInfo uploadItemMain = new FileTransferInfo();
                            uploadItemMain.setBucket("bingotelprofile");
                            uploadItemMain.setFolder("bingotelprofile");
                            uploadItemMain.setRemotePath(profile.getOriginalImageAwsRemotePath());
                            uploadItemMain.setKey(profile.getOriginalImageAwsRemotePath());
                            uploadItemMain.setFile(originalFileToUpload);
                            uploadItemMain.setEncrypted(false);

                            items.add(uploadItemMain);
                        }
                    }

                    // The list is posted even when empty, and the base class then starts no tasks.
                    if (listener != null) {
                        Handler uiHandler = MainApplication.Companion.getMainHandler();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                notifyListener(listener, items);
                            }
                        });

                    }

                }

                private void notifyListener(TransferInfoCallback callback, List<FileTransferInfo> items) {
                    callback.onItemsUpdated(items);
                }

            });
        } catch (Exception e){
            // Reached only if execute itself throws; errors inside the task are handled in run.
            return;
        }
    }

    /**
     * Makes sure a writable, empty local file exists at profilePictureDir + fileName + ".png". For
     * example, remote path "abc" gives "<profilePictureDir>abc.png". It returns null only when
     * storage directories cannot be initialized.
     */
    private File prepareLocalFile(String fileName, String key) throws IOException {
        if (!MediaFileUtils.initStorageDirectories()) {
            AppLogger.logError(TAG, "CAN NOT ACCESS STORAGE");
            return null;
        }
        String destinationFileName = ChatDataService.profilePictureDir + fileName + ".png";
        // A folder named after the profile key is created as well, though the returned file is not
        // placed inside it.
        String fileNamePath = ChatDataService.profilePictureDir + key + "/";

        File fileToDownload = new File(destinationFileName);

        File profilePictureDirWithName = new File(fileNamePath);
        if (!profilePictureDirWithName.exists()) {
            boolean isdirectorycreated = profilePictureDirWithName.mkdirs();
            AppLogger.logDebug(TAG, "createAndGetFileAndDirs isdirectorycreated = " + isdirectorycreated);
        }

        // createNewFile returns false when the file already exists, which leads to the truncating
        // branch. An IOException is passed up to the caller's catch in run.
        boolean result = fileToDownload.createNewFile();
        if (!result) {
            // Reopening an existing file for writing truncates it
            OutputStream out;
            try {
                out = new BufferedOutputStream(new FileOutputStream(fileToDownload));
            } catch (Exception e) {
                AppLogger.logError(TAG, "downloadProfileImageFromAmazon Exception = " + e.toString());
                return fileToDownload;
            }
            out.close();
        }

        return fileToDownload;

    }
}

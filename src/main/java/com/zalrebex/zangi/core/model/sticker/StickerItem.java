package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

/**
 * A sticker pack archive being downloaded: its transfer id, storage bucket and key, where the zip
 * goes and where it is unpacked, the pack (group) id, the file name, the progress in percent and
 * the pack's download folder.
 */
public class StickerItem {
    private int id;
    private String bucket;
    private String key;
    /**
     * The archive's path; outputUnzipFile is where its contents go.
     */
    private String zipFilePath;
    private String outputUnzipFile;
    private int groupId;
    private String fileName;
    /**
     * Percent, 0 to 100, as the caller sets it. Nothing here clamps it.
     */
    private int progress;
    private File downloadingFile;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String getOutputUnzipFile() {
        return outputUnzipFile;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public File getDownloadingFile() {
        return downloadingFile;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }
}

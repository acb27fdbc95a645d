package com.zalrebex.zangi.core.services.transfer;

import java.io.File;

/**
 * One file to upload or download: the local file, and where it lives remotely (bucket, folder,
 * key and remote path).
 */
public class FileTransferInfo {
    private File file;
    private String bucket;
    private String folder;
    private String key;
    private String remotePath;
    private String fileName;
    private boolean encrypted;
    private boolean download;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }
}

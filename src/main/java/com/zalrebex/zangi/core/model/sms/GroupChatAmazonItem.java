/*
 * Mutable holder for one transfer tied to a conversation, carrying a process id, a target file and
 * downloading, avatar and send-size flags, each read and written through a plain getter and setter
 * pair.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.File;

public class GroupChatAmazonItem {

    /**
     * These fields are package-private, so classes in this package can change them without going
     * through the setters; all start at 0, null or false.
     */
    int processId;
    File saveFile;
    Conversation zangiGroupChat;
    boolean isDownloading;
    boolean isAvatar;
    boolean sendSize;

    public GroupChatAmazonItem() {
    }

    public boolean isSendSize() {
        return this.sendSize;
    }

    public void setSendSize(boolean sendSize) {
        this.sendSize = sendSize;
    }

    public boolean isAvatar() {
        return this.isAvatar;
    }

    public void setAvatar(boolean avatar) {
        this.isAvatar = avatar;
    }

    public int getProcessId() {
        return this.processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    public Conversation getZangiGroupChat() {
        return zangiGroupChat;
    }

    public void setZangiGroupChat(Conversation zangiGroupChat) {
        this.zangiGroupChat = zangiGroupChat;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }
}

/*
 * Mutable holder for one media transfer, tying together a process id, a key, a message id, a
 * target file and the message it belongs to, plus downloading, converted-video and group flags and
 * a group uid. Nothing is validated or derived: each field is set and read directly through its
 * own getter and setter, so callers must fill in what they need before use.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.File;

public class AWSMediaItem {

    private int processId;

    private String key;
    private String msgId;
    private File saveFile;
    private ZangiMessage zangiMessageFile;
    private boolean isDownloading;
    /**
     * Starts false here explicitly; the other flags also default to false, and references stay
     * null until a setter runs.
     */
    private boolean isConvertedVideo = false;
    /**
     * Independent of groupUid: setting one does not set or clear the other.
     */
    private boolean isGroup;
    private String groupUid;

    public AWSMediaItem() {
    }

    public boolean isConvertedVideo() {
        return this.isConvertedVideo;
    }

    public void setConvertedVideo(boolean convertedVideo) {
        this.isConvertedVideo = convertedVideo;
    }

    public int getProcessId() {
        return this.processId;
    }

    public void setProcessId(int processId) {
        this.processId = processId;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public File getSaveFile() {
        return saveFile;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    public ZangiMessage getZangiMessageFile() {
        return zangiMessageFile;
    }

    public void setZangiMessageFile(ZangiMessage zangiMessageFile) {
        this.zangiMessageFile = zangiMessageFile;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public String getGroupUid() {
        return groupUid;
    }

    public void setGroupUid(String groupUid) {
        this.groupUid = groupUid;
    }
}

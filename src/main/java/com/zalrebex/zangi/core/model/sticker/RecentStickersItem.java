package com.zalrebex.zangi.core.model.sticker;

/**
 * A recently sent sticker (kept as JSON in the preferences): its file name, how often it was sent
 * and when last.
 */
public class RecentStickersItem {
    private String fileName;
    private int count;
    private long lastUsedTime;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }
}

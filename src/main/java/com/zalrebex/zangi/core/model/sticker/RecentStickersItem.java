package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

/**
 * A recently sent sticker (kept as JSON in the preferences): its file name, how often it was sent
 * and when last.
 */
public class RecentStickersItem {
    private String fileName;
    private int count;
    private long lastUsedTime;
    private boolean isMarketSticker;
    /**
     * Transient and without a getter, it stays out of the stored JSON. After loading it is null
     * until set again.
     */
    private transient File imageFile;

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

    public boolean isMarketSticker() {
        return isMarketSticker;
    }

    public void setIsMarketSticker(boolean isMarketSticker) {
        this.isMarketSticker = isMarketSticker;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }
}

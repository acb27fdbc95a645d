/*
 * Holds one entry of a recent list: its type, title, description, start and end times, text,
 * preview, photo, thumbnail, badge and read flag. RecentChat collects these and copies their
 * descriptions.
 */
package com.zalrebex.zangi.core.model.recent;

import com.zalrebex.zangi.core.media.MediaAttachment;

import java.io.Serializable;

public class RecentItem implements Serializable{
    private long id;

    private String title;

    /**
     * Transient, so Java serialization drops it and it comes back as null.
     */
    private transient MediaAttachment media;
    /**
     * RecentChat copies this value when its own description is empty.
     */
    private String description;

    private String photoUrl;

    private String thumbnail;

    private RecentCallType type;

    private long startTime;

    private long endTime;

    /**
     * Text and preview start as empty strings rather than null, so callers can read them before
     * any setter runs; a setter can still store null.
     */
    private String text = "";

    /**
     * Stays at -1 until setSortOrder runs.
     */
    private long sortOrder = -1;
    

    private String preview = "";

    /**
     * False until setRead(true) is called.
     */
    private boolean read;

    /**
     * Boxed count that starts at 0; setBadge accepts null.
     */
    private Long badge = Long.valueOf(0);

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMedia(MediaAttachment media) {
        this.media = media;
    }

    public RecentCallType getType() {
        return type;
    }

    public void setType(RecentCallType type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getPreview() {
        return preview;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setBadge(Long badge) {
        this.badge = badge;
    }

    public Long getBadge() {
        return badge;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }
}

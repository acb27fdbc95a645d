/*
 * Describes one video in a gallery bucket: ids, capture time and path, plus a caption, a duration
 * and a selection flag. It can be built with or without a duration, from a path alone, or from a
 * Parcel. The parcel round trip carries bucketId, videoId, dateTaken, path and caption, in that
 * order.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.util.MediaItem;

public class VideoEntry implements Parcelable, MediaItem {

    public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
        @Override
        public VideoEntry createFromParcel(Parcel source) {
            return new VideoEntry(source);
        }

        @Override
        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };
    public int bucketId;
    public int videoId;
    public long dateTaken;
    public String path;
    private String caption = "";
    /**
     * Only the five-argument constructor sets this. Every other constructor leaves it at 0,
     * including the Parcel constructor, because writeToParcel does not include it.
     */
    private long duration;
    /**
     * Not parcelled, so a restored copy starts with selected false.
     */
    private boolean selected;

    public VideoEntry(int bucketId, int videoId, long dateTaken, String path) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
    }

    public VideoEntry(int bucketId, int videoId, long dateTaken, String path, long duration) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.duration = duration;
    }

    protected VideoEntry(Parcel in) {
        this.bucketId = in.readInt();
        this.videoId = in.readInt();
        this.dateTaken = in.readLong();
        this.path = in.readString();
        // These five reads match writeToParcel's five writes one for one. Adding a field means
        // adding it at the same position on both sides.
        this.caption = in.readString();
    }

    /**
     * Only the path is set here. Both ids, dateTaken and duration stay 0, and the caption stays
     * "".
     */
    public VideoEntry(String path) {
        this.path = path;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bucketId);
        dest.writeInt(this.videoId);
        dest.writeLong(this.dateTaken);
        dest.writeString(this.path);
        dest.writeString(this.caption);
    }

    @Override
    public MediaType getType() {
        return MediaType.VIDEO_ENTRY;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

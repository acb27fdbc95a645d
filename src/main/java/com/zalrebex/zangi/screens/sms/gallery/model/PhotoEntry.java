/*
 * Describes one image in a gallery bucket (bucket and image ids, capture time, file path and
 * orientation) plus a caption and a selection flag. Implements Parcelable so it can travel on its
 * own or inside AlbumEntry's photo list. The Parcel constructor reads six fields in exactly the
 * order writeToParcel writes them.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.util.MediaItem;

public class PhotoEntry implements Parcelable, MediaItem {

    public static final Parcelable.Creator<PhotoEntry> CREATOR = new Parcelable.Creator<PhotoEntry>() {
        @Override
        public PhotoEntry createFromParcel(Parcel source) {
            return new PhotoEntry(source);
        }

        @Override
        public PhotoEntry[] newArray(int size) {
            return new PhotoEntry[size];
        }
    };
    public int bucketId;
	public int imageId;
	public long dateTaken;
	public String path;
	public int orientation;

	/**
	 * Starts as an empty string rather than null. The caption is carried through the parcel, so a
	 * restored copy keeps it.
	 */
	private String caption = "";
	/**
	 * This flag is not written to the parcel, so a copy rebuilt through CREATOR starts with
	 * selected false.
	 */
	private boolean selected;

	public PhotoEntry() {
	}
	
	public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.orientation = orientation;
	}

    protected PhotoEntry(Parcel in) {
        this.bucketId = in.readInt();
        this.imageId = in.readInt();
        this.dateTaken = in.readLong();
        this.path = in.readString();
        this.orientation = in.readInt();
        // The caption is read last because writeToParcel writes it last. A new field must be added
        // at the same position on both sides.
        this.caption = in.readString();
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public MediaType getType() {
        return MediaType.PHOTO_ENTRY;
    }

    @Override
    public String toString() {
        // caption and selected are left out of this text.
        return "PhotoEntry{" +
                "bucketId=" + bucketId +
                ", imageId=" + imageId +
                ", dateTaken=" + dateTaken +
                ", path='" + path + '\'' +
                ", orientation=" + orientation +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bucketId);
        dest.writeInt(this.imageId);
        dest.writeLong(this.dateTaken);
        dest.writeString(this.path);
        dest.writeInt(this.orientation);
        dest.writeString(this.caption);
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

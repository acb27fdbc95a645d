/*
 * Holds one gallery album: a bucket id and name, a cover photo and the list of PhotoEntry items
 * collected through addPhoto. Implements Parcelable so an album can be passed between components.
 * writeToParcel and the Parcel constructor must handle the same four fields in the same order.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.util.MediaItem;

import java.util.ArrayList;

public class AlbumEntry implements Parcelable, MediaItem {

	public int bucketId;
	public String bucketName;
	public PhotoEntry coverPhoto;
	/**
	 * Starts as an empty list, so addPhoto works on objects from either public constructor. The
	 * Parcel constructor replaces it with the list read back.
	 */
	public ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();

	public AlbumEntry() {
	}
	
	public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.coverPhoto = coverPhoto;
	}

	protected AlbumEntry(Parcel in) {
		bucketId = in.readInt();
        bucketName = in.readString();
        // The read order mirrors writeToParcel: int, string, parcelable, typed list. Changing only
        // one side shifts every later read.
        coverPhoto = in.readParcelable(PhotoEntry.class.getClassLoader());
        photos = in.createTypedArrayList(PhotoEntry.CREATOR);
	}

    public void addPhoto(PhotoEntry photoEntry) {
        photos.add(photoEntry);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bucketId);
        dest.writeString(bucketName);
        // writeParcelable stores the class name with the data, so the cover can be null and is
        // read back with the PhotoEntry class loader.
        dest.writeParcelable(coverPhoto, flags);
        dest.writeTypedList(photos);
    }

    public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {
        @Override
        public AlbumEntry createFromParcel(Parcel in) {
            return new AlbumEntry(in);
        }

        @Override
        public AlbumEntry[] newArray(int size) {
            return new AlbumEntry[size];
        }
    };

    @Override
    public MediaType getType() {
        return MediaType.ALBUM_ENTRY;
    }

    @Override
    public String toString() {
        return "AlbumEntry{" +
                "bucketId=" + bucketId +
                ", bucketName='" + bucketName + '\'' +
                ", coverPhoto=" + coverPhoto +
                ", photos=" + photos +
                '}';
    }
}

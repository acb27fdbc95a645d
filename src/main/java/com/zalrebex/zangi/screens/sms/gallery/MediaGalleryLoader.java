package com.zalrebex.zangi.screens.sms.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaItem;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryDataSource;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's photos and videos from the media store, newest first; read once and kept until clear() (the gallery
 * clears it when the store changes).
 */
public class MediaGalleryLoader implements GalleryDataSource {
    private static final String TAG = MediaGalleryLoader.class.getSimpleName();
    private static MediaGalleryLoader instance;

    private List<MediaItem> items;

    public static synchronized MediaGalleryLoader getInstance() {
        if (instance == null) {
            instance = new MediaGalleryLoader();
        }
        return instance;
    }

    public synchronized void clear() {
        items = null;
    }

    @Override
    public synchronized List<MediaItem> getItems() {
        if (items == null) {
            items = load();
        }
        return items;
    }

    private List<MediaItem> load() {
        ContentResolver resolver = MainApplication.Companion.getContext().getContentResolver();
        final List<MediaItem> result = new ArrayList<>();
        final List<Long> dates = new ArrayList<>();
        String[] photoColumns = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
        try (Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoColumns, null, null, null)) {
            while (c != null && c.moveToNext()) {
                result.add(new PhotoEntry(c.getInt(0), c.getInt(1), c.getLong(2), c.getString(3), c.getInt(4)));
                dates.add(c.getLong(2));
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "photos: " + e);
        }
        String[] videoColumns = {MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA};
        try (Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, null)) {
            while (c != null && c.moveToNext()) {
                result.add(new VideoEntry(c.getInt(0), c.getInt(1), c.getLong(2), c.getString(3)));
                dates.add(c.getLong(2));
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "videos: " + e);
        }
        // newest first, photos and videos together
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, (a, b) -> Long.compare(dates.get(b), dates.get(a)));
        List<MediaItem> sorted = new ArrayList<>();
        for (int i : order) {
            sorted.add(result.get(i));
        }
        return sorted;
    }
}

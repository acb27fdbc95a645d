package com.zalrebex.zangi.screens.sms.gallery;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.adapter.VideoFilesFoldersAdapter;
import com.zalrebex.zangi.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's videos by folder (media-store bucket), newest first; tapping a folder shows its
 * videos, marked when the gallery screen (GalleryCallback) has them picked.
 */
public class VideoFilesFoldersFragment extends Fragment {

    /** One folder of videos: its name, its newest video as the cover, and all its videos. */
    public static class AlbumEntry {
        public final int bucketId;
        public final String name;
        public final VideoEntry coverVideo;
        public final ArrayList<VideoEntry> videos = new ArrayList<>();

        public AlbumEntry(int bucketId, String name, VideoEntry coverVideo) {
            this.bucketId = bucketId;
            this.name = name;
            this.coverVideo = coverVideo;
        }
    }

    private GalleryCallback listener;
    private GridView grid;
    private ArrayList<AlbumEntry> albums;

    public void setListener(GalleryCallback listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = new GridView(getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(MediaUtils.dpToPx(110));
        albums = loadAlbums();
        showAlbums();
        if (listener != null) {
            listener.setActionBarTitle(R.string.videos);
        }
        return grid;
    }

    private void showAlbums() {
        grid.setAdapter(new VideoFilesFoldersAdapter(getContext(), albums));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            grid.setOnItemClickListener(null);
            grid.setAdapter(new VideoFilesThumbnailsAdapter(getContext(), albums.get(position).videos, listener, grid));
        });
    }

    private ArrayList<AlbumEntry> loadAlbums() {
        Map<Integer, AlbumEntry> byBucket = new LinkedHashMap<>();
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
        try (Cursor cursor = requireContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                VideoEntry video = new VideoEntry(cursor.getInt(1), cursor.getInt(0), cursor.getLong(3), cursor.getString(4), cursor.getLong(5));
                AlbumEntry album = byBucket.get(video.bucketId);
                if (album == null) {
                    album = new AlbumEntry(video.bucketId, cursor.getString(2), video);
                    byBucket.put(video.bucketId, album);
                }
                album.videos.add(video);
            }
        }
        return new ArrayList<>(byBucket.values());
    }
}

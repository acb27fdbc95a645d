/*
 * Shows video albums in an AdapterView. Each row is inflated once, and its views are cached in an
 * AlbumViewHolder stored as the view's tag. On every bind the row gets the album's name and video
 * count, and its cover thumbnail is loaded through a VideoThumbnailLoader. The album list is used
 * as passed to the constructor.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.zangi.screens.utils.VideoThumbnailLoader;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;

public class VideoFilesFoldersAdapter extends BaseAdapter {

    private Context mContext;
    private VideoThumbnailLoader albumsThumbnailsLoader;
    /**
     * isEmpty treats a null list as empty; getCount and getView read it directly.
     */
    private ArrayList<VideoFilesFoldersFragment.AlbumEntry> albumsSorted = null;


    public VideoFilesFoldersAdapter(Context c, ArrayList<VideoFilesFoldersFragment.AlbumEntry> albums) {
        mContext = c;
        albumsSorted = albums;
        albumsThumbnailsLoader = new VideoThumbnailLoader(mContext);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        return albumsSorted.size();
    }

    @Override
    public VideoFilesFoldersFragment.AlbumEntry getItem(int position) {
        return albumsSorted.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, and hasStableIds reports true, so the ids stay matched to albums
        // only while the list order does not change.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View dd = view;
        final AlbumViewHolder albumViewHolder;
        if (dd == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dd = inflater.inflate(R.layout.photo_picker_album_layout, parent, false);
            albumViewHolder = new AlbumViewHolder();
            albumViewHolder.thumbnail = (ImageView) dd.findViewById(R.id.media_photo_image);
            albumViewHolder.name = (TextView) dd.findViewById(R.id.album_name);
            albumViewHolder.count = (TextView) dd.findViewById(R.id.album_count);
            dd.setTag(albumViewHolder);
        } else {
            albumViewHolder = (AlbumViewHolder) dd.getTag();
        }

        VideoFilesFoldersFragment.AlbumEntry videoFolderEntry = albumsSorted.get(position);
        // The loader is called only when the album has a cover with a path; otherwise the
        // ImageView is left as it was.
        if (videoFolderEntry.coverVideo != null && (videoFolderEntry.coverVideo.path != null)) {
            albumsThumbnailsLoader.loadImage(videoFolderEntry.coverVideo, albumViewHolder.thumbnail, R.drawable.def_imade_tumb);
        }
        albumViewHolder.name.setText(videoFolderEntry.name);
        // The count is turned into text first, since setText with an int would be taken as a
        // string resource id.
        albumViewHolder.count.setText(videoFolderEntry.videos.size() + "");

        return dd;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return albumsSorted == null || albumsSorted.isEmpty();
    }

    static class AlbumViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView count;
    }
}

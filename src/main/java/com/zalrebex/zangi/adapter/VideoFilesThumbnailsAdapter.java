/*
 * Fills a grid of video thumbnails for a gallery picker. getView reuses a cached
 * ThumbnailViewHolder, loads the thumbnail and then applies the selection look. A video counts as
 * selected when its videoId appears anywhere in the JSON tree built from the GalleryCallback's
 * selected videos. Selected cells get a translucent white overlay and a visible icon. updateItem
 * redraws only the selection look of one on-screen cell, and falls back to a full refresh when
 * that fails.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.utils.VideoThumbnailLoader;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Map;

public class VideoFilesThumbnailsAdapter extends BaseAdapter {

    private Context mContext;
    private VideoThumbnailLoader albumsThumbnailsLoader;
    private ArrayList<VideoEntry> videos;
    /**
     * Supplies the current selection, which is read again on every bind and on every updateItem.
     */
    private GalleryCallback screenManager;
    /**
     * Used only by updateItem to find the on-screen child for an item.
     */
    private GridView mTumbGrid;

    public VideoFilesThumbnailsAdapter(Context context, ArrayList<VideoEntry> videos, GalleryCallback screenManager, GridView tumbGrid) {
        this.mTumbGrid = tumbGrid;
        this.screenManager = screenManager;
        mContext = context;
        this.videos = videos;
        albumsThumbnailsLoader = new VideoThumbnailLoader(mContext);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoEntry getItem(int position) {
        return videos.get(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        VideoEntry videoEntry = videos.get(position);
        return getViewImageOutgoing(position, view, parent, videoEntry);
    }

    private View getViewImageOutgoing(int position, View view, ViewGroup parent, VideoEntry item) {
        View dd = view;
        final ThumbnailViewHolder tumbnail;
        if (dd == null) {
            tumbnail = new ThumbnailViewHolder();
            dd = buildImageOutgoingView(item, tumbnail, parent, position);
            dd.setTag(tumbnail);
        } else {
            tumbnail = (ThumbnailViewHolder) dd.getTag();
        }
        // The thumbnail is loaded first, and then the overlay and icon are set; both run on new
        // and recycled views.
        fillImageOutgoingView(item, tumbnail, position);
        updateImageOutgoingView(item, tumbnail, position);
        return dd;
    }

    private View buildImageOutgoingView(VideoEntry item, ThumbnailViewHolder holder, ViewGroup parent, int position) {
        View dd;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        dd = inflater.inflate(R.layout.video_file_thumb_item, parent, false);
        holder.thumbImage = (ImageView) dd.findViewById(R.id.thumbImage);
        holder.videoThumb = (ImageView) dd.findViewById(R.id.video_thumb_image);
        holder.selectedIcon = (ImageView) dd.findViewById(R.id.selected_icon);
        holder.thumbImage.invalidate();
        holder.videoThumb.invalidate();
        dd.setTag(holder);
        return dd;
    }

    private void fillImageOutgoingView(final VideoEntry item, ThumbnailViewHolder tumbnailHolder, int index) {
        albumsThumbnailsLoader.loadImage(item, tumbnailHolder.thumbImage, R.drawable.def_imade_tumb);
    }

    private void updateImageOutgoingView(VideoEntry item, ThumbnailViewHolder tumbnailHolder, int index) {
        // Selection is checked against the video ids in the JSON form of the selected videos
        Gson gson = new Gson();
        // Both sides go through toJsonTree, so the check compares JSON values: an item with
        // videoId 42 matches a selected object {"videoId":42}.
        if (containsVideoId(gson.toJsonTree(screenManager.getSelectedVideos()), gson.toJsonTree(item.videoId))) {
            // A partly transparent white overlay marks a selected cell; the unselected colour
            // below has zero alpha and so is fully transparent.
            tumbnailHolder.videoThumb.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            tumbnailHolder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            tumbnailHolder.videoThumb.setBackgroundColor(Color.parseColor("#001976D1"));
            tumbnailHolder.selectedIcon.setVisibility(View.GONE);
        }
        tumbnailHolder.thumbImage.invalidate();
        tumbnailHolder.videoThumb.invalidate();
    }

    /**
     * Searches recursively: an array checks each element, and an object checks its own videoId and
     * then every value. Primitives and nulls return false. For example,
     * [{"videoId":7},{"clip":{"videoId":9}}] finds 9 through the nested object.
     */
    private static boolean containsVideoId(JsonElement element, JsonElement id) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (containsVideoId(child, id)) {
                    return true;
                }
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // get returns null when the key is absent, and equals(null) is false, so the search
            // then goes on into the object's values.
            if (id.equals(object.get("videoId"))) {
                return true;
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (containsVideoId(entry.getValue(), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateItem(VideoEntry item) {
        if (item == null) {
            return;
        }
        // indexOf relies on VideoEntry.equals; -1 means the item is not in this grid, and nothing
        // is redrawn.
        int index = videos.indexOf(item);
        if (index >= 0) {
            try {
                // Grid children cover only visible cells, so the index is made relative to the
                // first visible position: item 25 with first visible position 20 is child 5. An
                // off-screen item gives a null child and is skipped.
                View itemView = mTumbGrid.getChildAt(index - mTumbGrid.getFirstVisiblePosition());
                if (itemView != null) {
                    ThumbnailViewHolder tumbnailHolder = (ThumbnailViewHolder) itemView.getTag();
                    updateImageOutgoingView(item, tumbnailHolder, index);
                }
            } catch (Exception e) {
                // Any failure while finding or updating the cell falls back to a full refresh,
                // which redraws the cell through getView.
                notifyDataSetChanged();
            }
        }
    }

    static class ThumbnailViewHolder {
        ImageView thumbImage;
        ImageView videoThumb;
        ImageView selectedIcon;
    }
}

/*
 * Fills the strip of small thumbnails under the editor and marks one as selected by showing its
 * mask and remove button. Tapping a thumbnail moves the activity's pager to that index and moves
 * the mark, unless the activity is in its drawing state. Photo thumbnails load through
 * ImageLoader, with one request kept per path. Video thumbnails are read at bind time from the
 * media store or built from the file. Only the holders on screen are updated when the selection
 * changes. A holder that scrolls back into view is corrected when it is attached.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.ImageLoader;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.ThumbnailRequest;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mode works as in the pager adapter: PHOTO_MEDIA uses photoEntries, any other value uses
 * videoEntries.
 */
public class ImageEditThumbnailAdapter extends RecyclerView.Adapter {
    // Mode value for photo thumbnails; any other value shows video thumbnails
    private static final int PHOTO_MEDIA = -1;

    private ZangiImageEditActivity activity;
    private List<PhotoEntry> photoEntries;
    /**
     * Index of the marked thumbnail. It starts at the first item, to match firstItemPending.
     */
    private int selectedPosition = 0;
    /**
     * Lets only the first bind of position 0 mark it as selected, so later binds of that item
     * leave the mark to selectedPosition.
     */
    private boolean firstItemPending = true;
    private ImageLoader imageLoader;
    private int mode;
    private List<VideoEntry> videoEntries;
    /**
     * Caches one request per photo path, so a rebound thumbnail passes the same request object to
     * the loader.
     */
    private Map<String, Object> thumbnailRequests = new HashMap<>();

    public ImageEditThumbnailAdapter(ZangiImageEditActivity activity, List<PhotoEntry> photoEntries) {
        this.activity = activity;
        this.photoEntries = photoEntries;
        imageLoader = new ImageLoader(this.activity, MediaUtils.dpToPx(100));
        mode = PHOTO_MEDIA;
    }

    public ImageEditThumbnailAdapter(ZangiImageEditActivity activity, List<VideoEntry> videoEntries, int mode) {
        this.activity = activity;
        this.videoEntries = videoEntries;
        imageLoader = new ImageLoader(this.activity, MediaUtils.dpToPx(100));
        this.mode = mode;
    }

    public void setPhotoEntries(List<PhotoEntry> photoEntries) {
        this.photoEntries = photoEntries;
    }

    public void setVideoEntries(List<VideoEntry> videoEntries) {
        this.videoEntries = videoEntries;
    }

    /**
     * Hides the old mark before showing the new one, so a repeated position stays visible. Holders
     * that are off screen are skipped and get fixed in updateVisibilityOnAttach.
     */
    public void setSelectedPosition(int position) {
        setItemVisibility(selectedPosition, View.GONE);
        setItemVisibility(position, View.VISIBLE);
        selectedPosition = position;
    }

    /**
     * findViewHolderForAdapterPosition returns null for items that are not laid out, and those are
     * left unchanged.
     */
    public void setItemVisibility(int position, int visibility) {
        ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) activity.getMyRecyclerView().findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            viewHolder.maskImageView.setVisibility(visibility);
            viewHolder.removeButton.setVisibility(visibility);
        }
    }

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailImageView;
        private ImageView maskImageView;
        private ImageView removeButton;

        public ThumbnailViewHolder(final View itemView) {
            super(itemView);
            thumbnailImageView = (ImageView) itemView.findViewById(R.id.thumbnail_imageView);
            maskImageView = (ImageView) itemView.findViewById(R.id.thumbnail_imageView_mask);
            removeButton = (ImageView) itemView.findViewById(R.id.remove_btn);
            // Every remove button shares the activity's click listener.
            removeButton.setOnClickListener(activity.mClickListener);
        }
    }

    public ThumbnailViewHolder createThumbnailViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_edit_recycler_item, parent, false);
        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        updateVisibilityOnAttach((ThumbnailViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThumbnail((ThumbnailViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createThumbnailViewHolder(parent, viewType);
    }

    /**
     * Sets the image and click handler for one item. Photo thumbnails are requested at four times
     * thumbnailSizeSmall in each dimension.
     */
    public void bindThumbnail(ThumbnailViewHolder viewHolder, final int position) {
        if (mode == PHOTO_MEDIA) {
            final PhotoEntry entry = photoEntries.get(position);
            int width = MediaFileUtils.thumbnailSizeSmall;
            int height = MediaFileUtils.thumbnailSizeSmall;
            if (thumbnailRequests.containsKey(entry.path)){
                imageLoader.loadImage(thumbnailRequests.get(entry.path),viewHolder.thumbnailImageView,R.drawable.file_not_found);
            }else {
                ThumbnailRequest thumbnailRequest = new ThumbnailRequest(entry.path,height*4,width*4);
                thumbnailRequests.put(entry.path,thumbnailRequest);
                imageLoader.loadImage(thumbnailRequest,viewHolder.thumbnailImageView,R.drawable.file_not_found);
            }
            viewHolder.thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the activity is in its drawing state, taps are ignored, so the page
                    // cannot change during drawing.
                    if(!activity.getIsInDrawState()){
                        activity.getMyViewPager().setCurrentItem(position);
                        activity.getImageEditRecyclerAdapter().setSelectedPosition(position);

                    }
                }
            });
            if (firstItemPending && position == 0) {
                firstItemPending = false;
                viewHolder.maskImageView.setVisibility(View.VISIBLE);
                viewHolder.removeButton.setVisibility(View.VISIBLE);
            }
        } else {
            final VideoEntry entry = videoEntries.get(position);
            int width = MediaFileUtils.thumbnailSizeSmall;
            int height = MediaFileUtils.thumbnailSizeSmall;
            Bitmap bitmap = null;
            if (entry != null) {
                // This lookup and the fallback below run on the thread that binds the item, once
                // per bind.
                Bitmap image = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), entry.videoId
                        , MediaStore.Video.Thumbnails.MINI_KIND, null);
                bitmap = image;
            }
            if (entry != null && bitmap == null) {
                bitmap = ThumbnailUtils.createVideoThumbnail(entry.path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
            viewHolder.thumbnailImageView.setImageBitmap(bitmap);
            viewHolder.thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!activity.getIsInDrawState()){
                        activity.getMyViewPager().setCurrentItem(position);
                        activity.getImageEditRecyclerAdapter().setSelectedPosition(position);
                    }
                }
            });
            if (firstItemPending && position == 0) {
                firstItemPending = false;
                viewHolder.maskImageView.setVisibility(View.VISIBLE);
                viewHolder.removeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the mark from selectedPosition each time a holder is attached, since a reused holder
     * may keep the visibility from its last item.
     */
    public void updateVisibilityOnAttach(ThumbnailViewHolder viewHolder) {
        if (viewHolder.getLayoutPosition() != selectedPosition) {
            viewHolder.maskImageView.setVisibility(View.GONE);
            viewHolder.removeButton.setVisibility(View.GONE);
        } else {
            viewHolder.maskImageView.setVisibility(View.VISIBLE);
            viewHolder.removeButton.setVisibility(View.VISIBLE);
        }
        super.onViewAttachedToWindow(viewHolder);
    }

    /**
     * A null list in either mode gives zero items instead of throwing.
     */
    @Override
    public int getItemCount() {
        int itemCount = 0;
        if (mode == PHOTO_MEDIA) {
            itemCount = photoEntries != null ? photoEntries.size() : 0;
        } else {
            itemCount = videoEntries != null ? videoEntries.size() : 0;
        }
        return itemCount;
    }
}

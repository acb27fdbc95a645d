/*
 * Shows image, video, voice and GIF messages as tiles in a RecyclerView grid. getItemViewType
 * gives valid GIF messages their own type and all others their message type ordinal.
 * onCreateViewHolder uses that type to set which layers of a tile are visible, and
 * onBindViewHolder loads the picture with Glide and chooses which view takes taps. The activity
 * weak reference is read on image, video and GIF binds, so the owner must assign it before rows
 * are bound. Selection is shown through an overlay driven by the shared selectedIds list, and
 * removeMessages deletes by id and refreshes the whole grid.
 */
package com.zalrebex.zangi.screens.shared.media.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangi.interfaces.ConversationItemListener;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.utils.ThumbnailLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter {
    /**
     * These constants are compared with the value from getItemViewType, which is the message type
     * ordinal for every non-GIF message.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_AUDIO = 4;
    // view type used for valid GIF messages instead of their message type
    private static final int TYPE_GIF = 27;

    /**
     * Starts empty. setMessages stores the caller's list itself, so removeMessages later removes
     * from that same list, which must therefore be modifiable.
     */
    private List<ZangiMessage> messages = new ArrayList<>();
    private List<String> selectedIds = new ArrayList<>();
    private ThumbnailLoader thumbnailLoader;
    private ConversationItemListener listener;
    /**
     * Public and not set by the constructor. Binds call get() on it, so the owner must assign it
     * first. When the referent is gone, get() returns null and the Glide loads are skipped.
     */
    public WeakReference<FragmentActivity> activity;

    public GridAdapter(Context context, ConversationItemListener listener) {
        thumbnailLoader = new ThumbnailLoader(context);
        this.listener = listener;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setMessages(List<ZangiMessage> messages) {
        this.messages = messages;
    }

    public int indexOfMessage(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(messageId)) return i;
        }
        return -1;
    }

    public ZangiMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // A message that passes both GIF checks gets TYPE_GIF. Any other message uses its raw type
        // ordinal as the view type.
        ZangiMessage m = messages.get(position);
        if(m.isGif() && m.isValidGif()){
            return TYPE_GIF;
        }
        return messages.get(position).getMsgTypeOrdinal();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_grid_item, parent, false);
        GridViewHolder viewHolder = new GridViewHolder(v);
        // Visibility is set once per holder here, because RecyclerView reuses a holder only for
        // rows of the same view type. Types not listed keep the layout's defaults.
        switch (viewType) {
            case TYPE_IMAGE:
                viewHolder.gifThumbnail.setVisibility(View.VISIBLE);
                break;
            case TYPE_GIF:
                viewHolder.gifThumbnail.setVisibility(View.VISIBLE);
                break;
            case TYPE_VIDEO:
                viewHolder.playButton.setVisibility(View.VISIBLE);
                viewHolder.gifThumbnail.setVisibility(View.VISIBLE);
                break;
            case TYPE_AUDIO:
                viewHolder.gifThumbnail.setVisibility(View.GONE);
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
                break;
        }
        return viewHolder;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final GridViewHolder imageHolder = (GridViewHolder) holder;
        ZangiMessage message = messages.get(position);
        // Switches on the holder's own view type, which matches the setup done when the holder was
        // created.
        int itemViewType = imageHolder.getItemViewType();
        View viewItem;

        switch (itemViewType) {
            case TYPE_AUDIO:
                imageHolder.thumbnail.setImageResource(R.drawable.voice_msg_media);
                viewItem = imageHolder.thumbnail;
                break;
            case TYPE_GIF:
                // Without extra data no picture is loaded, and taps go to the plain thumbnail view
                // instead of the GIF layer.
                if (message.getExtra() != null) {
                    String path = Giphy.Companion.gifPath(message.getExtra());
                    boolean autoPlay = false;
                    if (activity.get() != null) {
                        // Autoplay defaults to true when the preference was never written. When
                        // the activity is gone, it stays false.
                        autoPlay = activity.get().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true);
                    }

                    if (!TextUtils.isEmpty(path) && activity.get() != null) {
                        File file = new File(path);
                        // With autoplay on, the file loads as an animated GIF. Otherwise only a
                        // still bitmap of it is shown.
                        if (autoPlay) {
                            Glide.with(activity.get())
                                    .asGif()
                                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                                    .load(file)
                                    .into(imageHolder.thumbnail);
                        } else {
                            Glide.with(activity.get())
                                    .asBitmap()
                                    .apply(new RequestOptions())
                                    .load(file)
                                    .into(imageHolder.thumbnail);
                        }
                    }

                    // The not-playing marker follows the autoplay setting even when the path was
                    // empty and nothing was loaded.
                    if (!autoPlay) {
                        imageHolder.gifNotPlaying.setVisibility(View.VISIBLE);
                    } else {
                        imageHolder.gifNotPlaying.setVisibility(View.GONE);
                    }
                    viewItem = imageHolder.gifThumbnail;
                } else {
                    viewItem = imageHolder.thumbnail;
                }

                break;
            case TYPE_IMAGE:
            case TYPE_VIDEO:
                if (activity.get() != null) {
                    File file = new File(message.getFilePath());
                    // Uses the full file when it exists and is non-empty, and the thumbnail path
                    // otherwise. A full file of 0 bytes therefore shows the thumbnail.
                    String filePath = file.exists() && file.length() > 0 ? message.getFilePath() : message.getThumbPath();
                    Glide.with(activity.get())
                            .asBitmap()
                            .apply(new RequestOptions())
                            .load(filePath)
                            .into(imageHolder.thumbnail);
                }
                // Image and video taps go to the gifThumbnail layer, which onCreateViewHolder made
                // visible for both types.
                viewItem = imageHolder.gifThumbnail;
                break;
            default:
                viewItem = imageHolder.thumbnail;
                break;
        }

        // The lambdas capture this bind's position and pass the chosen layer to the listener, not
        // the whole tile.
        viewItem.setOnClickListener(view -> handleClick(viewItem, position, view));
        viewItem.setOnLongClickListener(view -> handleLongClick(viewItem, position, view));

        // The overlay is set in both branches so a recycled tile drops a previous row's selection.
        if (selectedIds.contains(message.getMsgId())) {
            imageHolder.selectionOverlay.setVisibility(View.VISIBLE);
        } else {
            imageHolder.selectionOverlay.setVisibility(View.GONE);
        }
    }

    private void handleClick(View view, int position, View v) {
        listener.onItemClick(view, position);
    }

    private boolean handleLongClick(View view, int position, View v) {
        // Returning true consumes the long press, so no click follows it.
        listener.onItemLongClick(view, position);
        return true;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * Compares each message with every id to delete, so the work grows with the product of both
     * list sizes. The break makes iterator.remove run at most once per element, since a second
     * call would throw IllegalStateException. An empty id list removes nothing but still
     * refreshes.
     */
    public void removeMessages(List<String> deletingMessages) {
        Iterator<ZangiMessage> iterator = messages.iterator();

        while (iterator.hasNext()) {
            ZangiMessage nextMessage = iterator.next();
            for (String deletingMessage : deletingMessages) {
                if (nextMessage.getMsgId().equals(deletingMessage)) {
                    iterator.remove();
                    break;
                }
            }
        }

        // Refreshes every row, since the removed items can sit at any positions and no ranges are
        // tracked.
        notifyDataSetChanged();
    }

    /**
     * Looks up the tile's views once so that later binds can reuse them.
     */
    class GridViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView playButton;
        LinearLayout selectionOverlay;
        SimpleDraweeView gifThumbnail;
        ImageView gifNotPlaying;

        GridViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.grid_thumbnail);
            playButton = itemView.findViewById(R.id.play_button);
            selectionOverlay = itemView.findViewById(R.id.selected_item_leyer);
            gifThumbnail = itemView.findViewById(R.id.gif_grid_thumbnail);
            gifNotPlaying = itemView.findViewById(R.id.gif_Is_Not_Play);
        }
    }
}

/*
 * Shows a SmileyProvider's entries as a grid of images and reports taps by position to an
 * ImageClickListener. Each cell is a plain ImageView built in code with equal padding on all
 * sides. Its picture is the Integer resource id held in the first slot of the pair that the
 * provider returns for that position. The provider is asked again on every bind, count and id
 * lookup, so it must give the same answer for a position each time. onBindViewHolder's tap handler
 * calls clickListener with no null check, so setClickListener has to be called before any cell is
 * tapped.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.utils.SmileyProvider;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private SmileyProvider provider;
    private ImageClickListener clickListener;

    public ImageGridAdapter(Context context, SmileyProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);

        int padding = MediaUtils.dpToPx(5);
        // The cell takes the full width of its column, and its height comes from the image plus
        // padding.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setLayoutParams(layoutParams);

        return new ImageViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ImageViewHolder imageHolder = (ImageViewHolder) holder;
        imageHolder.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position this cell was bound with, which the final parameter
                // captures.
                clickListener.onItemClick(position);
            }
        });
        imageHolder.getImageView().setImageResource((Integer) provider.getSmiley(position).first);
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash code of the provider's entry for that position. This class never
        // enables stable ids itself.
        return provider.getSmiley(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return provider.getSmileyCount();
    }

    /**
     * Returns the provider's whole entry as an Object, so callers cast it themselves.
     */
    public Object getItemAt(int position) {
        return provider.getSmiley(position);
    }

    public void setClickListener(ImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }

        public ImageView getImageView() {
            return imageView;
        }
    }

    public interface ImageClickListener {
        void onItemClick(int position);
    }
}

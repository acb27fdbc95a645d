/*
 * Lists AudioItem files, each row showing a fixed audio icon, the item's name and a readable file
 * size. Each item's size string is parsed as a long byte count and formatted by
 * MediaFileUtils.formatFileSize. Rows are recycled through a static view holder kept in the view's
 * tag. Every item is enabled and ids are list positions.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.items.AudioItem;
import com.pcglobalco.bingotelapp.R;

import java.util.List;

public class AudioFileListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * isEmpty treats a null list as empty, while getCount, getItem and getView call it directly,
     * so the constructor argument must be non-null for the list to draw.
     */
    private List<AudioItem> filesList = null;

    public AudioFileListAdapter(Context mContext, List<AudioItem> filesList) {
        this.mContext = mContext;
        this.filesList = filesList;
    }


    @Override
    public int getCount() {
        return filesList.size();
    }

    @Override
    public Object getItem(int position) {
        return filesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioFileViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false applies the parent's layout params
            // without adding the row to it; the list adds the row itself.
            convertView = inflator.inflate(R.layout.audio_file_item, parent, false);
            holder = new AudioFileViewHolder();
            holder.fileImage = (ImageView) convertView.findViewById(R.id.file_image);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            convertView.setTag(holder);
        } else {
            holder = (AudioFileViewHolder) convertView.getTag();
        }

        AudioItem audio = filesList.get(position);
        // The icon is the same audio drawable for every row, whatever the file.
        holder.fileImage.setImageResource(R.drawable.audio_msg);
        holder.fileName.setText(audio.getName());
        // getSize() must hold a decimal integer such as "2048"; any other text makes
        // Long.parseLong throw NumberFormatException and the row fails to draw.
        String size = MediaFileUtils.formatFileSize(Long.parseLong(audio.getSize()), false);
        holder.fileSize.setText(size);
        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; one instance per row view is kept in the
     * tag.
     */
    static class AudioFileViewHolder {
        ImageView fileImage;
        TextView fileName;
        TextView fileSize;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return filesList == null || filesList.isEmpty();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}

/*
 * Shows the recent stickers in a grid of 80 dp cells, over the list read once when the view is
 * created. Each cell turns its entry into a file path when the downloaded sticker file exists, and
 * otherwise keeps the stored name. That string then chooses the loader: a plain file decoder for
 * paths on disk, the asset sticker loader for everything else. A tap passes the same string to
 * stickerSelectListener, and nothing happens while no listener is set.
 */
package com.zalrebex.zangi.screens.stikers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.screens.utils.AssetStickerImageLoader;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The emoji panel's page of recently sent stickers, most used first; a tap hands the sticker's
 * file path to stickerSelectListener.
 */
public class RecentStickersFragment extends Fragment {

    public interface OnStickerSelectedListener {
        void onStickerSelected(String path);
    }

    /**
     * Set by the host; while null, taps are ignored.
     */
    public OnStickerSelectedListener stickerSelectListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = new GridView(getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(MediaUtils.dpToPx(80));
        final ArrayList<RecentStickersItem> recent = Engine.getInstance().getServicesW().getRecentStickers();
        // Decodes a sticker file from disk at full size, with no sampling.
        final BaseImageLoader fileLoader = new BaseImageLoader(getContext(), true) {
            @Override
            protected Bitmap loadBitmap(Object data) {
                return BitmapFactory.decodeFile((String) data);
            }
        };
        final AssetStickerImageLoader assetLoader = new AssetStickerImageLoader(getContext());
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return recent.size();
            }

            @Override
            public String getItem(int position) {
                // a market sticker is a downloaded file; a default one is an asset, named as sent
                String name = recent.get(position).getFileName();
                File file = Engine.getInstance().getServicesW().getStickerFile(name, getContext());
                // For example, a name whose file getStickerFile finds on disk yields that file's
                // path. If the call returns null or a missing file, the name itself is returned.
                return file != null && file.exists() ? file.getPath() : name;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused only if it is an ImageView, and its layout params are
                // reset every time so each cell is 80 dp square.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                image.setLayoutParams(new GridView.LayoutParams(MediaUtils.dpToPx(80), MediaUtils.dpToPx(80)));
                // The existence check is made again on the resolved string: an existing path goes
                // to the file decoder, and anything else is loaded as an asset name.
                String path = getItem(position);
                (new File(path).exists() ? fileLoader : assetLoader).loadImage(path, image, 0);
                return image;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (stickerSelectListener != null) {
                // getItemAtPosition returns the adapter's getItem, so the listener receives the
                // resolved path or asset name rather than the raw recent entry.
                stickerSelectListener.onStickerSelected((String) parent.getItemAtPosition(position));
            }
        });
        return grid;
    }
}

/*
 * Builds sticker rows for a ListView, where each position is one row given as a list of
 * StickerItem. Each sticker is drawn as an ImageView placed by absolute x and y inside the row's
 * FrameLayout. Horizontal placement uses rowWidth pixels per column, and vertical placement uses
 * 40dp units. In portrait every position is a 160dp row. In landscape an even position draws its
 * own row plus the next one, and an odd position collapses. bucketId picks the image loader and
 * the value reported on a tap, and every tap also records a recent sticker.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.screens.stikers.StickerItem;
import com.zalrebex.zangi.screens.utils.AssetStickerImageLoader;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Shared between the update methods and createImageView: it is recomputed on each bind before
     * createImageView uses it as the pixel width of one column.
     */
    private int rowWidth;
    private ArrayList<ArrayList<StickerItem>> fileList;
    private FragmentActivity mActivity;
    /**
     * A value above 2000 selects the market path, which uses file decoding and reports a file
     * path, instead of the asset path.
     */
    private long bucketId;
    AssetStickerImageLoader stickerLoader;
    BaseImageLoader stickerMarketLoader;
    /**
     * May be null; taps then only update the recent list.
     */
    public OnStickerSelectedListener delegate;

    public StickersAdapter(Context c, ArrayList<ArrayList<StickerItem>> aFileList, FragmentActivity activity, long id) {
        mContext = c;
        fileList = aFileList;
        mActivity = activity;
        bucketId = id;
        stickerLoader = new AssetStickerImageLoader(mContext);
        // Decodes straight from the file's absolute path; createImageView always passes a File as
        // the data for this loader.
        stickerMarketLoader = new BaseImageLoader(mContext, true) {
            @Override
            protected Bitmap loadBitmap(Object data) {
                return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
            }

        };
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public ArrayList<StickerItem> getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View dd = view;
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final StickerRowHolder stickerRowHolder;
        if (dd == null) {
            dd = inflater.inflate(R.layout.stiker_list_view_item, parent, false);
            stickerRowHolder = new StickerRowHolder();
            stickerRowHolder.frameLayout = (FrameLayout) dd.findViewById(R.id.sticker_frame_layout);
            // Captured once from the inflated layout so even landscape rows can restore it after a
            // recycled view carried portrait's 160dp params or an odd row's zero height.
            stickerRowHolder.defaultLayoutParams = stickerRowHolder.frameLayout.getLayoutParams();
            dd.setTag(stickerRowHolder);
        } else {
            stickerRowHolder = (StickerRowHolder) dd.getTag();
        }

        // A recycled row still holds the previous row's stickers, so they are cleared before the
        // current ones are added.
        stickerRowHolder.frameLayout.removeAllViews();
        // Orientation is read on every bind, so after rotation rows switch layout as they are
        // rebound.
        int orientation = mActivity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateLanscapeListItem(position, stickerRowHolder);
        } else {
            updatePortrateListItem(position, stickerRowHolder);
        }
        return dd;
    }

    private void updatePortrateListItem(int position, StickerRowHolder stickerRowHolder) {
        rowWidth = Engine.getInstance().getConfigurationService().getRowWidth();
        // 160dp is four 40dp units, the vertical grid that createImageView places stickers on.
        stickerRowHolder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MediaUtils.dpToPx(160)));
        ArrayList<StickerItem> rowItem = getItem(position);
        for (int index = 0; index < rowItem.size(); index++) {
            StickerItem tuple = rowItem.get(index);
            stickerRowHolder.frameLayout.addView(createImageView(tuple.getName(), tuple.getId(), tuple.getSize(), tuple.getPosition(), tuple.getCount()));
        }
    }

    private void updateLanscapeListItem(int position, StickerRowHolder stickerRowHolder) {
        PreferencesService preferencesService = Engine.getInstance().getConfigurationService();
        int width = preferencesService.getScreenWidth(0);
        // Eight columns across the screen; for example, a width of 1080 px gives rowWidth 135 px.
        rowWidth = width / 8;
        // In landscape an even row also shows the following row, shifted right; odd rows collapse
        if (position % 2 == 0) {
            stickerRowHolder.frameLayout.setLayoutParams(stickerRowHolder.defaultLayoutParams);
            ArrayList<StickerItem> rowItem = getItem(position);
            for (int index = 0; index < rowItem.size(); index++) {
                StickerItem tuple = rowItem.get(index);
                stickerRowHolder.frameLayout.addView(createImageView(tuple.getName(), tuple.getId(), tuple.getSize(), tuple.getPosition(), tuple.getCount()));
            }

            // This reads position + 1, so with an odd row count the last even row has no
            // following row and shows only its own stickers.
            rowItem = position + 1 < getCount() ? getItem(position + 1) : new ArrayList<StickerItem>();
            for (int index = 0; index < rowItem.size(); index++) {
                StickerItem tuple = rowItem.get(index);
                // Adding 4 to the column shifts the next row's stickers four columns right; with
                // rowWidth 135, column 1 lands at x = 5 × 135 = 675.
                stickerRowHolder.frameLayout.addView(createImageView(tuple.getName(), tuple.getId() + 4, tuple.getSize(), tuple.getPosition(), tuple.getCount()));
            }
        } else {
            // The odd row's stickers were already drawn by the even row above, so this row takes
            // no height.
            stickerRowHolder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        }
    }

    /**
     * position is the column index, size the width in columns, y the top in 40dp units and height
     * the height in those units. With u = dpToPx(40) and rowWidth 100, the input size 2, height 2,
     * position 3, y 1 gives a 200 px by 2u view at x 300 and y u.
     */
    private View createImageView(final String fileName, int position, int size, int y, int height) {
        ImageView myImage = new ImageView(mContext);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size * rowWidth, height * MediaUtils.dpToPx(40));
        myImage.setY(y * MediaUtils.dpToPx(40));
        myImage.setX(position * rowWidth);
        myImage.setLayoutParams(p);
        final File file = new File(fileName);
        // Buckets above 2000 hold market stickers stored as files
        if (bucketId > 2000) {
            // When the file is missing no image is loaded, but the view is still added and stays
            // clickable.
            if (file.exists()) {
                stickerMarketLoader.loadImage(file, myImage, 0);
            }
        } else {
            stickerLoader.loadImage(fileName, myImage, 0);
        }
        myImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecentStickersItem recentStickersItem = new RecentStickersItem();
                if (bucketId > 2000) {
                    recentStickersItem.setImageFile(file);
                    recentStickersItem.setFileName(file.getName());
                    recentStickersItem.setIsMarketSticker(true);
                } else {
                    recentStickersItem.setFileName(fileName);
                    recentStickersItem.setIsMarketSticker(false);
                }

                // The recent list is only updated when a file name was set; the delegate below is
                // called either way.
                if (recentStickersItem.getFileName() != null) {
                    getZangiStickerService().addRecentSticker(recentStickersItem, true);
                }

                if (delegate != null) {
                    // a market sticker's file, or a default sticker's asset name
                    delegate.onStickerSelected(bucketId > 2000 ? file.getPath() : fileName);
                }
            }
        });
        return myImage;
    }

    public interface OnStickerSelectedListener {
        void onStickerSelected(String path);
    }

    protected static StickerService getZangiStickerService() {
        // Looks up the sticker service from the Engine singleton on each call instead of caching
        // it.
        return Engine.getInstance().getServicesW();
    }

    private class StickerRowHolder {
        public FrameLayout frameLayout;
        public LayoutParams defaultLayoutParams;
    }
}

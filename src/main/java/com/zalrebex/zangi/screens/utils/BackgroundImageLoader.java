package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.ContextCompat;

import com.pcglobalco.bingotelapp.R;

/**
 * Thumbnails of the chat backgrounds: a picture file decoded at about the grid's cell width, or,
 * for a "def" path, a swatch of the plain background colour.
 */
public class BackgroundImageLoader extends BaseImageLoader {
    /**
     * Full images are scaled toward this width; the default swatch is a third of it, 120 x 120 px.
     */
    private static final int THUMB_WIDTH = 360;

    public BackgroundImageLoader(Context context) {
        super(context, true, false);
    }

    @Override
    protected Bitmap loadBitmap(Object data) {
        String path = data.toString();
        if (path.startsWith("def")) {
            Bitmap swatch = Bitmap.createBitmap(THUMB_WIDTH / 3, THUMB_WIDTH / 3, Bitmap.Config.ARGB_8888);
            swatch.eraseColor(ContextCompat.getColor(ctx, R.color.extra_tab_bg_color));
            return swatch;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or undecodable file yields null.
        if (options.outWidth <= 0) {
            return null;
        }
        // For example, a 1440 px wide file gives 4, about 360 px. Anything narrower than 720 px
        // gives 1. The decoder may round to a power of two.
        options.inSampleSize = Math.max(1, options.outWidth / THUMB_WIDTH);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}

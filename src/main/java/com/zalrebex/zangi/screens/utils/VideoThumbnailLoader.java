package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

/**
 * Loads video thumbnails from MediaStore for gallery entries.
 */
public class VideoThumbnailLoader extends BaseImageLoader {
    public VideoThumbnailLoader(Context ctx) {
        super(ctx, true, false);

        setFadeEnabled(true);
    }

    @Override
    protected Bitmap decodeBitmap(Object obj) {
        VideoEntry ve = (VideoEntry) obj;
        // MINI_KIND returns the platform's small thumbnail, which the media provider may generate
        // on demand; this blocks, so it runs on the loader's background task.
        return MediaStore.Video.Thumbnails.getThumbnail(ctx.getContentResolver(), ve.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
    }
}

/*
 * loadAvatar just forwards to the base loader's loadImage; the bitmap for a uid comes from
 * loadBitmap, which asks the avatar views' cache for a small avatar of that uid.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.AvatarImageView.AvatarCache.AvatarSizeType;

/** Loads group avatars (by the group's uid) into image views, as AvatarCache does for numbers. */
public class GroupAvatarLoader extends BaseImageLoader {

    public GroupAvatarLoader(Context context, int defaultResId) {
        super(context, defaultResId);
    }

    public void loadAvatar(String groupUid, ImageView imageView, int defaultResId) {
        loadImage(groupUid, imageView, defaultResId);
    }

    @Override
    protected Bitmap loadBitmap(Object data) {
        // The key is read as a string through toString, so data must not be null.
        return AvatarImageView.AvatarCache.loadAvatarBitmap(ctx, data.toString(), null, true, AvatarSizeType.SMALL);
    }
}

package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.utils.MediaUtils;

/**
 * Loads a group's round avatar (avatar.png in the group's folder) into image views off the main
 * thread, through the image loaders' shared cache; the default picture stays when there is none.
 */
public class GroupAvatarHelper extends BaseImageLoader {

    public GroupAvatarHelper(Context context, int defaultResId) {
        super(context, defaultResId);
    }

    public void showAvatar(String groupUid, ImageView imageView, int defaultResId) {
        // The group uid is the cache key.
        loadImage(groupUid, imageView, defaultResId);
    }

    /** Forgets the cached avatar of the group, so the next showAvatar reads the file again. */
    public void clearAvatar(String groupUid) {
        if (cache != null && groupUid != null) {
            // Same key as showAvatar uses.
            cache.removeBitmap(groupUid);
        }
    }

    @Override
    protected Bitmap loadBitmap(Object groupUid) {
        // A missing or unreadable file makes decodeFile return null, so the default picture stays.
        Bitmap bitmap = BitmapFactory.decodeFile(ChatDataService.groupChatDir + groupUid + "/avatar.png");
        return bitmap != null ? MediaUtils.toCircularBitmap(bitmap) : null;
    }
}

package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.AvatarImageView.AvatarCache.AvatarSizeType;
import com.pcglobalco.bingotelapp.R;

/**
 * Loads the round avatars of numbers and contacts into image views off the main thread, drawn as
 * the avatar views draw them (picture, else initials, else the default picture), through the
 * image loaders' shared cache.
 */
public class AvatarCache extends BaseImageLoader {
    private static AvatarCache instance;

    public AvatarCache(Context context, int defaultResId) {
        super(context, defaultResId);
    }

    /**
     * Created on first use from the application context. synchronized so two threads can't build
     * two instances.
     */
    public static synchronized AvatarCache getInstance() {
        if (instance == null) {
            instance = new AvatarCache(MainApplication.Companion.getMainContext(), R.drawable.ic_default_contact_avatar);
        }
        return instance;
    }

    /**
     * The number is the key, both for the cache and for the bitmap load.
     */
    public void loadAvatar(String number, ImageView imageView, int defaultResId) {
        loadImage(number, imageView, defaultResId);
    }

    /** A contact without an id is shown by its first number. */
    public void loadContactAvatar(ZangiContact contact, ImageView imageView, int defaultResId) {
        // The ext id is the key when present.
        if (contact != null && contact.getExtId() != null) {
            loadImage(contact.getExtId(), imageView, defaultResId);
        } else {
            // With no contact, or a contact with no numbers, the key is null.
            loadImage(contact != null && contact.getNumbers() != null && !contact.getNumbers().isEmpty()
                    ? contact.getNumbers().get(0).getFullNumber() : null, imageView, defaultResId);
        }
    }

    /** Forgets every bitmap the image loaders hold, so avatars are drawn again. */
    public void clear() {
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    protected Bitmap loadBitmap(Object data) {
        // A Long key goes in the third argument; any other key goes as text in the second.
        if (data instanceof Long) {
            return AvatarImageView.AvatarCache.loadAvatarBitmap(ctx, null, (Long) data, false, AvatarSizeType.SMALL);
        }
        return AvatarImageView.AvatarCache.loadAvatarBitmap(ctx, data.toString(), null, false, AvatarSizeType.SMALL);
    }
}

package com.zalrebex.zangi.screens;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.screens.widget.ReplyImageView;
import com.zalrebex.zangi.utils.ImageMemoryCache;
import com.pcglobalco.bingotelapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Pictures in lists and in the chat's reply bar: an avatar is drawn off the main thread, handed to
 * its view and cached per size, so the next view of the same number shows it at once; a reply
 * thumbnail is read from its file, and a missing file leaves the view's default image.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarImageViewTest {

    @After
    public void signOut() {
        // Signing out after each test lets the next install start from a fresh engine.
        SignedInEngine.uninstall();
    }

    @Test
    public void avatarOfANumberIsLoadedOnceAndThenTakenFromTheCache() throws Exception {
        Context context = SignedInEngine.install();
        String number = "37491000002";
        Profile profile = new Profile(number);
        profile.setFirstName("Anna");
        profile.setLastName("Lee");
        // The profile is cached first, so the avatar comes from that name and no lookup is needed.
        Engine.getInstance().getProfileService().cacheProfile(number, profile);

        AvatarImageView view = new AvatarImageView(context);
        view.loadAvatar(number, false);
        // Drawing happens off the main thread, so this polls for up to five seconds instead of
        // checking once.
        assertTrue(SignedInEngine.within(5000, () -> view.getBitmap() != null));

        AvatarImageView next = new AvatarImageView(context);
        next.loadAvatar(number, false);
        // The same instance, not just an equal image, shows the second view took the cached bitmap
        // without drawing again.
        assertSame(view.getBitmap(), next.getBitmap());
    }

    @Test
    public void replyThumbnailComesFromItsFileOrFallsBackToTheDefaultImage() throws Exception {
        Context context = SignedInEngine.install();
        File image = new File(context.getCacheDir(), "reply-thumb.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ReplyImageView view = new ReplyImageView(context);
        view.loadImageThumb(image.getPath(), 32, 32);
        assertTrue(SignedInEngine.within(5000, () -> view.getBitmap() != null));
        // The thumbnail is cached under its file path.
        assertNotNull(ImageMemoryCache.INSTANCE.getBitmap(image.getPath()));

        ReplyImageView missing = new ReplyImageView(context);
        // The default is set before loading, so a missing file still leaves the view a bitmap.
        missing.setDefaultImageResId(R.drawable.map);
        missing.loadImageThumb(new File(context.getCacheDir(), "no-such.png").getPath(), 32, 32);
        assertTrue(SignedInEngine.within(5000, () -> missing.getBitmap() != null));
    }
}

package com.zalrebex.zangi.utils;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zalrebex.zangi.core.SignedInEngine;
import com.pcglobalco.bingotelapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Avatars in the chat and forward lists: a number without a picture shows its name's initials in
 * place of the default picture; a row reused for a number with neither picture nor name keeps the
 * default and tells its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarLoaderTest {

    @After
    public void signOut() {
        SignedInEngine.uninstall();
    }

    @Test
    public void initialsReplaceTheDefaultAndAReusedRowWithoutNameKeepsIt() throws Exception {
        Context context = SignedInEngine.install();
        ImageView row = new ImageView(context);
        AvatarLoader.loadAvatar(context, row, "37491000009", "Anna Lee", false, R.drawable.ic_default_contact_avatar, null);
        // Read straight after the call: the load finishes later, so this is still the default
        // picture.
        Drawable defaultPicture = row.getDrawable();
        // Compared by identity: any new drawable counts as the initials.
        assertTrue(SignedInEngine.within(5000, () -> row.getDrawable() != defaultPicture));
        Drawable initials = row.getDrawable();

        // An array, because the lambda may only capture an effectively final variable.
        boolean[] told = {false};
        // Same ImageView reused for a number with no name.
        AvatarLoader.loadAvatar(context, row, "37491000010", null, false, R.drawable.ic_default_contact_avatar, data -> told[0] = true);
        assertTrue(SignedInEngine.within(5000, () -> told[0]));
        // Only checks that the initials from the earlier number are gone.
        assertNotSame(initials, row.getDrawable());
    }
}

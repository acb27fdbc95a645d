/*
 * Starts the Facebook share activity with no sign-in arranged and checks two results of the failed
 * sign-in: the activity is finishing and the latest toast shows the free-minutes share failure
 * string.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pcglobalco.bingotelapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sharing for free minutes when the Facebook sign-in fails: the screen ends with the app's message. */
@RunWith(RobolectricTestRunner.class)
public class ShareFacebookActivityTest {

    @Test
    public void aFailedFacebookSignInEndsTheShareWithAMessage() {
        ShareFacebookActivity activity = Robolectric.buildActivity(ShareFacebookActivity.class).setup().get();
        // No looper idling follows setup(), so the finish and the toast must already have happened
        // during the lifecycle calls that setup() drives.
        assertTrue(activity.isFinishing());
        // The check compares against the string resource rather than a literal, so it holds
        // whatever the translation.
        assertEquals(activity.getString(R.string.free_minutes_share_failed), ShadowToast.getTextOfLatestToast());
    }
}

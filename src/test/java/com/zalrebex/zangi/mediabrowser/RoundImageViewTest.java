package com.zalrebex.zangi.mediabrowser;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image the media browser opens from a chat's thumbnail, its top cut as the thumbnail showed it. */
@RunWith(RobolectricTestRunner.class)
public class RoundImageViewTest {

    @Test
    public void aCutImageStaysInPlaceHoweverOftenItIsDrawn() {
        RoundImageView image = new RoundImageView(RuntimeEnvironment.getApplication());
        image.layout(0, 0, 100, 100);
        image.setTopClip(20f);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        image.draw(canvas);
        image.draw(canvas);

        assertEquals(0f, image.getTranslationY(), 0f);
    }
}

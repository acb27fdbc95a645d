package com.zalrebex.zangi.screens.sms.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropImageView;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.pcglobalco.bingotelapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.engine.EngineStandIn;

/**
 * The edit screen the gallery opens for the picked photos (extras as ScreenNavigator passes them):
 * captions, turning, cropping and drawing, sending, and handing the picks back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZangiImageEditActivityTest {
    /**
     * Counts tests across the class so each gets its own peer: the first makes 37491000101, the
     * next 37491000102.
     */
    private static int chats;
    private Engine engine;
    /** A chat of its own per test: the user's database outlives a test. */
    private String peer;

    @Before
    public void setUp() {
        engine = SignedInEngine.startSignedIn();
        peer = "3749100010" + (++chats);
    }

    @After
    public void tearDown() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /**
     * Writes a real PNG of the given size to the cache and wraps its path in a PhotoEntry, with
     * the name's hash as the second argument.
     */
    private PhotoEntry photo(String name, int width, int height) throws Exception {
        File file = new File(engine.getContext().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new PhotoEntry(1, name.hashCode(), System.currentTimeMillis(), file.getPath(), 0);
    }

    private ZangiImageEditActivity open(PhotoEntry... photos) throws Exception {
        // The extras the gallery passes: the picks, the chat's number and a one-to-one flag.
        Intent intent = new Intent(engine.getContext(), ZangiImageEditActivity.class);
        ArrayList<PhotoEntry> list = new ArrayList<>();
        for (PhotoEntry photo : photos) {
            list.add(photo);
        }
        intent.putParcelableArrayListExtra("imageArrayList", list);
        intent.putExtra("DESTINATION_NUMBER_KEY", peer);
        intent.putExtra("IS_FOR_GROUP", false);
        // visible() attaches the window, so the pager builds its pages and their views can be
        // clicked.
        ActivityController<ZangiImageEditActivity> controller = Robolectric.buildActivity(ZangiImageEditActivity.class, intent).setup().visible();
        ZangiImageEditActivity activity = controller.get();
        // the page's picture is decoded in the background
        assertTrue(SignedInEngine.within(5000, () -> image(activity) != null && image(activity).getBitmap() != null));
        return activity;
    }

    private static View page(ZangiImageEditActivity activity) {
        // Each pager page is tagged with VIEW_PAGE plus its index, so the current page is found by
        // that tag; the result is null while the page is not built yet.
        return activity.getMyViewPager().findViewWithTag(ZangiImageEditActivity.VIEW_PAGE + activity.getMyViewPager().getCurrentItem());
    }

    private static CropImageView image(ZangiImageEditActivity activity) {
        View page = page(activity);
        return page == null ? null : page.findViewById(R.id.image_view);
    }

    /**
     * Matches views by visible text or by content description and clicks the first one; if none
     * match, get(0) throws and the test fails.
     */
    private static void click(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getText(textId),
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    private static int[] size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so the sent file's width and height are known without decoding
        // its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    private List<ZangiMessage> sentImages() {
        List<ZangiMessage> images = new ArrayList<>();
        // Only image messages count, so any other message in the chat leaves the counts below
        // unchanged.
        for (ZangiMessage message : engine.getStorageService().getMessages(peer, 20, 0)) {
            if (message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                images.add(message);
            }
        }
        return images;
    }

    @Test
    public void turningThenCroppingWritesTheCutOfTheTurnedPicture() throws Exception {
        // 200x100, landscape. The turn makes it 100x200, and the crop frame keeps 80% each way:
        // 80x160.
        PhotoEntry entry = photo("wide.png", 200, 100);
        String original = entry.path;
        ZangiImageEditActivity activity = open(entry);

        click(activity, R.string.image_edit_rotate);
        click(activity, R.string.image_edit_crop);   // the turn is written first, then the frame shows
        assertTrue(SignedInEngine.within(5000, () -> image(activity) != null && image(activity).isCropping()));
        click(activity, R.string.image_edit_crop);   // done: the part inside the frame (80% each way)

        // The send goes through the chat, so the outcome is read back from storage.
        click(activity, R.string.record_send);
        assertTrue(SignedInEngine.within(5000, () -> sentImages().size() == 1));
        String sent = sentImages().get(0).getFilePath();
        // The sent path is a new file, not the picked one.
        assertNotEquals(original, sent);
        int[] size = size(sent);
        assertEquals(80, size[0]);
        assertEquals(160, size[1]);
    }

    @Test
    public void aStrokeIsDrawnIntoANewPictureAndAnUndoneOneIsNot() throws Exception {
        // A 100x100 picture; each stroke runs diagonally from (10,10) to (60,60).
        PhotoEntry entry = photo("d.png", 100, 100);
        String before = entry.path;
        ZangiImageEditActivity activity = open(entry);
        View layout = page(activity).findViewById(R.id.drawing_layout);

        // The first press of draw enters drawing mode.
        click(activity, R.string.image_edit_draw);
        assertTrue(activity.getIsInDrawState());
        stroke(layout);
        // Undo removes the first stroke before anything is written.
        click(activity, R.string.image_edit_undo);
        click(activity, R.string.image_edit_draw);    // nothing left to draw: the picture stays
        // Drawing again: this second stroke is kept, and the following press leaves drawing mode
        // and writes it into a new picture.
        click(activity, R.string.image_edit_draw);
        stroke(layout);
        click(activity, R.string.image_edit_draw);

        click(activity, R.string.record_send);
        assertTrue(SignedInEngine.within(5000, () -> sentImages().size() == 1));
        assertNotEquals(before, sentImages().get(0).getFilePath());
        // The written file's name contains IMG_EDIT_, unlike the picked d.png.
        assertTrue(sentImages().get(0).getFilePath().contains("IMG_EDIT_"));
    }

    private static void stroke(View layout) {
        // One gesture: all three events share the same down time and move from (10,10) to (60,60)
        // with no meta state.
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 60, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 60, 60, 0));
    }

    @Test
    public void removingAPickAndGoingBackHandsTheRestBack() throws Exception {
        // Two picks of equal size; the removal below takes x, leaving y.
        ZangiImageEditActivity activity = open(photo("x.png", 20, 20), photo("y.png", 20, 20));

        activity.mClickListener.onClick(null);   // the selected thumbnail's remove button
        // Going back without sending returns the remaining picks as the activity's result.
        activity.onBackPressed();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<PhotoEntry> left = shadow.getResultIntent().getParcelableArrayListExtra("imageArrayList");
        assertEquals(1, left.size());
        assertTrue(left.get(0).path.endsWith("y.png"));
        // The chat got no image.
        assertTrue(sentImages().isEmpty());
    }
}

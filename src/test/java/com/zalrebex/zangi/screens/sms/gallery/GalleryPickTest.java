package com.zalrebex.zangi.screens.sms.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.screens.sms.gallery.model.GalleryActionType;
import com.pcglobalco.bingotelapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.engine.EngineStandIn;

/** The media store's photos in the gallery; a pick goes back as the profile picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPickTest {
    /**
     * The signed-in engine from setUp; its context supplies the cache folder and its navigator
     * opens the gallery.
     */
    private Engine engine;
    private String photoPath;

    @Before
    public void setUp() throws Exception {
        engine = SignedInEngine.startSignedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A real file is written because the row's DATA column carries this path and the pick is
        // expected to return it unchanged.
        File photo = new File(engine.getContext().getCacheDir(), "IMG_1.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photoPath = photo.getPath();
        MatrixCursor images = new MatrixCursor(new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION});
        // One image row in the column order above: bucket 1, id 11, taken at 1000, the file's
        // path, orientation 0.
        images.addRow(new Object[]{1, 11, 1000L, photoPath, 0});
        VideoFilesFoldersFragmentTest.MediaStoreStandIn.rows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
        Robolectric.buildContentProvider(VideoFilesFoldersFragmentTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        MediaGalleryLoader.getInstance().clear();
    }

    @After
    public void tearDown() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    @Test
    public void aPhotoPickedForTheProfileGoesBackAsItsPath() throws Exception {
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 7; under Robolectric the gallery does not really start, and the opener's
        // shadow only records the intent.
        engine.getNavigator().openGalleryForResult(opener, GalleryActionType.SELECT_IMAGE_FOR_PROFILE, 7, null);
        Intent intent = shadowOf(opener).getNextStartedActivityForResult().intent;
        ZangiFileGalleryActivity activity = Robolectric.buildActivity(ZangiFileGalleryActivity.class, intent).setup().visible().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The grid fills in later, so this polls until its single row is both counted and laid out
        // as a view holder; clicking sooner would hit null.
        assertTrue(SignedInEngine.within(5000, () -> grid.getAdapter().getItemCount() == 1 && grid.findViewHolderForAdapterPosition(0) != null));

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the file path itself under PHOTO_URI, not a content URI.
        assertEquals(photoPath, shadowOf(activity).getResultIntent().getStringExtra(ZangiFileGalleryActivity.PHOTO_URI));
    }
}

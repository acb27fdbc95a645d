/*
 * Checks the video folder grid: videos from the media store are grouped into folders by bucket,
 * and tapping a folder shows its videos with the already-picked ones marked. The file also holds
 * MediaStoreStandIn, a content provider that the gallery tests register under the media store's
 * authority. A test puts a cursor for a table URI into its static map, and the first query of that
 * table takes it. The test feeds three videos, attaches the fragment with a listener that only
 * reports the picked list, and lays the grid out by hand. It then checks the folders, taps the
 * first one, lays out again, and checks the selection marks.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.pcglobalco.bingotelapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's videos by folder, newest first; a folder's page marks the videos already picked. */
@RunWith(RobolectricTestRunner.class)
public class VideoFilesFoldersFragmentTest {

    /** The media store, answering a query of a table with the rows a test put in for it. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Maps a table URI to the cursor the next query of that table returns. The map is static
         * so other test classes fill it too, and each entry is used up by one query.
         */
        public static final Map<Uri, Cursor> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            // Reports a successful start so the provider is accepted when it is registered.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored, so rows come back in the order
            // they were added. A second query of the same table, or a query of any table without
            // rows, gets null.
            return rows.remove(uri);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void foldersThenTheTappedFoldersVideosWithThePickedOneMarked() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainApplication.Companion.setMainContext(activity.getApplication());
        MatrixCursor videos = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION});
        videos.addRow(new Object[]{3, 20, "Camera", 3000L, "/sdcard/DCIM/c.mp4", 1000L});
        videos.addRow(new Object[]{2, 10, "Downloads", 2000L, "/sdcard/Download/b.mp4", 1000L});
        videos.addRow(new Object[]{1, 20, "Camera", 1000L, "/sdcard/DCIM/a.mp4", 1000L});
        MediaStoreStandIn.rows.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos);
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        List<VideoEntry> picked = new ArrayList<>();
        // Matches the a.mp4 row (bucket 20, id 1, length 1000), so only that video should show the
        // picked mark.
        picked.add(new VideoEntry(20, 1, 1000L, "/sdcard/DCIM/a.mp4"));
        VideoFilesFoldersFragment fragment = new VideoFilesFoldersFragment();
        fragment.setListener(new GalleryCallback() {
            @Override
            public void setActionBarTitle(int titleResId) {
            }

            @Override
            public void setBottomSelectionViewVisibility(boolean visible) {
            }

            @Override
            public List<VideoEntry> getSelectedVideos() {
                return picked;
            }
        });
        // commitNow attaches the fragment at once, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        GridView grid = (GridView) fragment.getView();
        // The grid creates no child views until it is measured and laid out; 1080x1920 leaves room
        // for every cell.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);

        // Three rows collapse into two folders: Camera with two videos and Downloads with one.
        // Camera comes first because its newest video is dated 3000, against 2000.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Camera", ((VideoFilesFoldersFragment.AlbumEntry) grid.getAdapter().getItem(0)).name);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Runs the work the click posted to the main thread before the grid is checked.
        ShadowLooper.idleMainLooper();
        // Laid out again because the adapter now holds the folder's videos and the old children
        // are stale.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        assertEquals(2, grid.getAdapter().getCount());
        // c.mp4, the newest, sits at position 0 and is not picked; a.mp4 at position 1 matches the
        // picked entry.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.selected_icon).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.selected_icon).getVisibility());
    }
}

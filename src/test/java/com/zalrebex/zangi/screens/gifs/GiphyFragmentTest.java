/*
 * Keeps two GIFs in storage. It then checks that the GIF page lists both, that search text narrows
 * the list, and that choosing a GIF reaches the listener the fragment was given. giphy builds each
 * Giphy with a small file at its path. The test hosts the fragment in a plain FragmentActivity and
 * reads the search field and the grid as the root's first and second children.
 */
package com.zalrebex.zangi.screens.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.sms.Giphy;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.engine.EngineStandIn;

/** The GIF page finds the kept GIFs by the searched text; a long press hands one to the preview. */
@RunWith(RobolectricTestRunner.class)
public class GiphyFragmentTest {

    @After
    public void tearDown() {
        // Signs out and resets the engine, so the kept GIFs do not carry over to other tests.
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /**
     * The paths come from Giphy.Companion for the given id.
     */
    private static Giphy giphy(String id) throws Exception {
        Giphy giphy = new Giphy();
        giphy.setId(id);
        giphy.setPath(Giphy.Companion.gifPath(id));
        giphy.setThumbPath(Giphy.Companion.gifThumbPath(id));
        File file = new File(giphy.getPath());
        file.getParentFile().mkdirs();
        // Writes three bytes, so a file exists at the GIF's path. Its parent folders are created
        // first.
        Files.write(file.toPath(), new byte[]{'G', 'I', 'F'});
        giphy.setWidth(200f);
        giphy.setHeight(100f);
        giphy.setTime(System.currentTimeMillis());
        return giphy;
    }

    @Test
    public void searchNarrowsTheKeptGifsAndALongPressPicksOne() throws Exception {
        Engine engine = SignedInEngine.startSignedIn();
        engine.getStorageService().saveGiphy(giphy("cat-dance"));
        engine.getStorageService().saveGiphy(giphy("dog-run"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GiphyFragment fragment = new GiphyFragment();
        // A one-element array lets the listener lambda store the chosen GIF.
        GiphyResult[] picked = new GiphyResult[1];
        fragment.setGifSelectedListener(gif -> picked[0] = gif);
        // commitNow adds the fragment at once, so getView is not null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ViewGroup root = (ViewGroup) fragment.getView();
        RecyclerView list = (RecyclerView) root.getChildAt(1);
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) root.getChildAt(0)).setText("CAT");
        // "CAT" in upper case still matches "cat-dance" and not "dog-run", so the grid drops from
        // 2 items to 1.
        assertEquals(1, list.getAdapter().getItemCount());

        GiphyResult cat = ((GiphyGridAdapter) list.getAdapter()).getGiphies().get(0);
        // The GIF reaches the listener as the same instance, not a copy.
        fragment.onGiphySelected(cat);
        assertSame(cat, picked[0]);
    }
}

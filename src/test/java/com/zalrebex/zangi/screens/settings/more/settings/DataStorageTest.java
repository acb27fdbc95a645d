/*
 * Starts a signed-in engine and stores received photo messages, each backed by a real cache file
 * and a keep-media timer. It then drives the data storage screen. Helpers search the window's view
 * tree for a settings row by its label and for the first RecyclerView. One test opens the cache
 * usage list, clicks the chat's row and confirms, then waits for the message to be deleted. The
 * other test picks the first keep-media period in the dialog and runs the timer check directly. It
 * expects the four-day-old photo to be gone and the one-day-old photo to remain.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.engine.EngineStandIn;

/** The storage screen clears a chat's media, and the keep-media period purges media older than it. */
@RunWith(RobolectricTestRunner.class)
public class DataStorageTest {
    /**
     * Sender and chat of every test photo, so all the media belong to one chat.
     */
    private static final String PEER = "37491000002";

    private Engine engine;

    @Before
    public void setUp() {
        engine = SignedInEngine.startSignedIn();
    }

    @After
    public void tearDown() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /** A received photo (downloaded, 2 kB) whose keep-media timer started daysAgo days ago. */
    private void photo(String id, int daysAgo) throws Exception {
        // A real 2048-byte file in the cache directory, so the message's stored path and size
        // point at data that exists.
        File file = new File(engine.getContext().getCacheDir(), id + ".jpg");
        Files.write(file.toPath(), new byte[2048]);
        // Start time in seconds is now minus daysAgo days; for daysAgo 4 that is now minus 345600
        // seconds (4 × 86400).
        long start = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.DAYS.toSeconds(daysAgo);
        LiveDuration duration = new LiveDuration(start, id);
        // The duration is saved on its own and is also attached to the message below.
        engine.getStorageService().saveLiveDuration(duration);
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(id);
        message.setChat(PEER);
        message.setFrom(PEER);
        message.setTo(SignedInEngine.ME);
        message.setIncoming(true);
        message.setMsgTypeByInt(1);
        message.setTime(System.currentTimeMillis());
        message.setFilePath(file.getPath());
        // The size is read back from the written file, so it is 2048.
        message.setFileSize(file.length());
        message.setStatus(3);
        message.setLiveDuration(duration);
        engine.getStorageService().saveIncomingMessage(message);
    }

    /**
     * Depth-first search for the first TextView whose text equals the label; it returns that
     * view's parent, which is treated as the clickable row, or null if nothing matches.
     */
    private static View row(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return (View) view.getParent();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first RecyclerView in the tree, or null if there is
     * none.
     */
    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private DataStorageActivity open() throws Exception {
        // visible() attaches the window, so its decor view can be searched and its rows clicked.
        DataStorageActivity screen = Robolectric.buildActivity(DataStorageActivity.class).setup().visible().get();
        // Waits until the screen has computed its caches, since its rows depend on them; a null or
        // empty list keeps the poll going.
        assertTrue(SignedInEngine.within(5000, () -> screen.getCaches() != null && !screen.getCaches().isEmpty()));
        return screen;
    }

    @Test
    public void clearingAChatsCacheDeletesItsMedia() throws Exception {
        // The photo is 0 days old, so the keep-media period plays no part in this test.
        photo("msgId1", 0);
        DataStorageActivity screen = open();

        row(screen.getWindow().getDecorView(), screen.getString(R.string.cache_usage)).performClick();
        assertTrue(SignedInEngine.within(5000, () -> {
            RecyclerView chats = list(screen.getWindow().getDecorView());
            // The list must hold 3 items, and position 2 must have a bound view holder before it
            // can be clicked.
            return chats != null && chats.getAdapter().getItemCount() == 3 && chats.findViewHolderForAdapterPosition(2) != null;
        }));
        // the chat's row: its media types, all chosen, cleared
        list(screen.getWindow().getDecorView()).findViewHolderForAdapterPosition(2).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The deletion finishes after the click returns, so the message's disappearance is polled.
        assertTrue(SignedInEngine.within(5000, () -> engine.getStorageService().getMessageById("msgId1") == null));
    }

    @Test
    public void theKeepMediaPeriodPurgesOlderMedia() throws Exception {
        // Ages of 4 days and 1 day fall on either side of the three-day period chosen below.
        photo("msgOld", 4);
        photo("msgNew", 1);
        DataStorageActivity screen = open();

        row(screen.getWindow().getDecorView(), screen.getString(R.string.keep_media)).performClick();
        ListView periods = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView(0, ...) builds a row view to pass to the click, and the list's listener receives
        // position 0.
        periods.performItemClick(periods.getAdapter().getView(0, null, periods), 0, 0); // three days
        // the chat list's timer checks the media's age
        LiveDuration.checkLiveDurationTimes();

        // The timer check above runs synchronously, so both messages are read at once without
        // polling.
        assertNull(engine.getStorageService().getMessageById("msgOld"));
        assertNotNull(engine.getStorageService().getMessageById("msgNew"));
    }
}

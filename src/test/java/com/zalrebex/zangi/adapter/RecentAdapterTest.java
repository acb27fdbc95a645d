package com.zalrebex.zangi.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.screens.recent.RecentItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.engine.EngineStandIn;

/**
 * The calls tab's rows for a signed-in user: a missed call from the engine becomes a recents
 * entry with the missed-calls badge, shown as a row marked missed.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentAdapterTest {

    private static final String PEER = "37491000002";

    private Engine engine;
    private RecyclerView list;
    private RecentAdapter adapter;

    @Before
    public void signIn() throws Exception {
        engine = SignedInEngine.startSignedIn();
        assertTrue(SignedInEngine.within(5000, engine.getSignallingService()::isRegistered));
        // Recents and the badge are cleared so that a count of 1 means this test's call.
        engine.getRecentService().clearRecents();
        BadgeManager.INSTANCE.setStoredCount(0);

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because AppCompat views need an AppCompat theme when they
        // are created.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        adapter = new RecentAdapter(activity);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
    }

    @After
    public void stop() {
        engine.getSignallingService().isSuspended();
        // Idling runs pending main-thread work before the engine is uninstalled.
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private RecentItemView showRecents() {
        // The list is read from the service again, so the adapter gets the current entries.
        adapter.setRecentGroups(engine.getRecentService().getRecentChats(false));
        // Rows exist only after measure and layout, and child 0 is the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (RecentItemView) list.getChildAt(0);
    }

    @Test
    public void aMissedCallIsAnEntryWithTheBadgeShownAsAMissedRow() throws Exception {
        EngineStandIn.missedCall(PEER, "Peer");
        // Polled, because the missed call reaches the recents from the engine asynchronously.
        assertTrue(SignedInEngine.within(5000, () -> engine.getRecentService().getRecentChats(false).size() == 1));
        assertEquals(1, BadgeManager.INSTANCE.getStoredCount());

        RecentItemView row = showRecents();
        assertEquals(1, adapter.getItemCount());
        assertEquals(list.getContext().getString(R.string.status_missed), row.getTvRecentCallCount().getText().toString());
        assertEquals(ContextCompat.getColor(list.getContext(), R.color.screen_recent_missed_text_color), row.getTvRecentCallCount().getCurrentTextColor());
        // the time of the call where the row's date belongs (not the number again)
        long time = engine.getRecentService().getRecentChats(false).get(0).getLastUpdate();
        // This is the 24-hour hour and minute in the JVM's default time zone, for example 14:05.
        assertEquals(new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(time)), row.getRecentDate().getText().toString());
    }
}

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
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentChat;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.screens.recent.RecentItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.engine.EngineStandIn;

/**
 * The calls tab's rows for a signed-in user: a missed call from the engine becomes a recents
 * entry with the missed-calls badge, shown as a row marked missed.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentAdapterTest {

    /**
     * Caller of the missed call in the first test and key of the out-call entry in the second.
     */
    private static final String PEER = "37491000002";

    private Engine engine;
    private RecyclerView list;
    private RecentAdapter adapter;

    @Before
    public void signIn() throws Exception {
        engine = SignedInEngine.startSignedIn();
        // Registration has to be confirmed before anything else runs; within reports whether it
        // happened inside the 5000 limit.
        assertTrue(SignedInEngine.within(5000, engine.getSignallingService()::isRegistered));
        // Both are reset so the counts asserted later start from zero: the missed-call test
        // expects exactly one entry and a badge of 1.
        engine.getRecentService().clearRecents();
        BadgeManager.INSTANCE.setStoredCount(0);

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The app theme goes on before setup, since AppCompat widgets created during setup need an
        // AppCompat theme.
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
        // Runs tasks still queued on the main looper before the engine is uninstalled.
        shadowOf(Looper.getMainLooper()).idle();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    private RecentItemView showRecents() {
        adapter.setRecentGroups(engine.getRecentService().getRecentChats(false));
        // A RecyclerView creates no child rows until it is measured and laid out. Fixed 480 by 800
        // sizes give it room without a real screen, and child 0 is the row for position 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (RecentItemView) list.getChildAt(0);
    }

    @Test
    public void aMissedCallIsAnEntryWithTheBadgeShownAsAMissedRow() throws Exception {
        EngineStandIn.missedCall(PEER, "Peer");
        assertTrue(SignedInEngine.within(5000, () -> engine.getRecentService().getRecentChats(false).size() == 1));
        assertEquals(1, BadgeManager.INSTANCE.getStoredCount());

        RecentItemView row = showRecents();
        assertEquals(1, adapter.getItemCount());
        assertEquals(list.getContext().getString(R.string.status_missed), row.getTvRecentCallCount().getText().toString());
        // Besides the text, a missed row must use the dedicated missed text colour.
        assertEquals(ContextCompat.getColor(list.getContext(), R.color.screen_recent_missed_text_color), row.getTvRecentCallCount().getCurrentTextColor());
        // the time of the call where the row's date belongs (not the number again)
        long time = engine.getRecentService().getRecentChats(false).get(0).getLastUpdate();
        assertEquals(new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(time)), row.getRecentDate().getText().toString());
    }

    /** A row recycled from an out-call of the current network to another call no longer takes the network's call name. */
    @Test
    public void aRecycledRowStopsFollowingTheNetworksCallName() {
        // A network named Office is current before binding, so the out-call row takes that name as
        // its call text.
        Identity.instance.getVirtualNetworkLiveData().setValue(new VirtualNetwork(5L, null, null, "Office"));
        RecentChat out = new RecentChat();
        out.setType(RecentCallType.ZANGI_OUT);
        out.setUnreadCount(5L);
        out.setKey(PEER);
        RecentChat missed = new RecentChat();
        missed.setType(RecentCallType.MISSED);
        missed.setKey("37491000003");
        adapter.setRecentGroups(Arrays.asList(out, missed));
        // The holder is made and bound directly, without layout, so the same holder can be rebound
        // to another position.
        RecentAdapter.RecentViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Office", holder.getCallCountView().getText().toString());

        // The same holder now shows the missed call at position 1. Renaming the network afterwards
        // and draining the looper must not overwrite its text with the new name.
        adapter.onBindViewHolder(holder, 1);
        Identity.instance.getVirtualNetworkLiveData().setValue(new VirtualNetwork(5L, null, null, "Branch"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(list.getContext().getString(R.string.status_missed), holder.getCallCountView().getText().toString());
    }
}

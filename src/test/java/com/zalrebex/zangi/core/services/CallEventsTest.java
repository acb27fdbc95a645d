package com.zalrebex.zangi.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.engine.EngineStandIn;

/** Call events the signalling handles without a call screen, for the signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class CallEventsTest {

    /**
     * Kept from install so the test can read the broadcasts Robolectric recorded for this
     * application.
     */
    private Application app;

    @Before
    public void signIn() throws Exception {
        EngineStandIn.reset();
        app = (Application) SignedInEngine.install();
        SignedInEngine.register();
    }

    @After
    public void stop() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    @Test
    public void missedCallIsKeptInTheRecentsAndBadged() throws Exception {
        EngineStandIn.missedCall("37491000004", "Ann");
        assertTrue(SignedInEngine.within(5000, () -> missedFrom("+37491000004") != null));
        assertEquals(RecentCallType.MISSED, missedFrom("+37491000004").getType());
        assertTrue(SignedInEngine.within(5000, () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.pcglobalco.bingotelapp.ScreenRecent.badge".equals(i.getAction()))));
    }

    /**
     * Returns the first recents item whose text equals number exactly, or null when none does. The
     * leading plus must be included.
     */
    private static RecentItem missedFrom(String number) {
        for (RecentItem item : Engine.getInstance().getStorageService().getRecentsList()) {
            if (number.equals(item.getText())) {
                return item;
            }
        }
        return null;
    }
}

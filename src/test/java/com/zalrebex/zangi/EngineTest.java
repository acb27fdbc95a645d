package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.engine.EngineStandIn;

/**
 * The engine's start as the app runs it for a signed-in user: the signalling registers through the
 * native engine (its stand-in), keeps the connection, and hears of the app going to the background.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private Engine engine;

    @Before
    public void signIn() {
        EngineStandIn.reset();
        SignedInEngine.install();
        engine = Engine.getInstance();
    }

    @After
    public void stop() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    @Test
    public void registersOnStartAndReconnectsAfterTheConnectionDrops() throws Exception {
        SignalingService signalling = engine.getSignallingService();
        assertTrue(engine.startServices());
        // Waits up to 15 s for the first registration.
        assertTrue(SignedInEngine.within(15000, signalling::isRegistered));

        EngineStandIn.dropConnection();
        // Checked straight after the drop, before any reconnect.
        assertFalse(signalling.isConnected());
        assertTrue(SignedInEngine.within(15000, signalling::isRegistered));
    }

    @Test
    public void backgroundAndForegroundAreReportedToTheEngine() throws Exception {
        engine.startServices();
        assertTrue(SignedInEngine.within(15000, engine.getSignallingService()::isRegistered));

        engine.setBackgroundMode(false);
        // The reported state can be null until the engine hears it, so Boolean.FALSE.equals is
        // used instead of unboxing.
        assertTrue(SignedInEngine.within(15000, () -> Boolean.FALSE.equals(EngineStandIn.appState())));
        engine.setBackgroundMode(true);
        assertTrue(SignedInEngine.within(15000, () -> Boolean.TRUE.equals(EngineStandIn.appState())));
    }

    @Test
    public void startsEveryServiceAndAfterAStopStartsThemAgain() throws Exception {
        String lastUser = "LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b";
        PreferencesService settings = engine.getConfigurationService();
        SignalingService signalling = engine.getSignallingService();
        // Two rounds show that services start again after stopServices.
        for (int start = 0; start < 2; start++) {
            // Cleared each round, so the later check proves this round's start hook wrote the
            // user, not the first round's.
            settings.putString(lastUser, "", true);
            // as MainApp starts them for a signed-in user: every start hook reports active
            assertTrue(engine.startServices());
            assertTrue(engine.startServices2());
            assertTrue(engine.isStarted());
            // a screen is open (in the background the app stops registering after 90 s)
            engine.setBackgroundMode(false);
            assertTrue(SignedInEngine.within(5000, signalling::isRegistered));
            // the storage's start hook takes the signed-in user as its own
            assertEquals(SignedInEngine.ME, settings.getString(lastUser, ""));

            assertTrue(engine.stopServices());
            assertFalse(engine.isStarted());
            // Unregistering after the stop is polled for up to 2 s.
            assertTrue(SignedInEngine.within(2000, () -> !signalling.isRegistered()));
        }
    }

    /**
     * K5: the settings the server keeps for a user come with its registration and are applied:
     * sticker sharing and inviting allowed, and VoIP blocked for a number of a country that blocks it.
     */
    @Test
    public void registrationAppliesTheSettingsTheServerPushes() throws Exception {
        String emirates = "971500000001";
        SignedInEngine.install(emirates);
        SignedInEngine.onServer(emirates);
        engine = SignedInEngine.register();

        // applied right after the registration is reported, the engine's VoIP block last
        assertTrue(SignedInEngine.within(5000, () -> ZangiWrapper.getAudioBlockCountry() == 1));
        assertEquals("1", engine.getStorageService().getPreference(AppConstants.stickerShareAvailableAction, ""));
        assertEquals("1", engine.getStorageService().getPreference(AppConstants.stickerInviteAvailableAction, ""));
    }

    /**
     * syncServerTime keeps its result in a private field that nothing reads yet, so the test reads
     * the field: a non-positive server time is ignored, a delta under 200 ms once found is kept,
     * and any other is worked out again with the 900 ms correction.
     */
    @Test
    public void serverTimeDeltaIsKeptOnlyOnceSmall() throws Exception {
        Field delta = Engine.class.getDeclaredField("serverTimeDelta");
        delta.setAccessible(true);
        // The field is static and lives across tests in the JVM, so it is reset to 0 first.
        delta.setLong(null, 0);
        Engine.syncServerTime(0);
        // Zero and negative server times are both ignored, and the delta stays 0.
        Engine.syncServerTime(-5);
        assertEquals(0, delta.getLong(null));

        Engine.syncServerTime(System.currentTimeMillis() - 500);
        // The server is 500 ms behind: 500 + 900 = 1400. The 50 ms tolerance covers time passing
        // between the calls.
        assertEquals(1400, delta.getLong(null), 50);
        Engine.syncServerTime(System.currentTimeMillis() + 800);
        // The server is 800 ms ahead: -800 + 900 = 100, which is under 200 and so kept.
        assertEquals(100, delta.getLong(null), 50);
        Engine.syncServerTime(System.currentTimeMillis() - 5000);
        // The delta of 100 is already kept, so a server 5000 ms behind changes nothing.
        assertEquals(100, delta.getLong(null), 50);
    }
}

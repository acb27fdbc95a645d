/*
 * Checks two process-wide behaviours MainApp sets up when it starts: an uncaught exception on a
 * thread other than the main one ends the open call sessions and finishes the home screen, and
 * onLowMemory sends a broadcast. Each test begins with SignedInEngine.startApp, which reruns the
 * engine start. Each test ends by resetting EngineStandIn and StandInServer and signing out,
 * because Robolectric keeps static state between tests.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The application's own background jobs, as its start sets them up: a crash on any thread ends the
 * calls' audio and closes home (K1); low memory is announced by broadcast (K2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class MainApplicationTest {

    @Before
    public void start() throws InterruptedException {
        // Signed out here. The crash test starts again signed in, so each test gets a fresh engine
        // either way.
        SignedInEngine.startApp(false);
    }

    @After
    public void stop() {
        EngineStandIn.reset();
        StandInServer.reset();
        // Runs after the two resets so the engine and database close last. Otherwise the next
        // test's MainApp start would pick up this test's stored sign-in.
        SignedInEngine.uninstall();
    }

    @Test
    public void aCrashOnAnyThreadEndsTheCallsAndClosesHome() throws Exception {
        Engine engine = SignedInEngine.startApp(true);
        // Waits up to 15 s (stretched by within's scale), running main-thread work meanwhile, so
        // the incoming call below reaches a registered engine.
        assertTrue(SignedInEngine.within(15000, engine.getSignallingService()::isRegistered));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EngineStandIn.incomingCall("37491000002", "Ann");
        // At least one session must exist before the crash, or the later count of zero would prove
        // nothing.
        assertTrue(SignedInEngine.within(5000, () -> CallSession.sessionCount() > 0));

        // the handler MainApp's onCreate installed takes the crash
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // join returns once the thread has died and its uncaught-exception handler has returned.
        // Home's finishing is still polled with within, which also runs what was posted to the
        // main thread.
        crashing.join();

        assertTrue(SignedInEngine.within(5000, home::isFinishing));
        assertEquals(0, CallSession.sessionCount());
    }

    @Test
    public void lowMemoryIsBroadcast() {
        // Called directly on the Robolectric application, the same MainApp instance whose onCreate
        // ran.
        RuntimeEnvironment.getApplication().onLowMemory();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, so earlier broadcasts from start-up do not matter.
        // An empty list would make get(-1) throw here.
        assertEquals("com.pcglobalco.bingotelapp.APPLICATION_LOW_MEMORY", sent.get(sent.size() - 1).getAction());
    }
}

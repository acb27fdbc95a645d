package com.zalrebex.zangi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.core.services.SignalingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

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
        MainApplication.Companion.setMainContext(RuntimeEnvironment.getApplication());
        Engine.setInstance(null);
        Engine.prepare();
        engine = Engine.getInstance();
        engine.getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000001", true);
        engine.getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "secret", true);
    }

    @After
    public void stop() {
        engine.getSignallingService().isSuspended();
        EngineStandIn.reset();
    }

    private static boolean within(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void registersOnStartAndReconnectsAfterTheConnectionDrops() throws Exception {
        SignalingService signalling = engine.getSignallingService();
        assertTrue(engine.startServices());
        assertTrue(within(15000, signalling::isRegistered));

        EngineStandIn.dropConnection();
        assertFalse(signalling.isConnected());
        assertTrue(within(15000, signalling::isRegistered));
    }

    @Test
    public void backgroundAndForegroundAreReportedToTheEngine() throws Exception {
        engine.startServices();
        assertTrue(within(15000, engine.getSignallingService()::isRegistered));

        engine.setBackgroundMode(false);
        assertTrue(within(15000, () -> Boolean.FALSE.equals(EngineStandIn.appState())));
        engine.setBackgroundMode(true);
        assertTrue(within(15000, () -> Boolean.TRUE.equals(EngineStandIn.appState())));
    }
}

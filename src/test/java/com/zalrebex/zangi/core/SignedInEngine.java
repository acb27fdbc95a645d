package com.zalrebex.zangi.core;

import android.content.Context;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.ZangiDatabaseHelper;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseConnections;
import com.zalrebex.zangi.core.model.registration.RegistrationParams;
import com.zalrebex.zangi.managers.LoginManager;
import com.zalrebex.zangi.managers.RegistrationManager;

import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test fixture: the real Engine (Engine.prepare()) with a signed-in user (number 37491000001, zip
 * 374, password "secret") written into its settings by LoginManager.register, as the app's sign-in
 * does, so the user's database opens and the engine can register.
 */
public final class SignedInEngine {

    public static final String ME = "37491000001";
    public static final String PASSWORD = "secret";

    private SignedInEngine() {
    }

    public static Context install() {
        return install(ME);
    }

    /** Signs number in with PASSWORD. */
    public static Context install(String number) {
        Context context = RuntimeEnvironment.getApplication();
        MainApplication.Companion.setMainContext(context);
        Engine.setInstance(null);
        Engine.prepare();
        RegistrationParams info = new RegistrationParams();
        info.setUserId(number);
        info.setUserPassword(PASSWORD);
        RegistrationManager.INSTANCE.setLoggedOut(false);
        LoginManager.INSTANCE.register(info, number, "374", "Armenia", "AM", false, PASSWORD, null);
        return context;
    }

    /** Makes number a signed-up user of the server stand-in (password PASSWORD), through the app's own requests. */
    public static void onServer(String number) {
        com.zalrebex.zangi.core.services.impl.ZangiHttpService http = com.zalrebex.zangi.core.services.impl.ZangiHttpService.getInstance();
        http.registerUser(number, PASSWORD, "1");
        http.signIn(number, PASSWORD, standin.server.StandInServer.current().lastCodeFor(number), false);
    }

    /**
     * Starts the signed-in engine's services with the app in the foreground (an open screen; in the
     * background the app stops registering after 90 s) and waits until the engine is registered.
     */
    public static Engine register() throws InterruptedException {
        Engine engine = Engine.getInstance();
        engine.startServices();
        engine.startServices2();
        engine.setBackgroundMode(false);
        org.junit.Assert.assertTrue(within(15000, engine.getSignallingService()::isRegistered));
        return engine;
    }

    /** Starts the engine for a user whose credentials are already stored (an earlier sign-in), as the app's start does. */
    public static Engine startSignedIn() {
        standin.engine.EngineStandIn.reset();
        MainApplication.Companion.setMainContext(RuntimeEnvironment.getApplication());
        Engine.setInstance(null);
        Engine.prepare();
        Engine engine = Engine.getInstance();
        com.zalrebex.zangi.core.services.PreferencesService settings = engine.getConfigurationService();
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ME, true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PASSWORD, true);
        settings.putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "374", true);
        RegistrationManager.INSTANCE.setLoggedOut(false);
        engine.startServices();
        engine.startServices2();
        return engine;
    }

    /**
     * The app's start as a new process runs it: MainApp.onCreate (run by Robolectric) started the
     * engine on its own thread; once that ends (Robolectric keeps static state between tests) the start
     * task runs again on a fresh engine with the stand-ins up, signed out, or signed in with ME's
     * stored credentials.
     */
    public static Engine startApp(boolean signedIn) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(MainApp.EngineStartTask.class.getName())) {
                    thread.join(10000);
                }
            }
        }
        standin.engine.EngineStandIn.reset();
        standin.server.StandInServer.current();
        Engine.setInstance(null);
        RegistrationManager.INSTANCE.setLoggedOut(false);
        MainApp.EngineStartTask.INSTANCE.run();
        if (signedIn) {
            onServer(ME);
            Engine.getInstance().getConfigurationService().putString(RegistrationManager.USERNAME_KEY, ME, true);
            Engine.getInstance().getConfigurationService().putString(RegistrationManager.PASSWORD_KEY, PASSWORD, true);
            Engine.getInstance().getConfigurationService().putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "374", true);
            MainApp.EngineStartTask.INSTANCE.run();
        }
        return Engine.getInstance();
    }

    /**
     * Closes the user's database, and signs the user out: the settings outlive the test in this JVM,
     * and the next test's MainApp start would otherwise start the engine with them before the test
     * sets up its stand-ins. The call history, the stored contacts, Home's saved tab and the
     * contacts' sync-done flag are reset for the same reason.
     */
    public static void uninstall() {
        RegistrationManager.INSTANCE.setLoggedOut(true);
        if (Engine.getInstance() != null) {
            awaitRunningWrite();
            Engine.getInstance().stopServices();
            // held by the app's singletons (the database's helper keeps the first test's file open,
            // the settings), these outlive the test too: the call history and the stored contacts go,
            // and the next sign-in imports the phone's contacts afresh (which reloads the contact cache)
            Engine.getInstance().getRecentService().clearRecents();
            Engine.getInstance().getServicesR().clearContacts();
            Engine.getInstance().getConfigurationService().putBoolean(com.zalrebex.zangi.core.util.AppConstants.syncDoneKey, false, true);
        }
        // Home's saved tab and the rest of the navigator's saved state; the time of the last chat
        // the chat list opened (the next test's clock starts again, and a tap within a second is ignored)
        com.zalrebex.zangi.services.navigation.ScreenNavigator.getInstance().getSavedState().clear();
        com.zalrebex.zangi.core.util.AppConstants.lastLaunchTime = 0;
        awaitRunningWrite();
        ZangiDatabaseHelper helper = ZangiDatabaseHelper.DatabaseHolder.getInstance(RuntimeEnvironment.getApplication());
        if (helper != null) {
            helper.close();
        }
        DatabaseConnections.closeGroupDbs();
        Engine.setInstance(null);
    }

    /**
     * Waits (up to 10 s) for a write that the app's background work is running to end. Closed under
     * it, the database could not end its transaction, and its lock would outlive the test.
     */
    private static void awaitRunningWrite() {
        ZangiDatabaseHelper helper = ZangiDatabaseHelper.DatabaseHolder.getInstance(RuntimeEnvironment.getApplication());
        if (helper == null) {
            return;
        }
        // the write connection is taken once the running transaction gives it back
        Thread barrier = new Thread(() -> {
            android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            db.endTransaction();
        });
        barrier.start();
        try {
            barrier.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Each wait is stretched this many times: CI runs the whole suite on a few shared, loaded cores. */
    private static final long WAIT_SCALE = 3;

    /** Waits up to ms (times WAIT_SCALE) for the condition, running what the app posted to the main thread meanwhile. */
    public static boolean within(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms * WAIT_SCALE;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}

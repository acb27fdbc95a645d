/*
 * Drives the app's launch under Robolectric and saves a PNG of every screen it reaches. Each test
 * sets a route name and starts MainActivity. follow then takes each activity the last one started,
 * builds it with that intent and passes it to show. show idles the main looper, lays the window
 * out at 480x800 and writes the file. JUnit makes a new instance per test, so the shown counter
 * restarts at 01 for each route, and follow stops once 20 have been drawn.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.managers.RegistrationManager;

import androidx.viewpager.widget.ViewPager;

import com.pcglobalco.bingotelapp.R;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The app's start as a phone runs it: the manifest's application boots, the launcher activity
 * starts, and each screen the app routes to after it is started in turn (while its class is in the
 * build) and drawn at 480x800 to target/screens/ROUTE-NN-Name.png, for a signed-out and a
 * signed-in user. The engine and the server are their stand-ins.
 * Run: mvn -B -o test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MainApp.class, qualifiers = "w480dp-h800dp")
public class StartRunner {

    /**
     * Relative to the working directory, which under Maven is the module root, so files land in
     * the module's target/screens.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * First part of each file name; each test sets it before anything is drawn.
     */
    private String route;
    /**
     * Counts the PNGs written in this test. It numbers the files and bounds follow's loop.
     */
    private int shown;

    @Before
    public void start() throws InterruptedException {
        SignedInEngine.startApp(false);
    }

    @After
    public void stop() {
        Engine.getInstance().getSignallingService().isSuspended();
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.uninstall();
    }

    @Test
    public void bootsAndRoutesToRegistrationWhenSignedOut() throws IOException {
        route = "signed-out";
        // Both the running application object and the class the manifest declares must be MainApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        assertEquals(MainApp.class.getName(), RuntimeEnvironment.getApplication().getApplicationInfo().className);
        Activity splash = show(Robolectric.buildActivity(MainActivity.class).setup().get());

        // peek leaves the started intent queued, so the application's getNextStartedActivity below
        // still returns it.
        assertEquals(4854, shadowOf(splash).peekNextStartedActivityForResult().requestCode);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.zalrebex.zangi.screens.register.RegistrationActivity", next.getComponent().getClassName());
        // Draws RegistrationActivity and whatever it starts, until a class is missing, nothing
        // more is started, or 20 screens have been drawn.
        follow(next);
    }

    @Test
    public void signedInStartRunsTheFullEngineAndGoesHome() throws Exception {
        route = "signed-in";
        // Reruns the start signed in, on top of the signed-out start that start() already ran.
        SignedInEngine.startApp(true);
        // Polls for up to 5 s without idling the main looper, unlike SignedInEngine.within. The
        // assertion after the loop fails if registration did not finish in time.
        long end = System.currentTimeMillis() + 5000;
        while (!Engine.getInstance().getSignallingService().isRegistered() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Engine.getInstance().getSignallingService().isRegistered());

        Activity splash = show(Robolectric.buildActivity(MainActivity.class).setup().get());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.zalrebex.zangi.screens.HomeActivity", next.getComponent().getClassName());
        // Only these three flag bits are compared, so other flags on the intent do not affect the
        // check.
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, next.getFlags() & flags);
        assertTrue(splash.isFinishing());
        // follow returns the last screen drawn. The tab loop relies on that being HomeActivity,
        // that is, on Home starting nothing further.
        Activity home = follow(next);
        ViewPager pager = home.findViewById(R.id.pager);
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            // false turns off the smooth scroll, so the page is already in place when show idles
            // the looper and draws.
            pager.setCurrentItem(tab, false);
            show(home, "HomeActivity-tab" + tab);
        }
    }

    /** Starts the screen the intent names and each one the app routes to after it, while their classes exist; returns the last one shown. */
    private Activity follow(Intent intent) throws IOException {
        Activity last = null;
        while (intent != null && shown < 20) {
            Class<? extends Activity> screen;
            try {
                // asSubclass throws ClassCastException if the named class is not an Activity. Only
                // ClassNotFoundException ends the walk quietly.
                screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("start: routed to " + intent.getComponent().getClassName() + ", not in the build yet");
                // Returns the previous screen, or null if the very first intent names a missing
                // class.
                return last;
            }
            last = show(Robolectric.buildActivity(screen, intent).setup().get());
            // Read after show, because show idles the main looper, which runs any posted start. A
            // null intent ends the loop.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return last;
    }

    /** Draws the activity's window at 480x800 into target/screens. */
    private Activity show(Activity activity) throws IOException {
        return show(activity, activity.getClass().getSimpleName());
    }

    private Activity show(Activity activity, String name) throws IOException {
        // Runs what was posted to the main thread first, so the drawing reflects finished setup.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor to 480x800 whatever its own layout asks, matching the
        // w480dp-h800dp qualifiers.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // With the NATIVE graphics mode, drawing into this bitmap produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        // For example, the third screen of the signed-in route, HomeActivity, becomes
        // signed-in-03-HomeActivity.png. %02d pads to two digits.
        File png = new File(SCREENS, String.format("%s-%02d-%s.png", route, ++shown, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + png);
        return activity;
    }
}

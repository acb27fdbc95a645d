package com.zalrebex.zangi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zalrebex.zangi.Engine;
import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.screens.register.RegistrationTest;
import com.zalrebex.zangi.screens.settings.more.settings.WebDeskFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The web login's QR scan (the web desk screen opens it): the device's scanner is Robolectric's
 * shadow, which hands back the scanned text; the server stand-in then signs the web session in.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureCameraActivityTest {

    @Before
    public void signIn() throws Exception {
        // Resetting before install keeps an earlier test's server and engine state out of this
        // one.
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.install();
        // The account is registered on the server so the web login can be tied to it.
        SignedInEngine.onServer(SignedInEngine.ME);
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /** Opens the scan screen and answers its scanner with the given result. */
    private CaptureCameraActivity scan(int resultCode, String code) {
        CaptureCameraActivity camera = Robolectric.buildActivity(CaptureCameraActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(camera);
        // Setting up the screen already started the scanner for a result. Its action is checked
        // before answering it.
        Intent scanner = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureCameraActivity.SCAN_ACTION, scanner.getAction());
        // A cancel is answered with no data intent at all.
        shadow.receiveResult(scanner, resultCode, code == null ? null : new Intent().putExtra(CaptureCameraActivity.SCAN_RESULT, code));
        return camera;
    }

    /** The scanned code goes to the server with this account, which signs the web session in as it. */
    @Test
    public void scannedCodeSignsTheWebSessionIn() throws Exception {
        CaptureCameraActivity camera = scan(Activity.RESULT_OK, "web-42");
        assertTrue(SignedInEngine.within(5000, camera::isFinishing));
        // The server records which account signed in each scanned code.
        assertEquals(SignedInEngine.ME, StandInServer.current().webLoginFor("web-42"));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(camera).getResultCode());
    }

    /** The web desk's scan asks for the camera (the app's question, then the system's prompt); allowed, the scan opens. */
    @Test
    public void theScanOpensOnceTheCameraIsAllowed() {
        Intent webDesk = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.FRAGMENT_NAME, WebDeskFragment.class);
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, webDesk).setup().get();
        host.findViewById(R.id.scan_code_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegistrationTest.allow(host);
        assertEquals(CaptureCameraActivity.class.getName(), Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordGetsTheServersAnswer() throws Exception {
        // The stored password is replaced, so the server refuses this account.
        Engine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "wrong", true);
        CaptureCameraActivity camera = scan(Activity.RESULT_OK, "web-43");
        assertTrue(SignedInEngine.within(5000, camera::isFinishing));
        assertNull(StandInServer.current().webLoginFor("web-43"));
        // The server's refusal text is shown as the toast.
        assertEquals("Invalid ID or password.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledScanSendsNothing() {
        CaptureCameraActivity camera = scan(Activity.RESULT_CANCELED, null);
        // A cancel finishes at once, so no polling is needed.
        assertTrue(camera.isFinishing());
    }
}

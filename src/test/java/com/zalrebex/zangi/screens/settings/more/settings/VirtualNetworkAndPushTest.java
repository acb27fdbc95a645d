package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.PushRegistrationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/** Virtual networks and push, signed in on the server stand-in with the engine connected. */
@RunWith(RobolectricTestRunner.class)
public class VirtualNetworkAndPushTest {

    private Engine engine;

    @Before
    public void signIn() throws Exception {
        EngineStandIn.reset();
        SignedInEngine.install();
        // one server for the class: HTTPServices keeps the address it first used, as it does for the app's process
        if (!StandInServer.current().isRegistered(SignedInEngine.ME)) {
            SignedInEngine.onServer(SignedInEngine.ME);
        }
        // register returns the engine once it is connected; the tests below use it directly.
        engine = SignedInEngine.register();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /** Opens the virtual-network screen as the home screen does for a network id (null: none). */
    private static View open(String networkId) {
        // A null network id opens the screen with no network, showing the id field.
        BaseScreenFragment.getNavigator().startActivityWithAction(VirtualNetworkFragment.class, networkId);
        // Robolectric only records the start; the host is built from that intent on the next line.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return host.getSupportFragmentManager().findFragmentByTag(VirtualNetworkFragment.class.getName()).getView();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or it is no longer showing, so callers can poll
        // until a new one appears.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void confirm() throws InterruptedException {
        // The dialog shows only after the server answers, hence the 10 s wait.
        assertTrue(SignedInEngine.within(10000, () -> dialogText() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** I5: a network id asked to join is looked up, joined on confirming, shown, and left. */
    @Test
    public void joinANetworkByIdSeeItAndLeaveIt() throws Exception {
        // The network is added before the screen opens, since the lookup happens as it comes up.
        StandInServer.current().addVirtualNetwork("4821937", "Acme Corp");
        View root = open("4821937");
        confirm();
        TextView title = root.findViewById(R.id.virtual_network_title);
        View leave = root.findViewById(R.id.leave_virtual_network_layout);
        assertTrue(SignedInEngine.within(10000, () -> "Acme Corp".equals(title.getText().toString()) && leave.getVisibility() == View.VISIBLE));
        // The id is kept as a Long: "4821937" becomes 4821937.
        assertEquals(Long.valueOf(4821937), Identity.instance.getVirtualNetworkLiveData().getValue().getNetworkId());

        leave.performClick();
        confirm();
        assertTrue(SignedInEngine.within(10000, () -> Identity.instance.getVirtualNetworkLiveData().getValue() == null));
        // After leaving, the id field is offered again.
        assertEquals(View.VISIBLE, root.findViewById(R.id.network_edit_text).getVisibility());
    }

    /** I5: a wrong id gets the app's own answer: too short is refused on the spot, an unknown one after the server says so. */
    @Test
    public void aWrongNetworkIdIsRefused() throws Exception {
        EditText id = open(null).findViewById(R.id.network_edit_text);
        // Five digits are refused without asking the server. The six-digit "999999" below passes
        // that check and is refused only by the server.
        id.setText("12345");
        id.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.description_public_network_id), dialogText());

        // Dismissing matters: dialogText would otherwise still return the first dialog's text
        // while the second is awaited.
        ShadowDialog.getLatestDialog().dismiss();
        id.setText("999999");
        id.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.network_error_alert_text);
        assertTrue(SignedInEngine.within(10000, () -> invalid.equals(dialogText())));
    }

    /** The device's push token reaches the server, and the app keeps it once the server took it. */
    @Test
    public void pushRegistrationReachesTheServer() throws Exception {
        PushRegistrationHelper.registerForPush(RuntimeEnvironment.getApplication());
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is stored only after the server accepted it, so this waits up to 15 s for the
        // stored value.
        assertTrue(SignedInEngine.within(15000, () -> token.equals(engine.getConfigurationService().getString(PreferenceKeys.GCM_REG_ID, null))));
        assertTrue(StandInServer.current().hasPushToken(SignedInEngine.ME, token));
    }

    /** Once the background time is over the engine is let go; a wake-up push, delivered to the push service the manifest declares, connects it again. */
    @Test
    public void aWakeUpPushReconnectsTheEngine() throws Exception {
        engine.setBackgroundMode(true);
        // Back-dating the start of background time by 91 s makes it count as over, so the engine
        // lets go of the connection.
        RegistrationService.instance.getBackgroundTime().set(System.currentTimeMillis() - 91000);
        assertTrue(SignedInEngine.within(5000, () -> !engine.getSignallingService().isRegistered()));

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The service is resolved from the manifest's declaration for this action. assertNotNull
        // fails if none is declared.
        ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(push, 0);
        assertNotNull(service);
        // startCommand is called with flags 0 and start id 1, as if the system had delivered the
        // push.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), push).create().startCommand(0, 1);
        assertTrue(SignedInEngine.within(10000, engine.getSignallingService()::isRegistered));
    }
}

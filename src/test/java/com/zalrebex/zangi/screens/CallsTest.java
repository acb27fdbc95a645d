package com.zalrebex.zangi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApp;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.audio.CallHelper;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.screens.contacts.ContactActionSheet;
import com.zalrebex.zangi.screens.phone.InCallFragment;
import com.zalrebex.zangi.screens.phone.OutgoingCallScreen;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.phone.UnavailableCallScreen;
import com.zalrebex.zangi.services.call_service_forground.ForegroundService;
import com.pcglobalco.bingotelapp.R;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.contacts.ContactsStandIn;
import standin.engine.EngineStandIn;
import standin.engine.EngineStandIn.CallAnswer;
import standin.server.StandInServer;

/**
 * Calls as the signed-in app makes and takes them: the call goes out through CallHelper (as the dialer
 * and the contact screens call it), the signalling opens the call screen for an incoming one, and the
 * engine's stand-in plays the peer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class CallsTest {

    private static final String PEER = "37491000002";

    private Application app;
    /**
     * Set by openCallScreen and null until then; a test that destroys the screen itself sets it
     * back to null, so stop() does not destroy it a second time.
     */
    private ActivityController<CallingFragmentActivity> callScreen;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the call and video paths run with the microphone and the camera
        // already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SignedInEngine.startApp(true);
        // In the background the app stops registering after a while (see SignedInEngine.register),
        // so the foreground is set before the wait for registration.
        Engine.getInstance().setBackgroundMode(false);
        assertTrue(SignedInEngine.within(15000, Engine.getInstance().getSignallingService()::isRegistered));
    }

    @After
    public void stop() {
        if (callScreen != null) {
            callScreen.pause().stop().destroy();
        }
        // Sessions live in CallSession's static state and outlive the test; closing them keeps
        // sessionCount at 0 for the next test.
        CallSession.closeAllSessions();
        SignedInEngine.uninstall();
        EngineStandIn.reset();
        standin.server.StandInServer.reset();
    }

    @Test
    public void freeCallRingsThenRunsItsTimerAndHangingUpLeavesARecent() throws Exception {
        Activity from = Robolectric.setupActivity(Activity.class);
        // startCall returns true when it accepts the call; it asks for the call screen instead of
        // showing it, so openCallScreen picks up that request.
        assertTrue(CallHelper.startCall(from, PEER, ""));
        // the call screen opens on the ringing screen and places the call
        openCallScreen();
        // Only create() has run at this point, so this is the first fragment the activity shows;
        // start and resume then let the call go on.
        assertTrue(screen() instanceof OutgoingCallScreen);
        callScreen.start().resume();

        // answered: the in-call screen counts the call's time
        assertTrue(SignedInEngine.within(5000, () -> screen() instanceof InCallFragment));
        // The info text turns into mm:ss, such as 00:01, once the call timer runs.
        assertTrue(SignedInEngine.within(5000, () -> text(R.id.view_call_trying_textView_info).matches("\\d\\d:\\d\\d")));

        click(R.id.view_call_trying_imageButton_hang);
        assertTrue(SignedInEngine.within(5000, () -> callScreen.get().isFinishing()));
        assertNull(EngineStandIn.currentCallPeer());
        assertEquals(RecentCallType.OUTGOING, recentOf(PEER).getType());
    }

    @Test
    public void ongoingCallKeepsItsNotificationServiceRunning() throws Exception {
        connectedCall();
        // The first service the call started is ForegroundService, started with the start action.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals("STARTFOREGROUND_ACTION", start.getAction());

        EngineStandIn.remoteHangup();
        assertClosed();
        // The screen is destroyed before the stop action is checked; callScreen is cleared so
        // stop() does not pause, stop and destroy it again.
        callScreen.pause().stop().destroy();
        callScreen = null;
        assertEquals("STOPFOREGROUND_ACTION", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void incomingCallRingsAndIsAnsweredUntilThePeerHangsUp() throws Exception {
        EngineStandIn.incomingCall(PEER, "Ann");
        // The signalling starts the call screen by itself; the wait is for its recorded intent,
        // which openCallScreen then takes.
        assertTrue(SignedInEngine.within(5000, () -> shadowOf(app).peekNextStartedActivity() != null));
        openCallScreen();
        callScreen.start().resume();
        assertEquals(View.VISIBLE, callScreen.get().findViewById(R.id.incoming_call_layout).getVisibility());
        assertEquals("Ann", ((TextView) callScreen.get().findViewById(R.id.incoming_call_name)).getText().toString());

        assertTrue(callScreen.get().findViewById(R.id.incoming_call_answer).performClick());
        assertTrue(SignedInEngine.within(5000, () -> screen() instanceof InCallFragment));
        assertTrue(SignedInEngine.within(5000, () -> text(R.id.view_call_trying_textView_info).matches("\\d\\d:\\d\\d")));

        // Home opened during the call offers the way back to it; its tap goes back and Home is left
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        View back = home.get().findViewById(R.id.return_to_call_tv);
        // The return bar is visible while the call runs, and tapping it hides the bar again.
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(View.GONE, back.getVisibility());
        home.pause().stop();

        // The peer ends the call; the screen closes, and the call is recorded as INCOMING.
        EngineStandIn.remoteHangup();
        assertClosed();
        assertEquals(RecentCallType.INCOMING, recentOf(PEER).getType());
    }

    @Test
    public void declinedIncomingCallEndsOnBothSides() throws Exception {
        EngineStandIn.incomingCall(PEER, "Ann");
        assertTrue(SignedInEngine.within(5000, () -> shadowOf(app).peekNextStartedActivity() != null));
        openCallScreen();
        callScreen.start().resume();

        assertTrue(callScreen.get().findViewById(R.id.incoming_call_decline).performClick());
        assertClosed();
        assertNull(EngineStandIn.currentCallPeer());
        assertEquals(0, CallSession.sessionCount());
    }

    @Test
    public void secondIncomingCallDuringACallIsTurnedAwayAsMissed() throws Exception {
        connectedCall();
        // A second caller while the first call is connected.
        EngineStandIn.incomingCall("37491000003", "Bob");
        // The missed entry is waited for before its type is checked; afterwards the first call
        // still has its peer and its in-call screen.
        assertTrue(SignedInEngine.within(5000, () -> recentOf("37491000003") != null));
        assertEquals(RecentCallType.MISSED, recentOf("37491000003").getType());
        assertTrue(SignedInEngine.within(5000, () -> PEER.equals(EngineStandIn.currentCallPeer())));
        assertTrue(screen() instanceof InCallFragment);
    }

    @Test
    public void inCallControlsMuteHoldSpeakerAndKeypad() throws Exception {
        CallSession session = connectedCall();
        // the controls' icons show (their image is not faded out)
        assertEquals(255, ((android.widget.ImageView) screen().getView().findViewById(R.id.video_phone_mute)).getImageAlpha());

        // Each tap toggles mute on the session: on with the first tap, off with the second.
        click(R.id.video_phone_mute);
        assertTrue(session.isMuted());
        click(R.id.video_phone_mute);
        assertFalse(session.isMuted());

        // The speaker button cycles its route: the first tap turns the speaker on and the second
        // turns it off.
        click(R.id.video_phone_speaker);
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertEquals(app.getString(R.string.calling_label_speaker), text(R.id.video_phone_speaker_text));
        click(R.id.video_phone_speaker);
        assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        // with a Bluetooth headset connected, the tap after the speaker sends the sound to it
        click(R.id.video_phone_speaker);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.calling_label_bluetooth), text(R.id.video_phone_speaker_text));
        // A further tap keeps the Bluetooth route: SCO stays on and the speaker stays off.
        click(R.id.video_phone_speaker);
        assertEquals(app.getString(R.string.calling_label_bluetooth), text(R.id.video_phone_speaker_text));
        assertTrue(app.getSystemService(AudioManager.class).isBluetoothScoOn());
        assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        // Holding disables the mute button; a second tap releases the hold.
        click(R.id.video_phone_hold);
        assertTrue(session.isLocalHeld());
        assertFalse(screen().getView().findViewById(R.id.video_phone_mute).isEnabled());
        click(R.id.video_phone_hold);
        assertFalse(session.isLocalHeld());

        click(R.id.video_phone_keypad);
        // The condition never holds, so this only runs the main looper for the full 1000 ms (3000
        // with WAIT_SCALE) while the keypad sheet is added.
        SignedInEngine.within(1000, () -> false);
        // The tag, spaces included, must match the one the call screen adds the sheet under.
        Fragment keypad = callScreen.get().getSupportFragmentManager().findFragmentByTag(" Keypad BottomSheet ");
        assertTrue(keypad.getView().findViewById(R.id.button5).performClick());
        assertTrue(keypad.getView().findViewById(R.id.button_shape).performClick());
        // Keys 5 and # send their tones in that order.
        assertEquals("5#", EngineStandIn.dtmfSent());
    }

    @Test
    public void callStatisticsShowInTheCallScreen() throws Exception {
        connectedCall();
        EngineStandIn.callStatistics(7, 2000, 3500, 0);
        // From the values 7, 2000 and 3500 the label reads "bc: 7, 2, 3", so the second and third
        // values appear in thousands with the remainder dropped (3500 gives 3).
        assertTrue(SignedInEngine.within(5000, () -> text(R.id.in_call_screen_bc).equals("bc: 7, 2, 3")));
        // Two seconds of main-looper time pass before the P2P label is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(SignedInEngine.within(5000, () -> text(R.id.in_call_screen_p2p).equals("a_P2P")));
    }

    @Test
    public void videoTurnsOnAndOffDuringACall() throws Exception {
        CallSession session = connectedCall();
        click(R.id.video_phone_camera);
        assertTrue(SignedInEngine.within(5000, () -> screen() instanceof com.zalrebex.zangi.screens.phone.VideoCallFragment));
        assertTrue(session.isVideoOn());

        // the screen's own video button turns it off and goes back to the call
        View videoOff = ((android.view.ViewGroup) ((android.view.ViewGroup) screen().getView()).getChildAt(1)).getChildAt(0);
        assertTrue(videoOff.performClick());
        assertTrue(SignedInEngine.within(5000, () -> screen() instanceof InCallFragment));
        assertFalse(session.isVideoOn());
    }

    @Test
    public void unreachableUserLeadsToTheUnavailableScreen() throws Exception {
        EngineStandIn.answerCallsWith(CallAnswer.FAILED);
        assertTrue(CallHelper.startCall(Robolectric.setupActivity(Activity.class), PEER, ""));
        openCallScreen();
        callScreen.start().resume();
        assertTrue(SignedInEngine.within(5000, () -> screen() instanceof UnavailableCallScreen));
        assertEquals(0, CallSession.sessionCount());
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.unavailable_keypad_button).getVisibility());

        // retry: the same user again
        EngineStandIn.answerCallsWith(CallAnswer.ANSWERED);
        assertTrue(screen().getView().findViewById(R.id.retry_keypad_button_image).performClick());
        assertTrue(SignedInEngine.within(5000, () -> CallSession.findActiveSession() != null));
    }

    @Test
    public void callOutWithoutCreditOffersBuyingCredit() throws Exception {
        EngineStandIn.answerCallsWith(CallAnswer.NO_CREDIT);
        // callNumber returns nothing to check, so the call screen it asks for is what shows the
        // call went ahead.
        CallHelper.callNumber(Robolectric.setupActivity(Activity.class), PEER, "", null);
        openCallScreen();
        callScreen.start().resume();
        assertTrue(SignedInEngine.within(5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // The credit dialog shows, and no session was kept for the refused call.
        assertEquals(0, CallSession.sessionCount());

        // "learn how" closes the call screen and opens the credit purchase
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
        assertTrue(SignedInEngine.within(5000, () -> callScreen.get().isFinishing()));
        Intent next = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started first, so recorded intents are skipped until
        // BuyCreditActivity's; a null means it was never started.
        while (next != null && !next.getComponent().getClassName().equals(BuyCreditActivity.class.getName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
    }

    @Test
    public void callToOwnNumberOrEmptyNumberIsNotMade() {
        Activity from = Robolectric.setupActivity(Activity.class);
        // An empty number and the user's own number are both refused: startCall returns false, and
        // no session or activity follows.
        assertFalse(CallHelper.startCall(from, "", ""));
        assertFalse(CallHelper.startCall(from, SignedInEngine.ME, ""));
        assertEquals(0, CallSession.sessionCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theDialerCallsAnAppUserTheChosenWay() throws Exception {
        // PEER becomes a signed-up user on the server, and a phone contact with its number is
        // added, so the dialer can name it while the number is typed.
        SignedInEngine.onServer(PEER);
        ContactsStandIn.install();
        ContactsStandIn.add("Anna Petrosyan", "+" + PEER);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ScreenDialerActivity dialer = openDialer();
        dial(dialer, PEER);
        // the number's contact is named while typing
        TextView name = dialer.findViewById(R.id.find_contact_name);
        assertTrue(SignedInEngine.within(5000, () -> "Anna Petrosyan".equals(name.getText().toString())));

        // the call button offers the call types; the first is a free call
        pickCallType(dialer, 0);
        openCallScreen();
        callScreen.start().resume();
        assertTrue(screen() instanceof OutgoingCallScreen);
        assertTrue(SignedInEngine.within(5000, () -> PEER.equals(EngineStandIn.currentCallPeer())));
    }

    @Test
    public void aNumberThatIsNoAppUserGetsNoChatFromTheDialer() throws Exception {
        ScreenDialerActivity dialer = openDialer();
        dial(dialer, "37491000777");
        // the message type waits for the number check, which finds no user
        pickCallType(dialer, 2);
        assertTrue(SignedInEngine.within(5000, () -> dialer.getString(R.string.not_zangi_user).equals(toast())));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aCallbackFromTheDialerReachesTheServerButNotForTheUsersOwnNumber() throws Exception {
        StandInServer.current().setBalance(SignedInEngine.ME, new BigDecimal("5"));
        ScreenDialerActivity dialer = openDialer();
        dial(dialer, SignedInEngine.ME);
        // the last row asks the server to call both phones back
        pickCallType(dialer, 4);
        // The own number is turned away at once with a toast and no wait, before any server
        // request.
        assertEquals(dialer.getString(R.string.same_number_as_registred), toast());

        // A long press on delete clears the dialled digits before the next number.
        dialer.findViewById(R.id.screen_tab_dialer_button_del_layout).performLongClick();
        dial(dialer, "37491000777");
        pickCallType(dialer, 4);
        assertTrue(SignedInEngine.within(5000, () -> StandInServer.current().callbacksOf(SignedInEngine.ME).contains("37491000777")));
        // Exactly one callback is recorded, so the attempt with the user's own number never
        // reached the server.
        assertEquals(1, StandInServer.current().callbacksOf(SignedInEngine.ME).size());
    }

    // ---- helpers ----

    /** The keypad as Home's button on the calls tab opens it. */
    private ScreenDialerActivity openDialer() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1, false);
        // the button ignores taps within a second of the previous one (this JVM's earlier tests ran on another clock)
        AppConstants.lastLaunchTime = 0;
        // Two seconds of main-looper time pass, so the button's one-second guard does not swallow
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        home.findViewById(R.id.fabButton).performClick();
        // Home may start other activities too, so recorded intents are skipped until the dialer's.
        Intent keypad = shadowOf(app).getNextStartedActivity();
        while (keypad != null && !ScreenDialerActivity.class.getName().equals(keypad.getComponent().getClassName())) {
            keypad = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(keypad);
        // The dialer is built from the recorded intent, so it gets the extras Home put on it.
        return Robolectric.buildActivity(ScreenDialerActivity.class, keypad).setup().get();
    }

    private static void dial(ScreenDialerActivity dialer, String number) {
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char digit : number.toCharArray()) {
            // digit - '0' maps the characters '0' to '9' to indexes 0 to 9 of keys, so number must
            // hold digits only.
            dialer.findViewById(keys[digit - '0']).performClick();
        }
        // Runs what the key taps posted to the main thread before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the call button and the sheet's row at position. */
    private static void pickCallType(ScreenDialerActivity dialer, int position) {
        dialer.findViewById(R.id.dialler_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is found by the tag "asd", the one the dialer adds it under.
        ContactActionSheet sheet = (ContactActionSheet) dialer.getSupportFragmentManager().findFragmentByTag("asd");
        ListView types = sheet.getView().findViewById(R.id.call_type_list);
        // performItemClick with a null view calls the list's item listener for that row, as a tap
        // on it would.
        types.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // Reads the text from the app's own toast layout, and gives null when no toast was shown.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text)).getText().toString();
    }


    /** A free call the peer answered, on the in-call screen. */
    private CallSession connectedCall() throws Exception {
        assertTrue(CallHelper.startCall(Robolectric.setupActivity(Activity.class), PEER, ""));
        openCallScreen();
        callScreen.start().resume();
        // Waits for all three at once: the in-call fragment, an active session and that session's
        // reported flag, so the controls act on a connected call.
        assertTrue(SignedInEngine.within(5000, () -> screen() instanceof InCallFragment && CallSession.findActiveSession() != null
                && CallSession.findActiveSession().isReportedFlag()));
        return CallSession.findActiveSession();
    }

    /** Launches the call screen the app asked for (the navigator or the signalling started it). */
    private void openCallScreen() {
        // The next recorded start must be the call screen; only create() runs here, and the caller
        // decides when to start and resume it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(CallingFragmentActivity.class.getName(), intent.getComponent().getClassName());
        callScreen = Robolectric.buildActivity(CallingFragmentActivity.class, intent).create();
    }

    private Fragment screen() {
        // Gives null while the container holds no fragment.
        return callScreen.get().getSupportFragmentManager().findFragmentById(R.id.call_screen_container);
    }

    private String text(int id) {
        // Gives "" instead of null when the fragment, its view or the id is missing, so polling
        // with matches or equals never throws.
        View v = screen() == null || screen().getView() == null ? null : screen().getView().findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private void click(int id) {
        View v = screen().getView().findViewById(id);
        assertTrue(v.performClick());
    }

    /** The newest recents entry of number. */
    private RecentItem recentOf(String number) {
        RecentItem found = null;
        for (RecentItem item : Engine.getInstance().getStorageService().getRecents()) {
            // Recents hold the number with a leading +; among several entries the latest start
            // time wins, and on equal times the later one in the list.
            if (("+" + number).equals(item.getText()) && (found == null || item.getStartTime() >= found.getStartTime())) {
                found = item;
            }
        }
        return found;
    }

    /** The call screen closes a moment after the call ended (it shows "call ended" first). */
    private void assertClosed() throws Exception {
        assertTrue(SignedInEngine.within(5000, () -> {
            // Each poll moves the main looper on by 500 ms, which gives the screen's delayed close
            // its time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return callScreen.get().isFinishing();
        }));
    }
}

package com.zalrebex.zangi.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.events.CallErrorType;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.phone.InCallFragment;
import com.zalrebex.zangi.screens.phone.OutgoingCallScreen;
import com.zalrebex.zangi.screens.phone.UnavailableCallScreen;
import com.zalrebex.zangi.screens.phone.VideoCallFragment;
import com.zalrebex.zangi.screens.phone.callbacks.AudioRouteChangeListener;
import com.zalrebex.zangi.screens.phone.callbacks.VideoCallListener;
import com.zalrebex.zangi.services.call_service_forground.ForegroundService;
import com.pcglobalco.bingotelapp.R;

import kotlin.Unit;

/**
 * Hosts the screens of one call: the ringing screen of an outgoing call (which it places), the answer
 * or decline panel of an incoming one, the in-call screen, the video screen and the unavailable screen.
 * The navigator opens it for an outgoing call and the signalling for an incoming one, each with the
 * call's session id; every call event the signalling reports (ACTION_UI_EVENT) reaches the screen shown.
 * While it is open the ongoing-call notification (ForegroundService) keeps the process alive.
 */
public class CallingFragmentActivity extends AppCompatActivity implements VideoCallListener {
    /**
     * Unused.
     */
    private static final String TAG = CallingFragmentActivity.class.getCanonicalName();
    /**
     * Key of the intent extra carrying the call's session id, and the key under which the
     * navigator's saved state keeps it.
     */
    private static final String AV_SESSION_ID = "com.pcglobalco.bingotelapp.AV_SESSION_ID";
    /** The ongoing-call notification ForegroundService accepts. */
    private static final int CALL_NOTIFICATION_ID = 19833898;
    /** How long "call end" stays on screen before the screen closes. */
    static final long CLOSE_DELAY_MS = 1500;

    /** True while the user is in a chat opened from the call; the call goes on behind it. */
    public static boolean chatScreenButtonsState = false;
    /** The intent the navigator last opened the call screen with. */
    public static Intent intent;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points here, so a newer call
     * screen created before the old one is destroyed keeps its place.
     */
    private static CallingFragmentActivity instance;

    /**
     * Runs the delayed close on the main thread; onDestroy drops what is still pending, so
     * closeIfNoCall never runs after destroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String sessionId;
    private View incomingLayout;

    public static CallingFragmentActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.screen_calling);
        incomingLayout = findViewById(R.id.incoming_call_layout);
        findViewById(R.id.incoming_call_answer).setOnClickListener(v -> answer());
        findViewById(R.id.incoming_call_decline).setOnClickListener(v -> decline());
        // Every ACTION_UI_EVENT argument is cast to ZangiInviteEventArgs; an argument of another
        // type would throw here. The observer is owned by this activity and removed in onDestroy.
        Notifications.instance.addObserver(this, Notifications.NotificationId.ACTION_UI_EVENT, args -> {
            onCallEvent((ZangiInviteEventArgs) args);
            return Unit.INSTANCE;
        });
        // Matched by the STOPFOREGROUND_ACTION in onDestroy: the notification lasts exactly as
        // long as this activity.
        startService(new Intent(this, ForegroundService.class).setAction("STARTFOREGROUND_ACTION")
                .putExtra("STOPFOREGROUND_NOTIFICATION_ID", CALL_NOTIFICATION_ID)
                .putExtra("STOPFOREGROUND_DRAWABLE_ID", R.drawable.ic_action_call)
                .putExtra("STOPFOREGROUND_NOTIFICATION_TEXT", getString(R.string.call_in_progress)));
        showCall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // So getIntent() afterwards returns this call's intent, not the one the activity was
        // created with.
        setIntent(newIntent);
        showCall(newIntent);
    }

    @Override
    protected void onDestroy() {
        Notifications.instance.removeObserverFromAll(this);
        // A close still waiting on the handler is dropped.
        handler.removeCallbacksAndMessages(null);
        startService(new Intent(this, ForegroundService.class).setAction("STOPFOREGROUND_ACTION"));
        // A newer instance already registered is not cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Shows the screen for the call in the intent: answer panel, ringing screen (placing the call) or in-call screen. */
    private void showCall(Intent from) {
        String id = from == null ? null : from.getStringExtra(AV_SESSION_ID);
        CallSession session = id == null ? null : CallSession.findSession(id);
        // A missing or ended session closes the activity only when no call was shown yet;
        // otherwise the current call's screen stays.
        if (session == null) {
            AppLogger.logInfo(TAG, "no call for session " + id);
            if (sessionId == null) {
                finish();
            }
            return;
        }
        // The same call with a screen already attached is left alone, so a repeated intent never
        // places an outgoing call twice. The incoming panel is not a fragment, so it passes this
        // check.
        if (id.equals(sessionId) && getCurrentScreen() != null) {
            return;
        }
        sessionId = id;
        Engine.getInstance().getNavigator().getSavedState().putString(AV_SESSION_ID, id);
        switch (session.getState()) {
            case INCOMING:
                ((TextView) findViewById(R.id.incoming_call_name)).setText(
                        session.getSessionName() == null || session.getSessionName().isEmpty() ? session.getRemoteId() : session.getSessionName());
                incomingLayout.setVisibility(View.VISIBLE);
                Engine.getInstance().getAudioService().routIncoming();
                Engine.getInstance().getAudioService().startRingtone();
                break;
            // A session in state NONE is an outgoing call not yet placed.
            case NONE:
                OutgoingCallScreen outgoing = new OutgoingCallScreen();
                outgoing.setAvSession(session.buildSessionUI());
                // showScreen commits at once, so the ringing screen is attached before startCall2
                // places the call.
                showScreen(outgoing);
                Engine.getInstance().getAudioService().routOutgoing();
                session.startCall2(0, null);
                break;
            default:
                // An answered call goes to the video or audio screen by the session's video flag.
                showScreen(session.isVideoOn() ? new VideoCallFragment() : new InCallFragment());
                break;
        }
    }

    private void answer() {
        CallSession session = CallSession.findSession(sessionId);
        // The ringtone stops and the panel hides before the lookup, so a call that ended meanwhile
        // is still silenced, and the activity then closes.
        Engine.getInstance().getAudioService().stopRingtone();
        incomingLayout.setVisibility(View.GONE);
        if (session == null) {
            finish();
            return;
        }
        ZangiWrapper.acceptCall_(Identity.instance.getUsername(), session.getSessionName(), sessionId, null, session.isCallConnected());
    }

    private void decline() {
        CallSession session = CallSession.findSession(sessionId);
        Engine.getInstance().getAudioService().stopRingtone();
        incomingLayout.setVisibility(View.GONE);
        if (session == null) {
            finish();
            return;
        }
        session.hangUp();
    }

    /** A call event from the signalling (main thread): the screen changes it calls for, then the screen shown hears it. */
    private void onCallEvent(ZangiInviteEventArgs args) {
        // Events of other calls, or without a call id, are ignored: this activity follows one call
        // at a time.
        if (args.getCallId() == null || !args.getCallId().equals(sessionId)) {
            return;
        }
        CallSession session = CallSession.findSession(sessionId);
        // Built before the switch, while the session is still registered, so the unavailable
        // screen and the screen listeners get its UI after removeSession below.
        ZangiUIEventArgs event = new ZangiUIEventArgs(sessionId, args.getEventType(), session == null ? null : session.buildSessionUI());
        switch (args.getEventType()) {
            case RINGING:
                // the ringback tone while the peer's phone rings
                Engine.getInstance().getServicesQ().startOutgoingSound();
                break;
            case CONNECTED:
                incomingLayout.setVisibility(View.GONE);
                Engine.getInstance().getAudioService().stopRingtone();
                Engine.getInstance().getServicesQ().stopOutgoingSound();
                // The screen shown hears the answer first. Any other screen, the video screen too,
                // is then replaced by the audio in-call screen, and the early return keeps this
                // event from the new screen.
                if (getCurrentScreen() instanceof BaseCallScreen) {
                    ((BaseCallScreen) getCurrentScreen()).onCallAnswered();
                }
                if (!(getCurrentScreen() instanceof InCallFragment)) {
                    showScreen(new InCallFragment());
                    return;
                }
                break;
            case VIDEO_ON:
                // Only a message that parses as "true" (any case) switches. A null message does
                // not switch. The switch happens only from the audio in-call screen, and the new
                // screen does not get this event.
                if (Boolean.parseBoolean(args.getMessage()) && getCurrentScreen() instanceof InCallFragment) {
                    showScreen(new VideoCallFragment());
                    return;
                }
                break;
            case UNAVAILABLE:
            case NOT_FOUND:
            case REQUEST_TIME_OUT:
                // The unavailable screen stays open: no delayed close is scheduled here.
                CallSession.removeSession(session);
                endCallAudio();
                UnavailableCallScreen unavailable = new UnavailableCallScreen();
                unavailable.setSession(event.getAVSession());
                // NOT_FOUND shows its own error; UNAVAILABLE and REQUEST_TIME_OUT both show
                // UNAVAILABLE.
                unavailable.setErrorType(args.getEventType() == InviteEventType.NOT_FOUND ? CallErrorType.NOT_FOUND : CallErrorType.UNAVAILABLE);
                showScreen(unavailable);
                break;
            // The session ends and the audio stops, but the current screen is kept and no close is
            // scheduled.
            case NOCREDIT:
                CallSession.removeSession(session);
                endCallAudio();
                break;
            case TERMWAIT:
            case TERMINATED:
            case BUSY:
            case FAILED:
            case INCOMPLETEADDRESS:
            case NO_AUDIO:
            case CLOSE_ANSWERING:
            case CLOSE_ANSWERING_INCOMING:
            case CLOSE_CALL_RESULT:
                // The screen shows the end, the session goes, and the activity closes
                // CLOSE_DELAY_MS (1500 ms) later.
                incomingLayout.setVisibility(View.GONE);
                if (getCurrentScreen() instanceof BaseCallScreen) {
                    ((BaseCallScreen) getCurrentScreen()).onCallEnded();
                }
                CallSession.removeSession(session);
                endCallAudio();
                handler.postDelayed(this::closeIfNoCall, CLOSE_DELAY_MS);
                break;
            default:
                break;
        }
        // Read again after the switch, so the listener is whichever screen is now attached.
        Fragment screen = getCurrentScreen();
        if (screen instanceof AudioRouteChangeListener && screen.isAdded()) {
            ((AudioRouteChangeListener) screen).processUIEvent(event);
        }
    }

    /**
     * Stops both the incoming ringtone and the outgoing ringback, since either may be playing when
     * a call ends.
     */
    private void endCallAudio() {
        Engine.getInstance().getAudioService().stopRingtone();
        Engine.getInstance().getServicesQ().stopOutgoingSound();
        Engine.getInstance().getAudioService().routTerminated();
    }

    /**
     * A call shown during the delay (onNewIntent set a new sessionId whose session exists) keeps
     * the screen open.
     */
    private void closeIfNoCall() {
        if (CallSession.findSession(sessionId) == null && !isFinishing()) {
            finish();
        }
    }

    private Fragment getCurrentScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.call_screen_container);
    }

    private void showScreen(Fragment screen) {
        // Committed now, so getCurrentScreen() sees the new screen on the next line. State loss is
        // allowed, so a change after onSaveInstanceState does not throw; it may be missing after a
        // restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.call_screen_container, screen).commitNowAllowingStateLoss();
    }

    /** The in-call screen asks for the video screen ("true") or its end. */
    @Override
    public void processVideoCall(String jsonString) {
        // Only "true" (any case) means video. Any other text, or null, shows the audio screen.
        if (Boolean.parseBoolean(jsonString)) {
            showScreen(new VideoCallFragment());
        } else {
            showScreen(new InCallFragment());
        }
    }

    @Override
    public void processVideoCallConnection(String jsonString) {
        processVideoCall(jsonString);
    }
}

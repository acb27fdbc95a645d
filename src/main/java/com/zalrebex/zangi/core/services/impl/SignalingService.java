/*
 * Bridges the native RTMP signaling layer to the app. It starts and stops signaling, reports
 * registration and foreground/background state, and turns each native event into call-session
 * changes, recent-call entries and events for the signaling manager. The constructor registers an
 * RtmpEventListener with ZangiWrapper, so native callbacks land in onRtmpEvent. That method runs
 * under CallSession.LOCK and drops events until isActive has set started and while stopping is
 * set. Registration work goes to RegistrationService.instance, and call outcomes are written back
 * to CallSession objects and forwarded through dispatchRegistrationEvent and dispatchInviteEvent.
 * A seven-second check window, reset at start and by refreshCheckPhase, feeds the remaining-time
 * and timeout getters.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.RegistrationEvent;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.managers.ISignalingManager;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.managers.SignalingManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.signal.AbstractCall;
import com.zalrebex.zangi.core.signal.BaseCallSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.CallIdStacks;
import com.zalrebex.zangi.core.util.NetworkInfoProvider;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.MediaType;
import com.zalrebex.zangi.core.wrapper.NativeCall;
import com.zalrebex.zangi.core.wrapper.RtmpCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared instance comes from getInstance. Each construction calls ZangiWrapper.setRtmpCallBack
 * with a listener bound to the object being built.
 */
public class SignalingService extends ServiceBase implements com.zalrebex.zangi.core.services.SignalingService {

    private static final String LOG_TAG = "x";
    /**
     * Lifecycle flags: started is true between a completed isActive and the next isSuspended,
     * while starting and stopping mark a start or stop in progress. Their test-and-set happens
     * under CallSession.LOCK, so a concurrent second caller returns early instead of running the
     * same step twice. The final resets run outside the lock.
     */
    protected boolean started = false;
    protected boolean starting = false;
    protected boolean stopping = false;
    /**
     * Receives every registration and invite event this class emits. It defaults to
     * SignalingManager.INSTANCE and can be replaced through setSignalingManager.
     */
    private ISignalingManager signalingManager;
    /**
     * Main-thread handler that is created on start and discarded on stop; isSuspended clears its
     * pending messages before dropping it.
     */
    private Handler handler;
    /**
     * Start of the seven-second check window read by isCheckPhaseActive and getRemainingCheckTime.
     * It is set at construction and reset by isActive and refreshCheckPhase.
     */
    private long lastCheckTimeMillis = System.currentTimeMillis();
    /**
     * Static monitor shared by all instances. The terminating cases of onRtmpEvent take it, nested
     * inside CallSession.LOCK, around the state change, the recent save and the dispatch.
     */
    private static Object terminateLock = new Object();

    /**
     * The listener is registered before anything else. Until isActive sets started, onRtmpEvent
     * answers its events with -1.
     */
    public SignalingService() {
        ZangiWrapper.setRtmpCallBack(new RtmpEventListener(this));
        setSignalingManager(SignalingManager.INSTANCE);
    }

    /**
     * Built on first use through the holder class, whose static initialisation the JVM runs once
     * and thread-safely.
     */
    public static SignalingService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void setSignalingManager(ISignalingManager signalingManager) {
        this.signalingManager = signalingManager;
    }

    @Override
    public ISignalingManager getSignalingManager() {
        return this.signalingManager;
    }

    /**
     * Starts signaling despite its name, and returns true on every path. Under CallSession.LOCK it
     * returns at once when already started or starting; otherwise it marks starting and reports
     * REGISTRATION_INPROGRESS. It then reopens the check window, makes sure a handler exists and
     * starts the registration thread, and only then sets starting to false and started to true.
     * onRtmpEvent drops events until that last step.
     */
    @Override
    public boolean isActive() {
        AppLogger.logInfo(LOG_TAG, "start()");
        synchronized (CallSession.LOCK) {
            if (started || starting) {
                return true;
            }
            starting = true;
        }
        AppLogger.logInfo(LOG_TAG, "starting...");
        dispatchRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEvent.REGISTRATION_INPROGRESS, (short) 1, "Trying to login"));
        // A fresh window opens at every real start. Example: starting at 10_000 ms makes
        // isCheckPhaseActive true until 16_999 ms.
        lastCheckTimeMillis = System.currentTimeMillis();
        AppLogger.logInfo(LOG_TAG, "CHECK_PHASE start() lastCheckTimeMillis = " + lastCheckTimeMillis);
        if (handler == null) {
            createHandler();
        }
        if (handler == null) {
            Looper.prepare();
            createHandler();
            Looper.loop();
        }
        // Registration itself is left to RegistrationService; the registration result events are
        // handled by onRtmpEvent below.
        RegistrationService.instance.startRegistrationThread();
        starting = false;
        started = true;
        return true;
    }

    /**
     * A false argument, when the syncingKey setting is false or absent, starts a diff check
     * through the connection service. Every call, whatever the flag, then stores it in
     * RegistrationService and sends it out as BACKGROUND_MODE_CHANGED.
     */
    @Override
    public void setBackgroundMode(boolean bool) {
        if (!bool && !getSettingsStore().getBoolean(AppConstants.syncingKey, false)) {
            getConnectionService().startDiffCheck();
        }
        RegistrationService.instance.setInBackground(bool);
        Notifications.instance.sendNotification(Notifications.NotificationId.BACKGROUND_MODE_CHANGED, bool);
    }

    /**
     * Re-sends the background flag held by RegistrationService to the native layer. The
     * registration-success case calls it so the new connection gets the current state.
     */
    public void updateAppState() {
        boolean bool = RegistrationService.instance.getInBackground();
        setAppState(bool);
    }

    /**
     * The send runs on the app's executor rather than on the caller's thread, and whether the
     * connection is up is checked only when that task runs.
     */
    @Override
    public void setAppState(final boolean isInBackground) {
        MainApplication.Companion.getExecutor().submit(() -> sendAppState(isInBackground));
    }

    /**
     * ZangiWrapper.isConnected returns a number, and only a positive value counts as connected.
     * With zero or a negative value the update is dropped, and nothing here retries it.
     */
    private static void sendAppState(boolean bool) {
        if (ZangiWrapper.isConnected() > 0) {
            AppLogger.logInfo(LOG_TAG, "!!!!!SET APP STATE " + bool);
            ZangiWrapper.setAppState(bool);
        }
    }

    @Override
    public void onNetworkChange() {
        AppLogger.logInfo(LOG_TAG, "networkChange()");
        RegistrationService.instance.onNetworkChange();
    }

    @Override
    public void onWakeFromPush() {
        AppLogger.logInfo(LOG_TAG, "wakeFromPush()");
        RegistrationService.instance.onWakeUpFromPush();
    }

    /**
     * Bound to the main looper, so registration events posted through this handler reach the
     * signaling manager on the UI thread. Message what 1 reports a login in progress; every other
     * what value reports the connection as lost.
     */
    private void createHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    dispatchRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEvent.REGISTRATION_INPROGRESS, (short) 1, "Trying to login"));
                } else {
                    dispatchRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEvent.CONNECTION_NOK, (short) 1, "Connection lost"));
                }
            }
        };
    }

    /**
     * Stops signaling despite its name, and returns true on every path. If it was never started,
     * or a stop is already running, it returns at once. Otherwise it stops registration, removes
     * every queued message and callback (the null token matches all of them), discards the handler
     * and clears both flags, so the next isActive builds a new handler.
     */
    @Override
    public boolean isSuspended() {
        AppLogger.logInfo(LOG_TAG, "stop()");
        synchronized (CallSession.LOCK) {
            if (!started || stopping) {
                return true;
            }
            stopping = true;
        }
        AppLogger.logDebug(LOG_TAG, "stopping...");
        RegistrationService.instance.stopRegistration();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        stopping = false;
        started = false;
        return true;
    }

    @Override
    public boolean isConnected() {
        return RegistrationService.instance.isConnected();
    }

    /** Registered means the registration reached the server and its connection is up. */
    @Override
    public boolean isRegistered() {
        return RegistrationService.instance.isConnected();
    }

    /**
     * Reads RegistrationService's registering flag at the moment of the call; the value can change
     * right afterwards.
     */
    @Override
    public boolean isRegistering() {
        return RegistrationService.instance.getRegistering().get();
    }

    private void dispatchRegistrationEvent(ZangiRegistrationEventArgs event) {
        signalingManager.actionRegistrationEvent(event);
    }

    private void dispatchInviteEvent(ZangiInviteEventArgs event) {
        // Every invite event from this class goes out with 0 as the second argument.
        signalingManager.actionInviteEvent(event, 0);
    }

    /**
     * A null item is ignored. Only when the recent service reports the item as added does this
     * post UPDATE_RECENT_ITEM and send the two broadcasts for the recent list and its badge; a
     * rejected item changes nothing on screen.
     */
    private void saveRecentItem(RecentItem recentItem) {
        if (recentItem != null && Engine.getInstance().getRecentService().addRecent(recentItem, true)) {
            Notifications.instance.postNotification(Notifications.NotificationId.UPDATE_RECENT_ITEM, (Object) null);
            MainApplication.Companion.getContext().sendBroadcast(new Intent("com.pcglobalco.bingotelapp.UPDATE_RECENT_LIST_UI_KEY"));
            MainApplication.Companion.getContext().sendBroadcast(new Intent("com.pcglobalco.bingotelapp.ScreenRecent.badge"));
        }
    }

    /**
     * True while CallSession reports an active session; none of this service's flags are
     * consulted.
     */
    @Override
    public boolean isCallActive() {
        return CallSession.hasActiveSession();
    }

    /**
     * Restarts the check window only while disconnected and in the foreground. When connected or
     * in the background the old start time is kept, so the window may already be over.
     */
    @Override
    public void refreshCheckPhase(boolean isInBackground) {
        if (isConnected() || isInBackground) {
        } else {
            lastCheckTimeMillis = System.currentTimeMillis();
            AppLogger.logInfo(LOG_TAG, "CHECK_PHASE setBackgroundMode lastCheckTimeMillis = " + lastCheckTimeMillis);
        }
    }

    /**
     * Counts as active when less than 7000 ms have passed since lastCheckTimeMillis. Example: with
     * a start of 10_000, a time of 13_000 gives 3000 and is active, while 17_000 gives 7000 and is
     * not. A clock set backwards gives a negative duration, which also counts as active.
     */
    @Override
    public boolean isCheckPhaseActive() {
        final long currTime = new Date().getTime();
        final long actualDuration = currTime - lastCheckTimeMillis;
        return actualDuration < 7000;
    }

    /**
     * Returns the remaining milliseconds of the window, always between 1 and 7000. Example: a
     * start of 10_000 and a time of 13_000 give 10_000 + 7000 - 13_000 = 4000. An expired window
     * (zero or less) returns 1, and so does a value above 7000, which needs the clock to have
     * moved backwards.
     */
    @Override
    public long getRemainingCheckTime() {
        final long currTime = new Date().getTime();
        final long actualDuration = lastCheckTimeMillis + 7000 - currTime;
        long time = actualDuration <= 0 || actualDuration > 7000 ? 1 : actualDuration;
        AppLogger.logInfo(LOG_TAG, "CHECK_PHASE actualDuration = " + actualDuration);
        return time;
    }

    /**
     * The remaining window plus 5000 ms: with 4000 ms left this returns 9000, and once the window
     * is over it returns 5001.
     */
    @Override
    public long getCheckTimeout() {
        return (getRemainingCheckTime() + 5000);
    }

    private static class SingletonHolder {
        private static final SignalingService INSTANCE = new SignalingService();
    }

    /**
     * Receives every native RTMP event and turns it into session state changes, recent-call
     * entries and manager events for the SignalingService it was built with. It reads that
     * service's started and stopping flags and calls its private dispatch and save methods
     * directly.
     */
    static class RtmpEventListener implements RtmpCallback {
        /**
         * Set to RecentService.getInstance() only when an incoming call is turned into a missed
         * one because the device is busy.
         */
        protected RecentService service;
        private final SignalingService signalingService;

        private RtmpEventListener(SignalingService signalingService) {
            this.signalingService = signalingService;
        }

        /**
         * Filter for the outgoing-call event. A session qualifies only if it exists, is active and
         * is held by neither side.
         */
        private static boolean isActiveSession(CallSession callSession) {
            return callSession != null && callSession.isActive() && !callSession.isLocalHeld() && !callSession.isRemoteHeld();
        }

        /**
         * The whole handler runs under CallSession.LOCK, so session lookups and state changes
         * cannot interleave with other code holding that lock. It returns -1 for an event with no
         * type, or while signaling is not started or is stopping, and 0 otherwise. Most call cases
         * look the session up by call id and act only when it exists and its session state is not
         * TERMINATED, so repeated or late events for an ended call are ignored. After the switch,
         * saveCallHistory runs with the call id of every event that got that far.
         */
        @Override
        public int onRtmpEvent(RtmpEvent event) {
            synchronized (CallSession.LOCK) {
                RtmpEventType rtmpEventType = event.getEventType();
                if (rtmpEventType == null) {
                    AppLogger.logError(LOG_TAG, "ERROR: Received unsopported Event type");
                    AppLogger.logError(LOG_TAG, "ERROR: Received unsopported Event type");
                    AppLogger.logError(LOG_TAG, "ERROR: Received unsopported Event type");
                    return -1;
                }

                String avatar = event.getAvatarHash();
                String firstName = event.getFirstName();
                String lastName = event.getLastName();
                String sessionId = event.getCallId();
                // Default text passed with registration and invite events; only the busy/decline
                // case replaces it.
                String messageType = "Register";
                boolean bData = event.isbData();
                String remoteId = event.getCallNumber();
                String sessionName = event.getDisplayName();
                // A display name equal to the number is blanked: number "123" with name "123" is
                // treated as having no name. A null on either side leaves the name as it is.
                if (remoteId != null && sessionName != null && remoteId.equals(sessionName)) {
                    sessionName = "";
                }
                // Server-side call time, used only by the missed-call case, and only when it is
                // positive.
                long callTime = event.getCallTime();
                AppLogger.logInfo(LOG_TAG, String.format("!!!!! OnRtmpEvent (%s,%s, %s)", messageType, sessionId, rtmpEventType));
                AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent sessionId= " + sessionId);

                // Checked inside the lock after the event fields are read. An event arriving
                // before isActive finishes, or while isSuspended runs, is dropped with -1 and gets
                // no call-history update.
                if (!signalingService.started || signalingService.stopping) {
                    AppLogger.logInfo(LOG_TAG, String.format("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! SIGNALLING IS STOPPED BUT RECEIVING EVENTS type=%s", rtmpEventType));
                    return -1;
                }
                CallSession session;
                switch (rtmpEventType) {
                    case RTMP_REG_EVENT_TYPE_REGISTRATION_SUCCESS:
                        // The permission check result becomes isFirstLaunch, and only when it is
                        // true does CryptManager upload keys to the server. The request code is
                        // passed through unchanged.
                        Boolean b = PermissionHelper.checkPermission(MainApplication.Companion.getContext(), 1007, false, null);
                        AppConstants.isFirstLaunch = b;
                        if (b) {
                            AppConstants.isFirstLaunch = true;
                            CryptManager.INSTANCE.addKeysToServer();
                        } else {
                            AppConstants.isFirstLaunch = false;
                        }
                        // Server and network time are synced before RegistrationService and
                        // RoomManager learn of the connection. The stored background flag is then
                        // resent and the current network info is handed to the native layer.
                        Engine.syncServerTime(event.getRegisterTime());
                        Engine.syncNetworkTime();
                        RegistrationService.instance.onRegistrationConnected();
                        RoomManager.INSTANCE.connected();
                        signalingService.updateAppState();
                        if (!bData) {
                            AppLogger.logError(LOG_TAG, "!!!!!!!!!!!!!!!!!!!!  SOCKET IN BG MODE FALSE from SERVER");
                        }
                        ZangiWrapper.onNetChange(NetworkInfoProvider.getInstance().getNetworkInfo());

                        try {
                            // Settings arrive as JSON with the integer fields stShare, stInvite
                            // and abc, read in that order. getInt throws on a missing or
                            // non-numeric key, so the fields after the first bad one keep their
                            // old values. A NullPointerException is caught as well, and in both
                            // cases registration handling goes on.
                            JSONObject jsonData = new JSONObject(event.getSettings());
                            Engine.getInstance().getStorageService().setPreference(AppConstants.stickerShareAvailableAction, String.valueOf(jsonData.getInt("stShare")));
                            Engine.getInstance().getStorageService().setPreference(AppConstants.stickerInviteAvailableAction, String.valueOf(jsonData.getInt("stInvite")));
                            ZangiWrapper.setAudioBlockCountry(jsonData.getInt("abc"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        // Set after every successful registration, even when the settings could
                        // not be read.
                        Engine.getInstance().getStorageService().setPreference(AppConstants.firstLoginSuccessKey, String.valueOf(true));
                        // REGISTRATION_OK is announced only when the server sent a non-empty
                        // message, which becomes the event text. With an empty message the manager
                        // hears nothing of this success, but the contact diff check still starts.
                        if (!NumberUtils.isNullOrEmpty(event.getMessageType())) {
                            signalingService.dispatchRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEvent.REGISTRATION_OK, (short) 1, event.getMessageType()));
                        }
                        Engine.getInstance().getContactService().startDiffCheck();
                        break;
                    case RTMP_REG_EVENT_TYPE_REGISTRATION_FAILURE:
                        String failureMessage = event.getMessageType();
                        // Only a message that contains "401 Unauthorized", ignoring case, is
                        // reported as REGISTRATION_NOK. Every failure, reported or not, goes to
                        // RegistrationService.onRegistrationFailed.
                        if (failureMessage != null && failureMessage.toLowerCase().contains("401 Unauthorized".toLowerCase())) {
                            signalingService.dispatchRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEvent.REGISTRATION_NOK, (short) 1, event.getMessageType()));
                        }
                        RegistrationService.instance.onRegistrationFailed();
                        break;
                    case RTMP_REG_EVENT_TYPE_UNREGISTRATION_SUCCESS:
                        // The unregistration event carries the default text.
                        signalingService.dispatchRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEvent.UNREGISTRATION_OK, (short) 1, messageType));
                        break;
                    case RTMP_CALL_EVENT_TYPE_INCOMING:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent INCOMING sessionId = " + sessionId);
                        handleIncomingCall(event, remoteId, sessionId, sessionName, messageType, firstName, lastName, avatar);
                        break;
                    case RTMP_CALL_EVENT_TYPE_OUTGOINGCALL:
                        if (event.getSyncNumber() != null) {
                            // The profile went out with this call: the number now has it.
                            ZangiNumber synced = Engine.getInstance().getStorageService().getContactNumber(event.getSyncNumber());
                            if (synced != null) {
                                synced.setSyncProfile(true);
                                Engine.getInstance().getStorageService().updateNumber(synced);
                            }
                        }
                        // The event's call id is not used to find the session here: the first
                        // active, unheld session is taken instead. The OUTGOING event carries the
                        // event's call id with that session's media type, and with no such session
                        // nothing is sent.
                        session = CallSession.findSessionMatching(RtmpEventListener::isActiveSession);
                        if (session != null) {
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.OUTGOING, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_EVENT_RESULT_CALL:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent RTMP_EVENT_RESULT_CALL sessionId=" + sessionId);
                        session = CallSession.findSession(sessionId);
                        // Forwarded only for a live session, with no change to its state.
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.RESULT_CALL, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_ACCEPTED:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        // Ignored once the session's reported flag is set, which the AUDIO case
                        // does, so an ACCEPTED that arrives after AUDIO does not restart media or
                        // reset the start times.
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED && !session.isReportedFlag()) {
                            AppLogger.logInfo(LOG_TAG, "Connection State = " + session.getSessionState());
                            // The session state becomes CONNECTED before the CONNECTED event is
                            // dispatched, so listeners see the new state.
                            session.setState(BaseCallSession.SessionState.CONNECTED);
                            session.setRemovedFromRecent(true);
                            AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED broadcastInviteEvent sessionId = " + sessionId);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.CONNECTED, session.getMediaType(), messageType));
                            // Two clocks are recorded: the session gets monotonic elapsedRealtime
                            // and the recent entry gets wall-clock milliseconds.
                            session.setStartTime(SystemClock.elapsedRealtime());
                            session.getRecentCall().setStartTime(System.currentTimeMillis());
                            session.initMedia();
                            // After media starts, the call state becomes ANSWERING if the session
                            // already reports itself connected, and IN_CALL otherwise.
                            if (session.isCallConnected()) {
                                session.setState(AbstractCall.CallState.ANSWERING);
                            } else {
                                session.setState(AbstractCall.CallState.IN_CALL);
                            }
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_RINGING_WM:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            AppLogger.logInfo(LOG_TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM broadcastInviteEvent sessionId = " + sessionId);
                            // With audio blocked, media starts and the call moves to IN_CALL as
                            // soon as ringing is reported. The case then falls into RINGING, which
                            // looks the session up again and dispatches RINGING.
                            if (session.isAudioBlocked()) {
                                session.initMedia();
                                session.setState(AbstractCall.CallState.IN_CALL);
                            }
                        }
                        // falls through: ringing is reported as well
                    case RTMP_CALL_EVENT_TYPE_RINGING:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            AppLogger.logInfo(LOG_TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = " + sessionId);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.RINGING, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_BUSY_HERE:
                    case RTMP_CALL_EVENT_TYPE_DECLINE:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent BUSY sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            // The text depends on the event type: DECLINE gives "User Busy", while
                            // BUSY_HERE matches neither type compared here and gives "Call
                            // Ending...".
                            messageType = rtmpEventType.equals(RtmpEventType.RTMP_CALL_EVENT_TYPE_ACCEPTED) || rtmpEventType.equals(RtmpEventType.RTMP_CALL_EVENT_TYPE_DECLINE) ? "User Busy" : "Call Ending...";
                            // Both state machines are ended: the session state that every case
                            // here checks, and the AbstractCall call state.
                            session.setState(BaseCallSession.SessionState.TERMINATED);
                            session.setState(AbstractCall.CallState.TERMINATED);
                            RecentItem recentItem = session.getRecentCall();
                            // The last call's traffic byte count from the native layer is stored
                            // as the item's sort order before the item is saved.
                            recentItem.setSortOrder(ZangiWrapper.getLastCallTrafficBytes());
                            signalingService.saveRecentItem(recentItem);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.BUSY, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_NOTENOUGHCREDIT:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent NOCREDIT sessionId = " + sessionId);
                        // With no credit both states end and the recent item is saved without a
                        // sort-order update; the event text is fixed.
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            session.setState(BaseCallSession.SessionState.TERMINATED);
                            session.setState(AbstractCall.CallState.TERMINATED);
                            signalingService.saveRecentItem(session.getRecentCall());
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.NOCREDIT, session.getMediaType(), "Call Ending..."));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_INCOMPLETEADDRESS:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED IF sessionId = " + sessionId);
                            // The terminating steps also run under terminateLock. The break inside
                            // the block leaves the switch, so the break after it is reached only
                            // when the session check fails.
                            synchronized (terminateLock) {
                                AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED IF synchronized sessionId=" + sessionId);
                                session.setState(BaseCallSession.SessionState.TERMINATED);
                                session.setState(AbstractCall.CallState.TERMINATED);
                                RecentItem recentItem = session.getRecentCall();
                                recentItem.setSortOrder(ZangiWrapper.getLastCallTrafficBytes());
                                signalingService.saveRecentItem(recentItem);
                                AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED IF setLocalCall sessionId= " + sessionId);
                                // Headset routing is set from the event's local flag before
                                // listeners hear that the call has ended.
                                session.setHeadsetRouting(event.isLocal());
                                AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED IF broadcastInviteEvent sessionId=" + sessionId);
                                signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.INCOMPLETEADDRESS, session.getMediaType(), "Call Ending..."));
                                break;
                            }
                        }
                        break;
                    // Closed, no-such-call and canceled all end the call the same way and are
                    // reported as TERMINATED.
                    case RTMP_CALL_EVENT_TYPE_CLOSED:
                    case RTMP_CALL_EVENT_TYPE_NOSUCHCALL:
                    case RTMP_CALL_EVENT_TYPE_CANCELED:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED IF sessionId = " + sessionId);
                            synchronized (terminateLock) {
                                AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED IF synchronized sessionId=" + sessionId);
                                session.setState(BaseCallSession.SessionState.TERMINATED);
                                session.setState(AbstractCall.CallState.TERMINATED);
                                RecentItem recentItem = session.getRecentCall();
                                recentItem.setSortOrder(ZangiWrapper.getLastCallTrafficBytes());
                                signalingService.saveRecentItem(recentItem);
                                AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED IF setLocalCall sessionId= " + sessionId);
                                session.setHeadsetRouting(event.isLocal());
                                AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent TERMINATED IF broadcastInviteEvent sessionId=" + sessionId);
                                signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.TERMINATED, session.getMediaType(), "Call Ending..."));
                                break;
                            }
                        }
                        break;
                    // Unlike the closed cases, this one and CLOSE_CALL_RESULT save the recent item
                    // without updating its sort order, and they dispatch with the default text.
                    case RTMP_STATUS_CLOSE_ANSWERING:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_CLOSE_ANSWERING sessionId=" + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            synchronized (terminateLock) {
                                session.setState(BaseCallSession.SessionState.TERMINATED);
                                session.setState(AbstractCall.CallState.TERMINATED);
                                signalingService.saveRecentItem(session.getRecentCall());
                                signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.CLOSE_ANSWERING, session.getMediaType(), messageType));
                                break;
                            }
                        }
                        break;
                    case RTMP_STATUS_CLOSE_CALL_RESULT:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_CLOSE_CALL_RESULT sessionId=" + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            synchronized (terminateLock) {
                                session.setState(BaseCallSession.SessionState.TERMINATED);
                                session.setState(AbstractCall.CallState.TERMINATED);
                                signalingService.saveRecentItem(session.getRecentCall());
                                signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.CLOSE_CALL_RESULT, session.getMediaType(), messageType));
                                break;
                            }
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_REMOTE_HOLD:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG REMOTE_HOLD sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        // The guard on hold state means only a session not yet remotely held is
                        // held and announced, so a repeated REMOTE_HOLD does nothing.
                        // REMOTE_UNHOLD below mirrors this.
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED && !session.isRemoteHeld()) {
                            AppLogger.logInfo(LOG_TAG, "PING-PONG REMOTE_HOLD REMOTE_HOLD=TRUE sessionId = " + sessionId);
                            session.remoteHold2();
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.REMOTE_HOLD, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_REMOTE_UNHOLD:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG REMOTE_RESUME sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED && session.isRemoteHeld()) {
                            AppLogger.logInfo(LOG_TAG, "PING-PONG REMOTE_HOLD REMOTE_RESUME=TRUE sessionId = " + sessionId);
                            session.remoteUnHold2();
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.REMOTE_RESUME, session.getMediaType(), messageType));
                        }
                        break;
                    // Local hold and resume confirmations change no state here; they are only
                    // forwarded for live sessions.
                    case RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            AppLogger.logInfo(LOG_TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK broadcastInviteEvent sessionId = " + sessionId);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.LOCAL_HOLD_OK, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            AppLogger.logInfo(LOG_TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK broadcastInviteEvent sessionId = " + sessionId);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.LOCAL_RESUME_OK, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_STATUS_EVENT_NOAUDIO:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_NOAUDIO sessionId=" + sessionId);
                        session = CallSession.findSession(sessionId);
                        // A call held on either side is not ended by a no-audio report.
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED && !session.isRemoteHeld() && !session.isLocalHeld()) {
                            session.setState(BaseCallSession.SessionState.TERMINATED);
                            session.setState(AbstractCall.CallState.TERMINATED);
                            RecentItem recentItem = session.getRecentCall();
                            recentItem.setSortOrder(ZangiWrapper.getLastCallTrafficBytes());
                            signalingService.saveRecentItem(recentItem);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.NO_AUDIO, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_STATUS_EVENT_AUDIO:
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_AUDIO sessionId=" + sessionId);
                            // Setting the reported flag turns any later ACCEPTED event for this
                            // call into a no-op.
                            session.setReportedFlag(true);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.AUDIO, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_FAILED:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent FAILED sessionId=" + sessionId);
                        // A failed call ends both states and saves the recent item without a
                        // sort-order update.
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            session.setState(BaseCallSession.SessionState.TERMINATED);
                            session.setState(AbstractCall.CallState.TERMINATED);
                            signalingService.saveRecentItem(session.getRecentCall());
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.FAILED, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_STATUS:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent INFO sessionId=" + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            AppLogger.logInfo(LOG_TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session" + session);
                            AppLogger.logInfo(LOG_TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session Id" + session.getSessionId());
                            // The server's message text becomes the session's call info, while the
                            // INFO event carries the default text.
                            session.setCallInfo(event.getMessageType());
                            AppLogger.logInfo(LOG_TAG, "RTMP_CALL_EVENT_TYPE_STATUS INFO" + event.getMessageType());
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.INFO, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_REQUESTTIMEOUT:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent REQUEST_TIME_OUT sessionId=" + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            // Only the call state moves to TERMINATED in this case and the next
                            // two. The session state is left as it is, unlike the cases above that
                            // set both.
                            session.setState(AbstractCall.CallState.TERMINATED);
                            signalingService.saveRecentItem(session.getRecentCall());
                            AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent REQUEST_TIME_OUT broadcastInviteEvent sessionId=" + sessionId);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.REQUEST_TIME_OUT, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_NOT_FOUND:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent NOT_FOUND sessionId=" + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            session.setState(AbstractCall.CallState.TERMINATED);
                            RecentItem recentItem = session.getRecentCall();
                            recentItem.setSortOrder(ZangiWrapper.getLastCallTrafficBytes());
                            signalingService.saveRecentItem(recentItem);
                            AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent NOT_FOUND broadcastInviteEvent sessionId=" + sessionId);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.NOT_FOUND, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_TEMPORARILY_UNAVAILABLE:
                    case RTMP_CALL_EVENT_TYPE_NOT_ACCEPTABLE_HERE:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent UNAVAILABLE sessionId=" + sessionId);
                        // Temporarily-unavailable and not-acceptable-here are both reported as
                        // UNAVAILABLE.
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            session.setState(AbstractCall.CallState.TERMINATED);
                            RecentItem recentItem = session.getRecentCall();
                            recentItem.setSortOrder(ZangiWrapper.getLastCallTrafficBytes());
                            signalingService.saveRecentItem(recentItem);
                            AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent UNAVAILABLE broadcastInviteEvent sessionId=" + sessionId);
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.UNAVAILABLE, session.getMediaType(), messageType));
                        }
                        break;
                    case RTMP_STATUS_EVENT_INITMEDIA:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG RTMP_STATUS_EVENT_INITMEDIA sessionId = " + sessionId);
                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            // Media start for a live session; no event is dispatched.
                            session.initMedia();
                        }
                        break;
                    case RTMP_CALL_EVENT_TYPE_MISSEDCALL:
                        AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent MISSEDCALL sessionId=" + sessionId);
                        // A missed call with neither a number nor a name is ignored. Otherwise,
                        // when no session with this call id exists, a short-lived incoming session
                        // is built only to resolve the remote and session names for a MISSED
                        // recent item, and is then terminated and released. notifyAll wakes any
                        // thread waiting on that session object.
                        if (remoteId != null || sessionName != null) {
                            if (CallSession.findSession(sessionId) == null) {
                                RecentItem recentItem = new RecentItem();
                                CallSession zangiSession = CallSession.createIncomingSession(new NativeCall(sessionId), MediaType.rtmp_media_audiovideo, remoteId, sessionName, event.getIsVoip());
                                remoteId = zangiSession.getRemoteName();
                                // Without a resolved remote name no recent item is written, and
                                // the break leaves the switch, so the profile update below is
                                // skipped as well.
                                if (remoteId == null) {
                                    zangiSession.setState(AbstractCall.CallState.TERMINATED);
                                    CallSession.releaseSession(zangiSession);
                                    synchronized (zangiSession) {
                                        zangiSession.notifyAll();
                                    }
                                    break;
                                }
                                if (remoteId.startsWith("87") || remoteId.startsWith("+87")) {
                                    ZangiContact contact = Engine.getInstance().getContactService().getContactByNumber(zangiSession.getRemoteName());
                                    DatabaseService dbService = Engine.getInstance().getStorageService();
                                    if (contact != null || dbService.getContactNumber(zangiSession.getRemoteName()) != null || dbService.getMessages(zangiSession.getRemoteName(), 0, 1).size() > 0) {
                                        remoteId = zangiSession.getRemoteName();
                                    }
                                }
                                // The resolved remote name goes into the photo field and the call
                                // id into the preview. The item time is the server's call time
                                // when positive, otherwise the session's own start time: callTime
                                // 0 falls back to getRecentStartTime().
                                recentItem.setPhotoUrl(zangiSession.getRemoteName());
                                recentItem.setText(remoteId);
                                recentItem.setPreview(sessionId);
                                recentItem.setDescription(zangiSession.getSessionName());
                                recentItem.setStartTime(callTime > 0 ? callTime : zangiSession.getRecentStartTime());
                                recentItem.setType(RecentCallType.MISSED);

                                signalingService.saveRecentItem(recentItem);
                                // Asks the manager for a missed-call notification with the
                                // resolved name; the third argument is always null here.
                                signalingService.signalingManager.missedPushNotify(remoteId, zangiSession.getSessionName(), null);
                                zangiSession.setState(AbstractCall.CallState.TERMINATED);
                                CallSession.releaseSession(zangiSession);
                                synchronized (zangiSession) {
                                    zangiSession.notifyAll();
                                }
                            } else {
                                AppLogger.logInfo(LOG_TAG, "PING-PONG OnRtmpEvent MISSEDCALL: ERROR active session already exist with sessionId=" + sessionId);
                            }
                            // Profile data sent with the event updates the caller's profile, keyed
                            // by the number without a leading plus, so "+123" becomes "123". This
                            // also runs when a session already existed, and then uses the event's
                            // own number.
                            if (remoteId != null && (avatar != null || firstName != null || lastName != null)) {
                                assert (remoteId != null);
                                remoteId = remoteId.startsWith("+") ? remoteId.substring(1, remoteId.length()) : remoteId;
                                Engine.getInstance().getProfileService().updateUserProfile(firstName, lastName, avatar, remoteId);
                            }
                        }
                        break;
                    case RTMP_STATUS_EVENT_VIDEO_ON:
                        AppLogger.logInfo(LOG_TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ " + rtmpEventType);
                        AppLogger.logInfo(LOG_TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ " + bData);

                        session = CallSession.findSession(sessionId);
                        if (session != null && session.getSessionState() != BaseCallSession.SessionState.TERMINATED) {
                            // The event's boolean data travels as the text "true" or "false" in
                            // the VIDEO_ON event.
                            signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.VIDEO_ON, session.getMediaType(), String.valueOf(bData)));
                        }
                        break;

                    case RTMP_STATUS_EVENT_TCPCONNECTED:
                        AppLogger.logInfo(LOG_TAG, "TCP CONNECTED!!!");
                        RegistrationService.instance.onTcpConnected();
                        break;
                    case RTMP_STATUS_EVENT_TCPDISCONNECTED:
                        AppLogger.logInfo(LOG_TAG, "TCP DISCONNECTED!!!");
                        // A lost TCP connection starts a new registration only while at least one
                        // call session exists; with no sessions nothing is done.
                        if (CallSession.sessionCount() > 0) {
                            RegistrationService.instance.register();
                        }
                }
                // Runs for every event that got past the two early returns, including registration
                // events, whose call id may be null.
                saveCallHistory(sessionId);
            }
            return 0;
        }

        /**
         * Decides what an INCOMING event means from its call id. A known id is either hung up,
         * when already finished, or re-reported, when still running. An unknown id either meets an
         * existing session, opens a new incoming call, or becomes a missed call when the device is
         * busy. Profile data, when present, is applied at the end on every path.
         */
        private void handleIncomingCall(RtmpEvent event, String remoteId, String sessionId, String sessionName, String mesasgeType, String firstName, String lastName, String avatar) {
            // For a number starting with 87 and a non-empty event number, the caller is checked
            // against contacts, stored numbers and message history; a single stored message is
            // enough.
            if (remoteId.startsWith("87") && !"".equals(event.getCallNumber())) {
                ZangiContact contact = Engine.getInstance().getContactService().getContactByNumber(event.getCallNumber());
                DatabaseService dbService = Engine.getInstance().getStorageService();
                if (contact != null || dbService.getContactNumber(event.getCallNumber()) != null || dbService.getMessages(event.getCallNumber(), 0, 1).size() > 0) {
                    remoteId = event.getCallNumber();
                }

                AppLogger.logError(LOG_TAG, "Local contact " + contact);
            }
            // CallIdStacks remembers call ids already seen, so a repeated invite for the same call
            // does not open a second session.
            if (CallIdStacks.instance.checkCallId(sessionId)) {
                if (CallIdStacks.instance.checkStatus(sessionId, CallIdStacks.CallStatus.CALL_FINISHED)) {
                    AppLogger.logInfo(LOG_TAG, "Call with callId " + sessionId + " already finished sending hungup");
                    // A call that has already finished is hung up natively, without creating a
                    // session.
                    NativeCall.hangupCall(sessionId);
                } else {
                    AppLogger.logInfo(LOG_TAG, "Call with callId " + sessionId + "already in progress sending reTrying");
                    CallSession session = CallSession.findSession(sessionId);
                    if (session != null) {
                        // A call still in progress has its start reported again instead of getting
                        // a new session.
                        session.reportCallStarted();
                    } else {
                        AppLogger.logInfo(LOG_TAG, "Call with callId " + sessionId + "already in progress sending reTrying my session is null");
                    }
                }
            } else {
                CallSession session = CallSession.findSession(sessionId);
                if (session != null) {
                    // A session already present for an unrecorded call id has recording turned
                    // off, and it is hung up if its call state is TERMINATED.
                    session.setRecordingEnabled(false);
                    switch (session.getState()) {
                        case TERMINATED:
                            AppLogger.logError(LOG_TAG, "Terminated call from push");
                            AppLogger.logInfo(LOG_TAG, "PING-PONG Terminated call from push sessionId = " + sessionId);
                            session.hangUp();
                            break;
                    }

                    saveCallHistory(sessionId);
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) MainApplication.Companion.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // A new call is shown only when there is no session and the phone's own call
                    // state is idle. The id is stored as IN_CALL first, so a repeated invite takes
                    // the known-id branch above.
                    if (CallSession.sessionCount() <= 0 && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        CallIdStacks.instance.addCallId(sessionId, CallIdStacks.CallStatus.IN_CALL);
                        session = CallSession.createIncomingSession(new NativeCall(sessionId), MediaType.rtmp_media_audiovideo, remoteId, sessionName, event.getIsVoip());
                        AppLogger.logError(LOG_TAG, "!!!!! Incoming session " + session);
                        AppLogger.logInfo(LOG_TAG, "PING-PONG Broadcast INCOMING sessionId = " + sessionId);
                        signalingService.dispatchInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), InviteEventType.INCOMING, session.getMediaType(), mesasgeType));
                        session.reportCallStarted();
                    } else {
                        // Busy path: the session is created only to get the remote id, name and
                        // start time for a MISSED recent item, and is then released and hung up.
                        // The badge broadcast goes out only if the item was added.
                        session = CallSession.createIncomingSession(new NativeCall(sessionId), MediaType.rtmp_media_audiovideo, remoteId, sessionName, event.getIsVoip());

                        service = RecentService.getInstance();
                        RecentItem recentItem = new RecentItem();
                        recentItem.setText(session.getRemoteId());
                        recentItem.setDescription(session.getSessionName());
                        recentItem.setPreview(sessionId);
                        recentItem.setStartTime(session.getRecentStartTime());
                        recentItem.setType(RecentCallType.MISSED);
                        if (service.addRecent(recentItem, true)) {
                            MainApplication.Companion.getContext().sendBroadcast(new Intent("com.pcglobalco.bingotelapp.ScreenRecent.badge"));
                        }

                        AppLogger.logInfo(LOG_TAG, "PING-PONG releaseSession sessionId = " + sessionId);
                        CallSession.releaseSession(session);
                        session.hangUp();
                    }
                    saveCallHistory(sessionId);
                }
            }

            // remoteId here is the number as passed in, with any leading plus kept, unlike in the
            // missed-call path.
            if (avatar != null || firstName != null || lastName != null) {
                Engine.getInstance().getProfileService().updateUserProfile(firstName, lastName, avatar, remoteId);
            }
        }

        /**
         * Only sessions with audio blocked get their recent type rewritten. A short number gives
         * INCOMING or OUTGOING according to the session's direction, and any other number gives
         * ZANGI_OUT. Example: an outgoing blocked call to a short number is stored as OUTGOING.
         */
        private void saveCallHistory(String sessionId) {
            CallSession session = CallSession.findSession(sessionId);
            if (session != null && session.isAudioBlocked()) {
                boolean isShort = PhoneUtils.isShortNumber(CallSession.findSession(sessionId).getRemoteId());
                session.getRecentCall().setType(isShort ? session.isIncoming() ? RecentCallType.INCOMING : RecentCallType.OUTGOING : RecentCallType.ZANGI_OUT);
            }
        }
    }
}

/*
 * Keeps a static registry of live calls keyed by session id and, per call, ties a native call
 * handle to a recent-calls record, the audio and video pipeline, hold flags and failure timers.
 * Static factories create incoming, outgoing and fake sessions, register them in the registry, and
 * removeSession or closeAllSessions take them out again. State changes go through setState:
 * IN_CALL starts audio playback and routing and registers for audio device events, and TERMINATED
 * stops and releases the media and unregisters. Every native finishing call (hang up, reject,
 * fail, close) runs under the shared LOCK. A timer armed at construction fails a call that never
 * connects, and startSuicideTimer can swap it for a shorter one.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.AudioConsumer;
import com.zalrebex.zangi.core.media.AudioProducer;
import com.zalrebex.zangi.core.media.AudioRouter;
import com.zalrebex.zangi.core.media.MediaAttachment;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoProducer;
import com.zalrebex.zangi.core.media.audio.AudioDeviceListener;
import com.zalrebex.zangi.core.media.audio.AudioStateListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.services.impl.AudioRouting;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.AudioSettingsProvider;
import com.zalrebex.zangi.core.util.CallIdStacks;
import com.zalrebex.zangi.core.util.CollectionUtils;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.MapEntry;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.NetworkInfoProvider;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.ObservableMap;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.Predicate;
import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;
import com.zalrebex.zangi.core.wrapper.AudioProducerWrapper;
import com.zalrebex.zangi.core.wrapper.AudioRouterWrapper;
import com.zalrebex.zangi.core.wrapper.CallBase;
import com.zalrebex.zangi.core.wrapper.EngineBase;
import com.zalrebex.zangi.core.wrapper.MediaType;
import com.zalrebex.zangi.core.wrapper.NativeCall;
import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TimerTask;

public class CallSession extends AbstractCall implements AudioDeviceListener, AudioStateListener, Serializable {

    /**
     * Shared monitor that serializes every native finishing call (hangUp, failCall2,
     * closeCallSession and the other hang-up variants) across all sessions, so two of them for the
     * same call cannot run at once.
     */
    public static final Object LOCK = new Object();
    private static final String LOG_TAG = CallSession.class.getCanonicalName();

    /**
     * Registry of live sessions keyed by session id; every static lookup and mutation synchronizes
     * on this map itself, and the factories register each new session here under that lock.
     */
    private static final ObservableMap<String, CallSession> sessions = new ObservableMap<>(true);

    private AudioConsumer audioConsumer;
    private AudioProducer audioProducer;
    private AudioRouter audioRouter;
    private VideoProducer videoProducer;


    /**
     * Recent-calls record built in the constructor; its description follows setSessionName, and it
     * stores the wall-clock start time.
     */
    private final RecentItem recentCall;
    private NativeCall zangiCall;

    /**
     * Set once by initializeMedia so that repeated calls do not build a second set of audio and
     * video objects.
     */
    private boolean mediaInitialized;
    private boolean videoOn;

    /**
     * Non-null while the extended failure timer from startSuicideTimer is armed; the first failure
     * task reads it to decide whether to stand down.
     */
    private NamedTimer suicideTimerExtended = null;
    private boolean headsetRouting = false;

    /**
     * True between startFakeCall and the next startCall2, which clears it and sets fakeCallStarted
     * instead.
     */
    private boolean fakeCallState = false;
    private boolean fakeCallStarted = false;
    private boolean reportedFlag = false;
    private boolean removedFromRecent = false;

    private CallInfo callInfo;
    private String callInfoJson;
    private NamedTimer suicideTimer;
    // Fails the call if it is neither connected nor terminated when the timer fires.
    private final TimerTask suicideTask = new TimerTask() {
        @Override
        public void run() {
            if (CallSession.this.state != CallState.IN_CALL && CallSession.this.state != CallState.TERMINATED) {
                AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicide mState = " + CallSession.this.state);
                AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicide mConnectionState = " + connectionState);
                String id = getSessionId();
                AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicide sessionId = " + id);
                CallSession session2 = findSession(id);
                AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicide session = " + session2);
                // The session must still be registered, so a call that has already been removed is
                // not failed again; a non-null extended timer means startSuicideTimer has taken
                // over the deadline.
                if (findSession(id) != null && suicideTimerExtended == null) {
                    AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicide failCall()");
                    failCall2();
                }
            }
            // The timer is cancelled and cleared whether or not the call was failed, so its thread
            // ends after this single run and startSuicideTimer later finds nothing to cancel.
            suicideTimer.cancel();
            suicideTimer = null;
        }
    };

    /**
     * Extended failure task: same state and registry checks as the first task, but it does not
     * check for another timer because it is the last deadline. It runs through a fresh wrapper
     * task each time it is scheduled.
     */
    private final TimerTask suicideTaskExtended = new TimerTask() {
        @Override
        public void run() {
            if (CallSession.this.state != CallState.IN_CALL && CallSession.this.state != CallState.TERMINATED) {
                AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended mState = " + CallSession.this.state);
                AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + connectionState);
                String id = getSessionId();
                AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended sessionId = " + id);
                CallSession session = findSession(id);
                AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended session = " + session);
                if (findSession(id) != null) {
                    AppLogger.logInfo(LOG_TAG, "PING-PONG mTimerTaskSuicideExtended failCall()");
                    failCall2();
                }
            }
            // Clears the field, so a later startSuicideTimer creates a new timer instead of
            // cancelling this finished one.
            suicideTimerExtended.cancel();
            suicideTimerExtended = null;
        }
    };

    /**
     * Builds the per-call state; a null native call is replaced by a fresh NativeCall, so
     * zangiCall is never null. The reconnect timer is in milliseconds and only lengthens the
     * failure deadline armed at the end.
     */
    protected CallSession(NativeCall call, MediaAttachment mediaAttachment, CallState initialState,
                          long call_reconnect_timer, int isRead) {
        zangiCall = (call == null) ? new NativeCall() : call;
        recentCall = new RecentItem();
        recentCall.setMedia(mediaAttachment);
        recentCall.setPreview(zangiCall.getCallId());
        recentCall.setRead(isRead == 1);
        // Network id and call name are copied only when a virtual network is currently set;
        // otherwise the recent item keeps its defaults.
        if (Identity.instance.getVirtualNetworkLiveData().getValue() != null) {
            recentCall.setId(Identity.instance.getVirtualNetworkLiveData().getValue().getNetworkId());
            recentCall.setThumbnail(Identity.instance.getVirtualNetworkLiveData().getValue().getCallName());
        }
        recentCall.setStartTime(System.currentTimeMillis());
        // The session start uses the monotonic elapsed-realtime clock, which wall-clock changes do
        // not affect, while the recent item above keeps wall-clock time for display.
        setStartTime(SystemClock.elapsedRealtime());
        mediaController = mediaAttachment;
        super.setState(initialState);
        suicideTimer = new NamedTimer("AV session suicide timer");
        // Deadline is the reconnect timer plus 50 seconds. For example, incoming sessions pass 0
        // and fail after 50000 ms, and an outgoing call with 10000 fails after 60000 ms if it has
        // not reached IN_CALL or TERMINATED by then.
        suicideTimer.schedule(suicideTask, call_reconnect_timer + 50000);
    }

    @Override
    protected EngineBase getCallWrapper() {
        return getWrapper();
    }

    @Override
    public int compareTo(Object o) {
        // Delegates to compareSessions, which returns 0, so every pair of sessions compares as
        // equal.
        return compareSessions((BaseCallSession) o);
    }

    /**
     * Maps the native media mode to an attachment, creates the session in INCOMING state with no
     * extra reconnect time, and registers it while holding the registry lock. isRead is 1 for an
     * already-read recent entry.
     */
    public static CallSession createIncomingSession(NativeCall callSession, MediaType mode, String remoteId, String remoteName, int isRead) {
        synchronized (sessions) {
            MediaAttachment media_attachment;
            switch (mode) {
                case rtmp_media_audio:
                    media_attachment = MediaAttachment.Audio;
                    break;

                case rtmp_media_video:
                    media_attachment = MediaAttachment.Video;
                    break;

                case rtmp_media_audiovideo:
                    media_attachment = MediaAttachment.AudioVideo;
                    break;

                // Any other media mode yields null and registers nothing, so callers must handle a
                // null session.
                default:
                    return null;
            }
            CallSession session = new CallSession(callSession, media_attachment, CallState.INCOMING, 0L, isRead);
            AppLogger.logInfo(LOG_TAG, "!!!!!Take incoming session= " + session);

            if (remoteId != null) {
                String safe_remote_id;

                // Non-short numbers get a leading plus for display. For example "12345678901"
                // becomes "+12345678901", while a short number is kept as is. The raw id is still
                // stored as the remote number.
                if (!PhoneUtils.isShortNumber(remoteId))
                    safe_remote_id = "+" + remoteId;
                else
                    safe_remote_id = remoteId;

                session.setRemoteId(safe_remote_id);
                session.setRemoteName(safe_remote_id);
                session.setSessionName(remoteName);
                session.setRemoteNumber(remoteId);
            }
            // Registration happens after the remote fields are set, so lookups never see a
            // half-filled incoming session.
            sessions.put(session.getSessionId(), session);


            return session;
        }
    }

    @Override
    public void setConnectionState(BaseCallSession.ConnectionState connectionState) {
        AppLogger.logInfo(LOG_TAG, "setConnectionState to =" + connectionState + "From Av Session");
        this.connectionState = connectionState;
    }

    /**
     * Asks the native layer to prepare the call first and creates the session only when that
     * succeeds. The session starts in NONE, which is the only state in which startCall2 actually
     * dials.
     */
    public static CallSession createOutgoingSession(MediaAttachment mediaController, String to_phone, long call_reconnect_timer,
                                                    final String sessionName) {
        AppLogger.logInfo(LOG_TAG, "!!!!!Create out session" + mediaController);
        synchronized (sessions) {
            NativeCall callSession = new NativeCall();
            int rc = ZangiWrapper.prepareCall_(callSession.getCallId(), to_phone);
            // A negative return code from prepareCall_ means no session is created or registered,
            // and null is returned.
            if (rc < 0) {
                AppLogger.logInfo(LOG_TAG, "!!!!!Create out session" + mediaController);
                return null;
            }

            // The session is registered before markOutgoing and the name and number are set, all
            // inside the registry lock, so other threads that look it up through the synchronized
            // finders see it only after the setup is done.
            CallSession session = new CallSession(callSession, mediaController, CallState.NONE, call_reconnect_timer, 0);
            AppLogger.logInfo(LOG_TAG, "!!!!!Out session created " + session.getSessionId());
            sessions.put(session.getSessionId(), session);
            session.markOutgoing(true);
            session.setSessionName(sessionName);
            session.setRemoteNumber(to_phone);


            return session;
        }
    }

    /**
     * Every comparison returns 0, so no ordering between sessions is defined.
     */
    public int compareSessions(BaseCallSession o) {
        return 0;
    }

    /**
     * Same path as an outgoing session but audio-only with no session name. The native call is put
     * in VoIP mode first, which isAudioBlocked then reports as true and which changes the audio
     * codec selection.
     */
    public static CallSession createFakeCallSession(String to_phone, long call_reconnect_timer) {
        synchronized (sessions) {
            NativeCall callSession = new NativeCall();
            callSession.setVoipMode(true);
            int rc = ZangiWrapper.prepareCall_(callSession.getCallId(), to_phone);
            if (rc < 0) {
                return null;
            }

            CallSession session = new CallSession(callSession, MediaAttachment.Audio, CallState.NONE, call_reconnect_timer, 0);
            sessions.put(session.getSessionId(), session);
            session.markOutgoing(true);
            session.setRemoteNumber(to_phone);

            return session;
        }
    }

    /**
     * Release, removal and the CALL_CLOSED notification happen only when the session is still
     * registered, so removing a null or already removed session is a no-op and posts no second
     * notification.
     */
    public static void removeSession(CallSession session) {
        synchronized (sessions) {
            if (session != null && sessions.containsKey(session.getSessionId())) {
                String id = session.getSessionId();
                // Media is released before the entry leaves the map, so lookups by id keep finding
                // the session until its release is done.
                session.release();
                sessions.remove(id);
                Notifications.instance.postNotification(Notifications.NotificationId.CALL_CLOSED, id);
            }
        }
    }

    /**
     * Hangs up and unregisters the given session; with null it acts on the first active session in
     * the registry, and does nothing if there is none.
     */
    public static void releaseSession(CallSession session2) {
        AppLogger.logInfo(LOG_TAG, "CLOSE AND RELEASE SESSION " + session2);
        if (session2 != null) {
            session2.hangUp();
            removeSession(session2);
        } else {
            // findActiveSession returns the first non-TERMINATED session in the map's iteration
            // order.
            CallSession session = findActiveSession();
            if (session != null) {
                session.hangUp();
                removeSession(session);
            }
        }
    }

    /**
     * Builds a UI snapshot of the session. A NullPointerException while filling it is logged and
     * the partly filled object is returned; the result is null only if creating the object itself
     * throws.
     */
    public ZangiAVSessionUI buildSessionUI() {
        ZangiAVSessionUI avSessionUI = null;
        try {
            avSessionUI = new ZangiAVSessionUI();
            avSessionUI.setPeerName(getSessionId());
            avSessionUI.setPeerNumber(getAdditionalNumber());
            avSessionUI.setPeerAvatar(getSessionName());
            avSessionUI.setMuted(isMuted());
            avSessionUI.setVideo(isVideoOn());
            avSessionUI.setSessionId(getRemoteName());
            avSessionUI.setPeerAvatar(getAvatarUrl());
            avSessionUI.setCallInfoJson(callInfoJson);
            avSessionUI.setOnHold(reportedFlag);
            avSessionUI.setCallId(this.getRecentCall().getEndTime() - this.getRecentCall().getStartTime());
        } catch (NullPointerException e) {
            AppLogger.logError(LOG_TAG, e.getMessage());
        }

        return avSessionUI;
    }

    /**
     * Removes every active session under the registry lock and posts CALL_CLOSED for each, then
     * hangs them up and releases them. The method returns true in every case.
     */
    public static boolean closeAllSessions() {
        java.util.List<CallSession> closed = new java.util.ArrayList<>();
        synchronized (sessions) {
            // Iterates over a copy because entries are removed from the map inside the loop.
            for (CallSession session : new java.util.ArrayList<>(sessions.values())) {
                if (session.isActive()) {
                    closed.add(session);
                    sessions.remove(session.getSessionId());
                    Notifications.instance.postNotification(Notifications.NotificationId.CALL_CLOSED, session.getSessionId());
                }
            }
        }
        // Hung up outside the sessions lock: hangUp takes LOCK, which the event handler holds
        // while it looks sessions up.
        for (CallSession session : closed) {
            session.hangUp();
            session.release();
        }
        return true;
    }

    public boolean isMuted() {
        // False whenever media has not been initialized, since there is no audio router yet.
        return audioRouter != null && audioRouter.isMuted();
    }

    public void setAudioMuted(boolean mute) {
        if (null != audioRouter) {
            audioRouter.setMuted(mute);
        }
    }

    /**
     * Returns the registered session for the id, or null when it is unknown.
     */
    public static CallSession findSession(String id) {
        synchronized (sessions) {
            AppLogger.logInfo(LOG_TAG, "!!!!!AVsessions count= " + sessions.size() + " id = " + id);
            AppLogger.logInfo(LOG_TAG, "!!!!!AVsessions is " + sessions);
            if (sessions.containsKey(id)) {
                return sessions.get(id);
            } else {
                return null;
            }

        }
    }

    /**
     * Reads the session id extra from the bundle and returns null when it is absent; the bundle
     * itself must not be null.
     */
    public static CallSession findSessionByBundle(Bundle args) {
        String session_id = args.getString("com.pcglobalco.bingotelapp.AV_SESSION_ID");
        if (session_id != null) {
            return findSession(session_id);
        }

        return null;
    }

    /**
     * Runs the predicate under the registry lock, so the predicate must not take LOCK or call back
     * into code that waits on this registry from another thread.
     */
    public static CallSession findSessionMatching(Predicate<CallSession> predicate) {
        synchronized (sessions) {
            return CollectionUtils.findFirst(sessions.values(), predicate);
        }
    }

    public static int sessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * A session counts as active in any state except TERMINATED, including NONE before dialing.
     */
    public static boolean hasActiveSession() {
        synchronized (sessions) {
            for (CallSession session : sessions.values()) {
                if (session.isActive())
                    return true;
            }

            return false;
        }
    }

    /**
     * Returns the first active session in map iteration order, or null; with several active calls,
     * which one is returned depends on that order.
     */
    public static CallSession findActiveSession() {
        synchronized (sessions) {
            for (CallSession session : sessions.values()) {
                if (session.isActive()) {
                    return session;
                }
            }

            return null;
        }
    }

    /**
     * Dials an outgoing call once. Codec lists come from getCodecInfo (key = audio, value =
     * video), and the media type picks the video or audio native call. The token values are passed
     * through unchanged.
     */
    public void startCall2(final int tokenId, final String token) {
        AppLogger.logInfo(LOG_TAG, "CHECK_PHASE startCall() ");
        // A pending fake call becomes a started one here, so isFakeCallStarted stays true after
        // the real dial.
        if (fakeCallState) {
            AppLogger.logInfo(LOG_TAG, "CHECK_PHASE startCall() inFakeCallState ");
            fakeCallState = false;
            fakeCallStarted = true;
        }
        Map.Entry<String, String> pair = getCodecInfo();
        NetworkInfoProvider.NetworkType.TBIReachableVia2G.equals(NetworkInfoProvider.getNetworkType());
        AppLogger.logInfo(LOG_TAG, "CHECK_PHASE startCall() startCallThread run()");

        final String country;
        // The zip code is sent only on API levels above 22; older devices send null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            country = PhoneUtils.getZipCode();
        } else {
            country = null;
        }
        // Only a session still in NONE dials. Moving it to IN_PROGRESS before the native call
        // makes a second startCall2 do nothing. Incoming sessions start in INCOMING and never dial
        // here.
        if (state == CallState.NONE) {
            setState(CallState.IN_PROGRESS);
            switch (getMediaType()) {
                case Video:
                case AudioVideo:
                    AppLogger.logInfo(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Video");
                    boolean resultVideo = zangiCall.callVideo(getDialedNumber(), pair.getKey(), pair.getValue(), country, tokenId, token);
                    AppLogger.logInfo(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + resultVideo);
                    break;
                case Audio:
                default:
                    AppLogger.logInfo(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Audio");
                    boolean resultAudio = zangiCall.callAudio(getDialedNumber(), pair.getKey(), pair.getValue(), country, tokenId, token);
                    AppLogger.logInfo(LOG_TAG, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + resultAudio);
                    break;
            }
        }
    }

    /**
     * Marks the session as a fake call and runs the native fake-call start on a new thread, so the
     * caller does not block. Each call to this method starts another thread.
     */
    public void startFakeCall() {
        fakeCallState = true;
        Thread startFakeCallThread = new Thread("startFakeCallThread") {
            public void run() {
                Map.Entry<String, String> pair = getCodecInfo();
                // The native layer takes the 2G check as an int, so it becomes 1 on a 2G network
                // and 0 otherwise.
                int is_2g = NetworkInfoProvider.NetworkType.TBIReachableVia2G.equals(NetworkInfoProvider.getNetworkType()) ? 1 : 0;
                zangiCall.startFakeCall(getDialedNumber(), pair.getKey(), is_2g, 0);
            }
        };
        startFakeCallThread.start();
    }

    /**
     * Sends the same audio and video codec lists and country as startCall2 through the native
     * tryCall, and does not check or change the session state.
     */
    public void reportCallStarted() {
        Map.Entry<String, String> pair = getCodecInfo();

        String country;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            country = PhoneUtils.getZipCode();
        } else {
            country = null;
        }
        zangiCall.tryCall(pair.getKey(), pair.getValue(), country);
    }

    /**
     * The recent-calls record's description is kept equal to the session name.
     */
    @Override
    public void setSessionName(String sessionName) {
        super.setSessionName(sessionName);
        recentCall.setDescription(sessionName);
    }

    protected CallBase getWrapper() {
        return zangiCall;
    }

    @Override
    public RecentItem getRecentCall() {
        return recentCall;
    }

    /**
     * Creates the audio consumer, router and producer and an unstarted video producer together, so
     * either all four exist or none do. Returns true if media is already set up or was just
     * created, and false for a video-only attachment.
     */
    private boolean initializeMedia() {
        AppLogger.logDebug(LOG_TAG, "initializeConsumersAndProducers()");
        if (mediaInitialized) {
            return true;
        }

        // A video-only attachment gets no media objects at all, so every media method on this
        // session stays a no-op.
        if (mediaController != MediaAttachment.Audio && mediaController != MediaAttachment.AudioVideo) {
            return false;
        }

        audioConsumer = new AudioConsumer(new AudioConsumerWrapper());
        audioConsumer.init(super.getSessionId());
        audioRouter = new AudioRouter(new AudioRouterWrapper());
        audioRouter.init(super.getSessionId());
        audioProducer = new AudioProducer(new AudioProducerWrapper());
        audioProducer.start();
        // The video producer is only constructed here; it starts capturing in attachPreview, and
        // its preview starts when the state becomes IN_CALL.
        videoProducer = new VideoProducer(new VideoProducerWrapper());


        mediaInitialized = true;

        return true;
    }

    private void releaseMedia() {

    }

    /**
     * Passes the renderer to the audio producer; this is a no-op until initMedia has created the
     * producers.
     */
    public final void attachRenderer(Context context, NativeGL20RendererYUV rendererYUV) {
        if (null != audioProducer) {
            audioProducer.attachRenderer(context, rendererYUV);
        }
    }

    /**
     * Attaches the preview surface and starts the video producer, which therefore requires
     * initMedia to have run first.
     */
    public final void attachPreview(MyProxyVideoProducerPreview surfaceView, Context context) {
        if (null != videoProducer) {
            videoProducer.attach(surfaceView, context);
            videoProducer.start();
        }
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    /**
     * The producer is stopped only on an on-to-off change, and the native layer is told only when
     * the value actually changes, so setting the same value twice sends nothing.
     */
    public void setVideoOn(boolean value) {
        if (videoProducer != null && videoOn && !value) {
            videoProducer.stop();
        }
        if (videoOn != value) {
            ZangiWrapper.videoOn(value);
        }
        videoOn = value;
    }

    public void setVideoPaused(boolean pause) {
        if (null != videoProducer) {
            videoProducer.setPaused(pause);
        }
    }

    public boolean isVideoRunning() {
        return videoProducer != null && videoProducer.isRunning();
    }

    /**
     * Returns the producer's result, or 0 when no video producer exists.
     */
    public int setVideoQuality(boolean quality, int height) {
        if (null != videoProducer) {
            return videoProducer.setQuality(quality, height);
        }

        return 0;
    }

    /**
     * Applies the mode to both router and consumer when present. The ringtone is stopped even when
     * media is not initialized.
     */
    public void applyAudioMode(boolean value) {
        if (null != audioRouter) {
            audioRouter.setMode(value);
        }

        if (null != audioConsumer) {
            audioConsumer.setSpeakerMode(value);
        }
        Engine.getInstance().getAudioService().stopRingtone();
    }

    /**
     * On the call screen the system audio mode is MODE_IN_COMMUNICATION; elsewhere it is reset to
     * MODE_NORMAL.
     */
    public void setAudioMode(boolean fromCallScreen) {
        AudioManager audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        if (fromCallScreen) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public boolean isActive() {
        return (state != CallState.TERMINATED);
    }

    /**
     * Applies side effects only on a real transition. IN_CALL switches to communication audio
     * mode, registers for audio events and starts playback; TERMINATED unregisters and stops
     * media. Observers are notified after the side effects.
     */
    @Override
    public void setState(CallState state) {
        // A repeated state returns early, which keeps the listeners from being registered twice
        // and observers from being notified twice.
        if (this.state == state) {
            return;
        }

        super.setState(state);
        switch (state) {
            case IN_CALL:

                setAudioMode(true);
                AudioRouting routingType = Engine.getInstance().getAudioService().getRoutingState();
                AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + routingType);
                Engine.getInstance().getAudioService().getAudioStateNotifier().addListener(this);
                Engine.getInstance().getAudioService().getAudioDeviceNotifier().addListener(this);
                AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT Listeners Added");
                // Audio starts only if initMedia ran before connecting. The router gets the audio
                // service's current routing before playback and routing start.
                if ((audioRouter != null) && (audioConsumer != null)) {
                    int audioRoute = Engine.getInstance().getAudioService().getRoutingState().getValue();
                    audioRouter.setRouting(audioRoute);
                    audioConsumer.start();
                    audioConsumer.startPlayback();
                    audioRouter.start();
                }

                if (videoProducer != null) {
                    videoProducer.startPreview();
                }
                break;
            case TERMINATED:

                if (!isRemovedFromRecent()) {
                    getRecentCall().setEndTime(0);
                }

                Engine.getInstance().getAudioService().getAudioStateNotifier().removeListener(this);
                Engine.getInstance().getAudioService().getAudioDeviceNotifier().removeListener(this);
                AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT Listeners Removed");
                // initializeMedia creates all four media objects together, so a non-null consumer
                // means the router and both producers exist as well. Each is stopped and cleared,
                // and a second TERMINATED cannot reach this branch because of the early return.
                if (null != audioConsumer) {
                    audioConsumer.release();
                    audioConsumer = null;
                    audioRouter.stop();
                    audioRouter = null;
                    audioProducer.stop();
                    audioProducer = null;
                    videoProducer.stop();
                    videoProducer = null;
                }
                releaseMedia();
                break;
        }
        // Observers run after media has been started or stopped for the new state.
        super.notifyObservers(this);

    }

    /**
     * Stops both producers and clears the video flag without telling the native layer, unlike
     * setVideoOn.
     */
    public void stopVideo() {
        videoOn = false;
        if (null != audioProducer) {
            audioProducer.stop();
        }

        if (null != videoProducer) {
            videoProducer.stop();
        }
    }

    public long getRecentStartTime() {
        return recentCall.getStartTime();
    }

    /**
     * Returns false without contacting the native layer once the connection is TERMINATED;
     * otherwise it retries with freshly chosen codecs and country.
     */
    public boolean resendCallState() {
        if (getConnectionState() == BaseCallSession.ConnectionState.TERMINATED) {
            return false;
        }

        Map.Entry<String, String> pair = getCodecInfo();

        String country;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            country = PhoneUtils.getZipCode();
        } else {
            country = null;
        }
        return zangiCall.retryCall(pair.getKey(), pair.getValue(), country);
    }

    /**
     * Chooses the video codec list from a computing-power score. Below 3000000 it offers only
     * vp8.1, below 5000000 it offers vp8;vp8.1, and above that it offers the full list. On a 2G
     * network only the top tier is cut back: 6000000 gives "vp8.5_2g;vp8;vp8.1", while 4000000
     * keeps "vp8;vp8.1".
     */
    private String selectVideoCodecs(int computingPower) {
        String videoCodecs;
        if (computingPower < 3000000) {
            videoCodecs = "vp8.1";
        } else if (computingPower < 5000000) {
            videoCodecs = "vp8;vp8.1";
        } else {
            videoCodecs = "vp8.5;vp8.4;vp8.5_2g;vp8;vp8.1";
        }

        // The 2G override applies only at 5000000 or more, because lower tiers already offer a
        // short list.
        switch (NetworkInfoProvider.getNetworkType()) {
            case TBIReachableVia2G:
                videoCodecs = computingPower < 5000000 ? videoCodecs : "vp8.5_2g;vp8;vp8.1";
                break;
            default:
                break;
        }

        return videoCodecs;
    }

    /**
     * Chooses the audio codec list from the native audio-block country value, the computing power
     * and the network. When that value is non-zero, only the power tier matters, and the 2G and
     * VoIP overrides below are skipped.
     */
    private String selectAudioCodecs(int computingPower) {
        String audioCodecs;
        int audioBlockCountry = ZangiWrapper.getAudioBlockCountry();
        // 0 puts the opus variants first; any other value moves opus_abc and gsm_abc to the front.
        if (audioBlockCountry == 0) {
            audioCodecs = "opus16_16;opus16_8;opus8_16;opus8_8;gsm;gsm_2g;opus_abc;gsm_abc;speex";
        } else {
            audioCodecs = "opus_abc;gsm_abc;opus16_16;opus16_8;opus8_8;opus8_16;gsm;gsm_2g;speex";
        }

        // Low-power devices (below 3000000) get a shorter list. For example, with a block-country
        // value of 0 and power 2000000 off 2G, the result is
        // "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex".
        if (computingPower < 3000000) {
            if (audioBlockCountry == 0) {
                audioCodecs = "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex";
            } else {
                audioCodecs = "opus_abc;gsm_abc;gsm;gsm_2g;speex";
            }
        }

        // With a block-country value of 0, 2G replaces the list by power tier. A VoIP-mode call,
        // such as a fake call session, then overrides even that with its own list.
        if (audioBlockCountry == 0) {
            switch (NetworkInfoProvider.getNetworkType()) {
                case TBIReachableVia2G:
                    audioCodecs = (computingPower < 3000000) ? "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex" : "opus16_8;opus8_16;opus8_8;gsm_2g;opus_abc;gsm_abc;speex";
                    break;
                default:
                    break;
            }

            if (isAudioBlocked()) {
                audioCodecs = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
            }
        }
        
        return audioCodecs;
    }

    // Key holds the audio codec list, value the video codec list.
    private MapEntry<String, String> getCodecInfo() {
        // Both lists are derived from the same computing-power score, so audio and video tiers
        // change at the same thresholds.
        int computingPower = SystemServiceManager.INSTANCE.getComputingPower();

        String videoCodecs = selectVideoCodecs(computingPower);
        String audioCodecs = selectAudioCodecs(computingPower);

        // Only the audio list has a leading or trailing separator trimmed; the video list is
        // returned as chosen.
        if (audioCodecs.startsWith(";")) {
            audioCodecs = audioCodecs.substring(1);
        }

        if (audioCodecs.endsWith(";")) {
            audioCodecs = audioCodecs.substring(0, audioCodecs.length() - 1);
        }

        MapEntry<String, String> pair = new MapEntry<String, String>();
        pair.updateKey(audioCodecs);
        pair.updateValue(videoCodecs);

        return pair;
    }

    /**
     * Ends the call under LOCK and marks its call id finished. TERMINATED sessions get closeCall,
     * INCOMING sessions not yet in progress get rejectCall, and all others get hangUp(state).
     * Returns false when the native call was already finished through this path.
     */
    public boolean hangUp() {

        synchronized (LOCK) {
            CallIdStacks.instance.updateCallIdStatus(getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);

            boolean finishSuccess = false;

            // The state is read once under LOCK, so the branch taken matches the state at the
            // moment of the hang-up.
            final boolean isFinished = state.equals(CallState.TERMINATED);

            AppLogger.logInfo(LOG_TAG, "PING-PONG !!!!!Hang Up " + zangiCall);

            if (isFinished) {

                // The native call's started flag works as a once-only guard. The first finishing
                // call sets it, and later hangUp calls skip the native call and return false.
                if (!zangiCall.started.get()) {
                    finishSuccess = zangiCall.closeCall();
                    zangiCall.started.set(true);
                }

                AppLogger.logInfo(LOG_TAG, "PING-PONG Hangup closeCall Session Id = " + zangiCall.getCallId());
            } else {
                // An incoming call that has not progressed is rejected rather than hung up, so the
                // caller side sees a decline.
                if (state.equals(CallState.INCOMING) && !super.isProgress()) {

                    AppLogger.logInfo(LOG_TAG, "PING-PONG !!!!!Hang Up REJECT" + zangiCall);

                    if (!zangiCall.started.get()) {
                        finishSuccess = zangiCall.rejectCall();
                        zangiCall.started.set(true);
                    }
                } else {
                    AppLogger.logInfo(LOG_TAG, "PING-PONG !!!!!Hang Up hangup" + zangiCall);
                    if (!zangiCall.started.get()) {
                        finishSuccess = zangiCall.hangUp(state);
                        zangiCall.started.set(true);
                    }
                }
            }

            return finishSuccess;
        }
    }

    /**
     * Marks the call id finished and hands the current state to the native fake-call hang-up. It
     * does not check or set the started guard used by hangUp.
     */
    public boolean hangUpFakeCall() {

        synchronized (LOCK) {
            CallIdStacks.instance.updateCallIdStatus(getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);

            AppLogger.logInfo(LOG_TAG, "PING-PONG !!!!!hangUpFakeCall " + zangiCall);
            return zangiCall.hangUpFakeCall(state);
        }
    }

    public boolean hangUpAnsweringCall() {
        synchronized (LOCK) {
            CallIdStacks.instance.updateCallIdStatus(getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);

            AppLogger.logInfo(LOG_TAG, "PING-PONG !!!!!hangUpAnsweringCall " + zangiCall);
            return zangiCall.hangUpAnsweringCall(state);
        }
    }

    public boolean hangUpCallResult() {
        synchronized (LOCK) {
            CallIdStacks.instance.updateCallIdStatus(getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);

            AppLogger.logInfo(LOG_TAG, "PING-PONG !!!!!hangupCallResult " + zangiCall);
            return zangiCall.hangUpCallResult(state);
        }
    }

    /**
     * Used by both failure timers. A TERMINATED session is only closed natively, and any other
     * state is reported as failed along with whether the call was in progress. The started guard
     * is not consulted.
     */
    public boolean failCall2() {
        synchronized (LOCK) {
            CallIdStacks.instance.updateCallIdStatus(getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);

            AppLogger.logInfo(LOG_TAG, "!!!!!FAIL " + zangiCall);
            return (state.equals(CallState.TERMINATED)) ? zangiCall.closeCall() : zangiCall.failCall(state, isProgress());
        }
    }

    /**
     * Closes the native call under LOCK whatever the current state is, after marking the call id
     * finished.
     */
    public boolean closeCallSession() {
        synchronized (LOCK) {
            CallIdStacks.instance.updateCallIdStatus(getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);

            return zangiCall.closeCall();
        }
    }

    /**
     * Local hold succeeds only for an active session not already held locally. The router hold
     * reflects either side holding, and the consumer is paused. Returns the native hold result.
     */
    public boolean holdCall2() {
        if (!isActive() || isLocalHeld()) {
            return false;
        }

        setLocalHeld(true);
        if (audioRouter != null)
            audioRouter.setHold(isRemoteHeldFlag || isLocalHeldFlag);
        if (videoProducer != null) {
            AppLogger.logInfo(LOG_TAG, "PING-PONG holdCall() mVideoProducer.setOnPause");
            videoProducer.setPausedOnHold(isLocalHeldFlag || isRemoteHeldFlag);
        }
        // Playback is paused on any hold, even if the other side already held the call.
        if (audioConsumer != null)
            audioConsumer.pause();

        return zangiCall.hold();
    }

    /**
     * Remote hold applies the same combined-flag logic as a local hold but sends nothing to the
     * native call, since it reflects the peer's request.
     */
    public void remoteHold2() {
        setRemoteHeld(true);
        if (audioRouter != null)
            audioRouter.setHold(isRemoteHeldFlag || isLocalHeldFlag);
        if (videoProducer != null) {
            AppLogger.logInfo(LOG_TAG, "PING-PONG remoteHold() mVideoProducer.setOnPause");
            videoProducer.setPausedOnHold(isLocalHeldFlag || isRemoteHeldFlag);
        }
        if (audioConsumer != null)
            audioConsumer.pause();
    }

    /**
     * Clears the local hold and sends the native unhold. Playback resumes only when neither side
     * holds; for example, if the peer also holds, the router stays held and the consumer stays
     * paused.
     */
    public boolean resumeCall2() {
        if (!isActive() || !isLocalHeld()) {
            return false;
        }

        setLocalHeld(false);
        if (audioRouter != null)
            audioRouter.setHold(isRemoteHeldFlag || isLocalHeldFlag);
        if (videoProducer != null) {
            AppLogger.logInfo(LOG_TAG, "PING-PONG resumeCall() mVideoProducer.setOnPause");
            videoProducer.setPausedOnHold(isLocalHeldFlag || isRemoteHeldFlag);
        }
        // Both flags must be clear before playback resumes.
        if (audioConsumer != null && !isLocalHeldFlag && !isRemoteHeldFlag)
            audioConsumer.resume();

        return zangiCall.unhold();
    }

    /**
     * Clears the remote hold; playback resumes only if the call is not also held locally.
     */
    public void remoteUnHold2() {
        setRemoteHeld(false);
        if (audioRouter != null)
            audioRouter.setHold(isRemoteHeldFlag || isLocalHeldFlag);
        if (videoProducer != null) {
            AppLogger.logInfo(LOG_TAG, "PING-PONG remoteUnHold() mVideoProducer.setOnPause");
            videoProducer.setPausedOnHold(isLocalHeldFlag || isRemoteHeldFlag);
        }
        if (audioConsumer != null && !isLocalHeldFlag && !isRemoteHeldFlag)
            audioConsumer.resume();
    }

    public boolean hasAudioRouting() {
        return audioRouter != null && audioRouter.isMuted();
    }

    public void setAudioRouteMuted(boolean value) {
        if (null != audioRouter) {
            audioRouter.setMuted(value);
        }

    }

    public boolean isNumberBlocked(String dialedPress) {
        return zangiCall.sendDtmf(dialedPress);
    }

    /**
     * Stores the raw JSON and parses it into a CallInfo.
     */
    public void setCallInfo(String callInfoJson) {
        // The raw string is stored before parsing, so after a parse failure callInfoJson holds the
        // new text while callInfo keeps its previous value.
        this.callInfoJson = callInfoJson;
        ObjectMapper mapper = new ObjectMapper();
        AppLogger.logInfo(LOG_TAG, "SETTING CALLINFO!!!!!" + callInfoJson);
        try {
            this.callInfo = mapper.readValue(callInfoJson, new TypeReference<CallInfo>() {
            });
        } catch (IOException e) {
            AppLogger.logInfo(LOG_TAG, "CALL INFO FAIL!!!!!" + callInfoJson);
            AppLogger.logErrorException(LOG_TAG, e.getMessage(), e);
        }
    }

    public void setRecordingEnabled(boolean enabled) {
        zangiCall.setRecordingEnabled(enabled);
    }

    /** The call is answered (connected), so its duration can be shown. */
    public boolean canShowTimer() {
        return getSessionState() == BaseCallSession.SessionState.CONNECTED && isActive();
    }

    public boolean isCallConnected() {
        return zangiCall.isCallConnected();
    }

    /**
     * Reports the native call's VoIP mode, which fake call sessions turn on; the audio codec
     * selection reads it.
     */
    public boolean isAudioBlocked() {
        return zangiCall.isVoipMode();
    }

    /**
     * Returns 0 when no video producer exists, as before initMedia or after TERMINATED.
     */
    public int getVideoWidth() {
        if (videoProducer != null) {
            return videoProducer.getWidth();
        } else {
            return 0;
        }
    }

    public int getVideoHeight() {
        if (videoProducer != null) {
            return videoProducer.getHeight();
        } else {
            return 0;
        }
    }

    public boolean isRendering() {
        if (null != audioProducer) {
            return audioProducer.isRendering();
        }

        return false;
    }

    public void stopRendering() {
        if (null != audioProducer) {
            audioProducer.stopRendering();
        }
    }

    /**
     * Public entry to initializeMedia; its result is dropped, so callers cannot tell a video-only
     * session apart from one whose media was set up.
     */
    public void initMedia() {
        initializeMedia();
    }

    public boolean isWaitingForAnswer() {
        return headsetRouting;
    }

    /**
     * Plain setter; isWaitingForAnswer returns this same flag.
     */
    public void setHeadsetRouting(boolean value) {
        headsetRouting = value;
    }

    /**
     * Re-applies headset routing only when the audio service reports the headset as the current
     * route.
     */
    @Override
    public void onHeadsetDisconnected() {
        AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT onHeadsetDisconnected()");
        if ((Engine.getInstance().getAudioService().isHeadsetRouted())) {
            AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            routeAudioToHeadset();
        }
    }

    /**
     * Waits half a second on the calling thread before reading the audio service's route, then
     * applies headset routing if the service reports the headset.
     */
    @Override
    public void onHeadsetConnected() {
        AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT onHeadsetConnected()");
        try {
            // The sleep blocks whichever thread delivers the event, and an interrupt only cuts the
            // wait short.
            Thread.sleep(500);
        } catch (Exception ignored) {
        }

        if ((Engine.getInstance().getAudioService().isHeadsetRouted())) {
            AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            routeAudioToHeadset();
        }
    }

    /**
     * Switches the router to Bluetooth when media exists; otherwise only the log lines run.
     */
    @Override
    public void onAudioRoutedToBluetooth() {

        AudioRouting routingType = AudioRouting.ROUTING_BLUETOOTH;
        if (audioRouter != null) {
            audioRouter.applyRouting(routingType.getValue());
        }
        AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + routingType);
        AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT audioRoutedToBluetooth()");

    }

    /**
     * Normally forces the hardware headset route. When the audio settings turn the headset off,
     * the audio service's current routing is applied instead.
     */
    @Override
    public void routeAudioToHeadset() {

        AudioProcessSettings settings = AudioSettingsProvider.getAudioProcessSettings();
        AudioRouting routingType = AudioRouting.ROUTING_HEADSET_HARDWARE_CONNECTED;
        // The headsetOff setting takes precedence over the connected-headset route.
        if (settings.headsetOff) {
            routingType = Engine.getInstance().getAudioService().getRoutingState();
        }
        if (audioRouter != null) {
            audioRouter.applyRouting(routingType.getValue());
        }
        AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + routingType);
        AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT audioRoutedToHeadset()");
    }

    /**
     * Applies speaker routing when media exists; with no audio router the call does nothing.
     */
    @Override
    public void routeAudioToSpeaker() {
        AudioRouting routingType = AudioRouting.ROUTING_SPEAKER;
        if (audioRouter != null) {
            audioRouter.applyRouting(routingType.getValue());
        }
        AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT AppMediaRoutingType = " + routingType);
        AppLogger.logInfo(LOG_TAG, "AUDIO-ROUT audioRoutedToSpeakerPhone()");
    }

    public boolean isFakeCallState() {
        return fakeCallState;
    }

    public boolean isFakeCallStarted() {
        return fakeCallStarted;
    }

    public void setReportedFlag(boolean value) {
        reportedFlag = value;
    }

    public boolean isReportedFlag() {
        return reportedFlag;
    }

    public boolean isRemovedFromRecent() {
        return removedFromRecent;
    }

    public void setRemovedFromRecent(boolean removedFromRecent) {
        this.removedFromRecent = removedFromRecent;
    }

    /**
     * Replaces the original deadline with a 45-second one counted from now. Any earlier extended
     * timer is cancelled first, so only the latest call's deadline remains. The original timer and
     * its task are then cancelled and cleared.
     */
    public void startSuicideTimer() {
        if (suicideTimerExtended != null) {
            suicideTimerExtended.cancel();
        }
        suicideTimerExtended = new NamedTimer("AV session suicide timer");
        // A java.util.TimerTask can be scheduled only once, so each call wraps the shared extended
        // task in a new TimerTask that runs it. This lets startSuicideTimer be called repeatedly.
        suicideTimerExtended.schedule(new TimerTask() {
            @Override
            public void run() {
                suicideTaskExtended.run();
            }
        }, 45000);
        // The original timer is cancelled after the extended one is armed, so there is no gap in
        // which neither deadline is pending.
        if (suicideTimer != null) {
            suicideTimer.cancel();
            suicideTimer.purge();
            suicideTimer = null;
            if (suicideTask != null) {
                suicideTask.cancel();
            }
        }
    }
}

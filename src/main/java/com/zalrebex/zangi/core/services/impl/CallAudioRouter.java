/*
 * Routes call audio between the earpiece or wired headset, the speaker and Bluetooth SCO, and
 * plays the ringtone, busy tone and end-of-call sounds for app calls. Device events from the
 * Bluetooth and wired-headset monitors arrive through the AudioDeviceListener callbacks, call
 * start and end arrive through routIncoming, routOutgoing and routTerminated, and cellular
 * call-state changes arrive on a dedicated looper thread. All of these read and write one shared
 * set of boolean flags (callActive, inGsmCall, bluetoothSco, speakerRouted, headsetRouted,
 * resuming and the before-ring snapshot), and those flags decide which route the next event
 * selects. Each route change goes through setSpeakerphoneOn, setHeadsetOn or setBluetoothOn, which
 * notify routeController; its listener then passes the change on to the audioStateNotifier
 * listeners. isActive() registers with and starts both monitors, and isSuspended() unregisters
 * from and stops them.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.AppResources;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.audio.AudioDeviceListener;
import com.zalrebex.zangi.core.media.audio.AudioRouteController;
import com.zalrebex.zangi.core.media.audio.AudioRouteControllerImpl;
import com.zalrebex.zangi.core.media.audio.AudioRouteObserver;
import com.zalrebex.zangi.core.media.audio.AudioStateListener;
import com.zalrebex.zangi.core.media.audio.BluetoothMonitor;
import com.zalrebex.zangi.core.media.audio.BluetoothMonitorImpl;
import com.zalrebex.zangi.core.media.audio.WiredHeadsetMonitor;
import com.zalrebex.zangi.core.media.audio.WiredHeadsetMonitorImpl;
import com.zalrebex.zangi.core.services.MediaService;
import com.zalrebex.zangi.core.signal.AbstractCall;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.AppSettings;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.Predicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;

public class CallAudioRouter implements AudioRouteObserver, AudioDeviceListener,
        MediaService {

    private static final String LOG_TAG = CallAudioRouter.class.getCanonicalName();

    private AudioManager audioManager;
    private MediaPlayer ringtonePlayer;
    private MediaPlayer callEndPlayer;
    private MediaPlayer callEndLoopPlayer;
    private Uri ringtoneUri;
    private Uri inCallRingtoneUri;
    private Uri callEndUri;
    private Uri callEndLoopUri;
    private ToneGenerator toneGenerator;
    private NamedTimer busyTimer;
    private TelephonyManager telephonyManager;
    private Vibrator vibrator;

    /**
     * Starts true, so isRinging() reports ringing before startRingtone or stopRingtone has ever
     * run.
     */
    private boolean ringing = true;

    /**
     * The route this class last selected; setSpeakerphoneOn, setHeadsetOn and setBluetoothOn each
     * set exactly one of these three to true and the other two to false.
     */
    private boolean bluetoothSco = false;
    private boolean headsetRouted = false;
    private boolean speakerRouted = false;

    /**
     * True from routIncoming or routOutgoing until routTerminated, or until stopBusyTone releases
     * a tone; onHeadsetConnected, onScoAudioConnected, onScoAudioDisconnected and the call-state
     * listener do not change the route while it is false.
     */
    private boolean callActive;
    /**
     * True while a cellular call holds the audio; the three route setters do nothing then.
     */
    private boolean inGsmCall;

    /**
     * Route snapshot taken when a cellular call starts ringing, and used to restore the app call's
     * audio after that call ends.
     */
    private boolean wasBluetoothBeforeRing = false;
    private boolean wasHeadsetBeforeRing = false;
    private boolean wasSpeakerBeforeRing = false;

    /**
     * Set by a cellular RINGING event and by every OFFHOOK, and cleared by IDLE; an OFFHOOK seen
     * while it is set marks inGsmCall.
     */
    private boolean wasRinging;
    /**
     * True while the route is being restored after a cellular call; onScoAudioConnected and the
     * headset timer read it to choose the restored route, then clear it.
     */
    private boolean resuming;
    private boolean endLoopActive = false;
    private boolean wasEndLoopBeforeRing = false;
    private boolean scoPending = false;

    /**
     * Audio mode read just before onScoAudioConnected switches to Bluetooth, and set back when SCO
     * is stopped or the headset goes away.
     */
    private int previousAudioMode;

    /**
     * Created lazily by getHeadsetTimer and reused; headsetWaitPending tracks whether it is
     * counting.
     */
    private CountDownTimer headsetTimer = null;

    private boolean headsetConnected;
    private boolean bluetoothAudioConnected;
    /**
     * Cleared at the start of a resume after a cellular call and set by the first SCO connection,
     * so Bluetooth is chosen again at most once per resume.
     */
    private boolean headsetRestored;
    private boolean audioActive;
    /**
     * True while the SCO retry timer runs; every path that cancels the timer clears this first.
     */
    private boolean headsetWaitPending;

    private BluetoothMonitorImpl bluetoothHelper;
    private WiredHeadsetMonitorImpl speakerHelper;
    private AudioRouteControllerImpl routeController;

    @Override
    public AudioRouteController getRouter() {
        return getRouteController();
    }

    /**
     * Builds both device monitors and the route controller, connects route changes to
     * audioStateNotifier and starts the call-state listener thread; the monitors stay idle until
     * isActive().
     */
    public CallAudioRouter() {
        bluetoothHelper = new BluetoothMonitorImpl(MainApplication.Companion.getContext());
        speakerHelper = new WiredHeadsetMonitorImpl(MainApplication.Companion.getContext());
        routeController = new AudioRouteControllerImpl();
        // Maps each routing value to listener calls in the order shown;
        // ROUTING_HEADSET_HARDWARE_CONNECTED and ROUTING_UNKNOWN produce no calls.
        routeController.addListener(routing -> {
            for (AudioStateListener l : audioStateNotifier.listeners) {
                if (routing == AudioRouting.ROUTING_SPEAKER) {
                    l.routeAudioToSpeaker();
                    l.onSpeakerEnabled();
                    l.onSpeakerSelected();
                } else if (routing == AudioRouting.ROUTING_HEADSET) {
                    l.routeAudioToHeadset();
                    l.onSpeakerDisabled();
                } else if (routing == AudioRouting.ROUTING_BLUETOOTH) {
                    l.onSpeakerDisabled();
                    l.onBluetoothSelected();
                }
            }
        });
        audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        telephonyManager = (TelephonyManager) MainApplication.Companion.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // The phone-state listener is created on this separate thread, which prepares a Looper, so
        // its call-state callbacks run there and not on the constructing thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                startPhoneStateListener();
            }
        }).start();

        vibrator = (Vibrator) MainApplication.Companion.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static class InstanceHolder {
        private static CallAudioRouter instance;
    }

    /**
     * Lazily creates the single shared instance under a class lock; the first caller pays for
     * building the monitors and starting the listener thread.
     */
    public static CallAudioRouter getInstance() {
        if (InstanceHolder.instance == null) {
            synchronized (CallAudioRouter.class) {
                if (InstanceHolder.instance == null) {
                    InstanceHolder.instance = new CallAudioRouter();
                }
            }
        }
        return InstanceHolder.instance;
    }

    private void startPhoneStateListener() {
        // Prepares a Looper on this thread so the listener created next is bound to it;
        // Looper.loop() then blocks, keeping the thread alive to deliver the callbacks.
        Looper.prepare();
        telephonyManager.listen(createPhoneStateListener(),
                PhoneStateListener.LISTEN_CALL_STATE);
        Looper.loop();
    }

    /**
     * Registers this object with both monitors and starts them, then returns true in every case.
     */
    @Override
    public boolean isActive() {
        AppLogger.logInfo(LOG_TAG, "start");
        bluetoothHelper.addListener(this);
        bluetoothHelper.start();
        speakerHelper.addListener(this);
        speakerHelper.start();
        return true;
    }

    /**
     * Unregisters from and stops both monitors, cancelling a pending SCO retry timer in between;
     * returns true in every case.
     */
    @Override
    public boolean isSuspended() {
        AppLogger.logInfo(LOG_TAG, "stop");
        bluetoothHelper.removeListener(this);
        bluetoothHelper.stop();
        if(headsetWaitPending) {
            headsetWaitPending = false;
            getHeadsetTimer().cancel();
        }
        speakerHelper.removeListener(this);
        speakerHelper.stop();
        return true;
    }

    /**
     * Notifies device listeners first, then clears the connection flag, stops any SCO retries,
     * restores the saved audio mode and turns Bluetooth SCO off whether or not it was on.
     */
    @Override
    public void onHeadsetDisconnected() {
        AppLogger.logInfo(LOG_TAG, "onHeadsetDisconnected");
        for (AudioDeviceListener l : audioDeviceNotifier.listeners) l.onHeadsetDisconnected();
        headsetConnected = false;
        if(headsetWaitPending) {
            headsetWaitPending = false;
            getHeadsetTimer().cancel();
        }
        setAudioMode(previousAudioMode);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    /**
     * Starts waiting for SCO audio only during an app call with no cellular call in progress; the
     * wait blocks this caller for up to 700 ms. In every other case only the flag is recorded.
     */
    @Override
    public void onHeadsetConnected() {
        AppLogger.logInfo(LOG_TAG, "onHeadsetConnected");
        for (AudioDeviceListener l : audioDeviceNotifier.listeners) l.onHeadsetConnected();
        headsetConnected = true;
        if(callActive && !inGsmCall) {
            waitForHeadsetSco();
        }
    }

    /** A Bluetooth headset coming or going is handled as a headset (one that may carry SCO audio) coming or going. */
    @Override
    public void onBluetoothConnected() {
        onHeadsetConnected();
    }

    @Override
    public void onBluetoothLost() {
        onHeadsetDisconnected();
    }

    /**
     * Blocks the calling thread for up to 700 ms on this object's monitor, then starts the SCO
     * retry timer, which onScoAudioConnected cancels once SCO comes up and which otherwise falls
     * back to another route in onFinish.
     */
    private void waitForHeadsetSco() {
        synchronized (this) {
            try {
                wait(700);
            } catch(Exception e) {
            }
            headsetWaitPending = true;
            getHeadsetTimer().start();
        }
    }

    /**
     * Restores the saved audio mode in every case, but turns SCO off only when SCO audio is
     * reported connected.
     */
    private void tryStopBluetoothSco() {
        setAudioMode(previousAudioMode);
        AppLogger.logInfo(LOG_TAG, "tryToStopBluetoothSco() bluetoothAudioConnected=" + bluetoothAudioConnected);
        if(bluetoothAudioConnected) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Clears both SCO flags. During an app call with no cellular call and no speaker selected, it
     * notifies the controller of the headset route directly, without setHeadsetOn, so
     * headsetRouted and AudioManager's speaker setting are left unchanged.
     */
    @Override
    public void onScoAudioDisconnected() {
        AppLogger.logInfo(LOG_TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        bluetoothAudioConnected = false;
        bluetoothSco = false;
        AppLogger.logInfo(LOG_TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);

        if(callActive && !inGsmCall && !isSpeakerRouted()) {
            routeController.notifyHeadsetRoute();
        }
    }

    /**
     * Picks the route once SCO audio is up. In a normal call it selects Bluetooth. While resuming
     * after a cellular call, it selects Bluetooth only if Bluetooth was the route before the ring
     * and no SCO connection has restored it yet; otherwise it selects the speaker or headset that
     * was in use. Example: the speaker is in use, a cellular call rings and ends, then SCO
     * connects with resuming true and wasBluetoothBeforeRing false, so setSpeakerphoneOn runs.
     */
    @Override
    public void onScoAudioConnected() {
        AppLogger.logInfo(LOG_TAG, "onScoAudioConnected: inGSMCall = " + inGsmCall);
        AppLogger.logInfo(LOG_TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        bluetoothAudioConnected = true;
        AppLogger.logInfo(LOG_TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        for (AudioDeviceListener l : audioDeviceNotifier.listeners) l.onAudioRoutedToBluetooth();
        // Listeners still hear about the connection, but without an app call no route or resume
        // flag changes.
        if(!callActive) {
            return;
        }
        if(!inGsmCall) {
            if(headsetWaitPending) {
                headsetWaitPending = false;
                getHeadsetTimer().cancel();
            }
            if((callActive && !resuming)
                    || (callActive && resuming && wasBluetoothBeforeRing && !headsetRestored)) {
                // Saved before setBluetoothOn switches to MODE_IN_COMMUNICATION, so
                // tryStopBluetoothSco and onHeadsetDisconnected can restore the earlier mode.
                previousAudioMode = audioManager.getMode();
                setBluetoothOn();
            } else if(wasSpeakerBeforeRing) {
                setSpeakerphoneOn();
            } else {
                setHeadsetOn();
            }
        }
        // Reached whenever an app call is active, even during a cellular call, and ends any resume
        // in progress.
        headsetRestored = true;
        resuming = false;
    }

    // Keeps asking for Bluetooth SCO every second for up to ten seconds, then falls back.
    private CountDownTimer getHeadsetTimer() {
        // One timer is created and reused; cancel followed by start runs the whole countdown
        // again.
        if(headsetTimer == null) {
            headsetTimer = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    AppLogger.logInfo(LOG_TAG, "onTick");
                    audioManager.startBluetoothSco();
                }

                @Override
                public void onFinish() {
                    // Runs only when the countdown expires without being cancelled. While
                    // resuming, it restores the speaker if the speaker was the route before the
                    // ring, otherwise the headset; outside a resume it always selects the headset.
                    headsetWaitPending = false;
                    if(resuming) {
                        if(wasSpeakerBeforeRing) {
                            setSpeakerphoneOn();
                        } else {
                            setHeadsetOn();
                        }
                        resuming = false;
                    } else {
                        setHeadsetOn();
                    }
                    AppLogger.logInfo(LOG_TAG, "onFinish fail to connect to headset audio");
                }
            };
        }
        return headsetTimer;
    }

    /**
     * Incoming and outgoing calls use the same routing start.
     */
    @Override
    public void routIncoming() {
        AppLogger.logInfo(LOG_TAG, "routIncoming");
        startAudioRouting();
    }

    @Override
    public void routOutgoing() {
        AppLogger.logInfo(LOG_TAG, "routOutgoing");
        startAudioRouting();
    }

    /**
     * Marks an app call active and picks the first route. SCO audio already up gives Bluetooth; a
     * connected headset without SCO starts the 700 ms wait and the retry timer; otherwise the
     * headset route is used. The focus result is only logged. A pending busy-tone timer is
     * cancelled first so its task cannot clear callActive for the new call.
     */
    private void startAudioRouting() {
        callActive = true;
        int request = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AppLogger.logInfo(LOG_TAG, "AUDIO FOCUS REQUEST GRANTED");
        }
        if(busyTimer != null) {
            busyTimer.cancel();
            busyTimer = null;
        }
        if(headsetWaitPending) {
            headsetWaitPending = false;
            getHeadsetTimer().cancel();
        }
        if(bluetoothAudioConnected) {
            setBluetoothOn();
        } else if(headsetConnected) {
            waitForHeadsetSco();
        } else {
            setHeadsetOn();
        }
    }

    /**
     * Clears callActive first, so SCO and call-state events arriving meanwhile no longer reroute.
     * With a headset connected it then blocks up to one second before stopping SCO, and finally
     * returns to the headset route and requests MODE_NORMAL.
     */
    @Override
    public void routTerminated() {
        AppLogger.logInfo(LOG_TAG, "routTerminated");
        callActive = false;
        if(headsetWaitPending) {
            headsetWaitPending = false;
            getHeadsetTimer().cancel();
        }
        if(headsetConnected) {
            synchronized (this) {
                try {
                    wait(1000);
                } catch(Exception e) {
                }
            }
            tryStopBluetoothSco();
        }
        setHeadsetOn();
        this.setAudioMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Each call starts a new thread that calls AudioManager.setMode, so the mode changes after
     * this method returns, and successive calls run on separate threads with no order enforced
     * between them.
     */
    public void setAudioMode(int mode){
        new ModeThread(mode).start();
    }

    /**
     * Carries one mode value to apply on its own thread; super.run() does nothing because no
     * Runnable was given.
     */
    public class ModeThread extends Thread{
        int mode = 0;
        public ModeThread(int mode){
            this.mode = mode;
        }
        @Override
        public void run(){
            super.run();
            audioManager.setMode(mode);
        }
    }

    /**
     * Starts vibration unless the ringer is silent, then builds a looping ringtone player. With no
     * cellular call active it plays ringtoneUri on STREAM_RING, or on STREAM_VOICE_CALL when a
     * headset is connected; during a cellular call it plays the in-call ringtone. Without the
     * permission a raw resource ringtone plays instead, and setRingtoneSource may move the same
     * player to ringtoneUri once the callback reports a grant. Any exception is only logged.
     */
    @Override
    public synchronized void startRingtone() {
        ringing = true;
        if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT){
            vibrateForRing();
        }

        // Created before the early return below, so stopRingtone has a player to release even when
        // call sound is off in settings.
        ringtonePlayer = new MediaPlayer();
        try {
            final Context context = MainApplication.Companion.getContext();
            // The call-sound setting defaults to true when unset; with it off or no context the
            // player stays unprepared and silent, although vibration has already started.
            if (!AppSettings.getBoolean("com.pcglobalco.bingotelapp.CALL_SOUND", true) || context == null){
                return;
            }
            final CallAudioRouter mCallAudioRouter = this;
            boolean isGranted = PermissionHelper.checkPermission(context, 1007, true, new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(ArrayList arrayList, boolean resultBoolean) {
                            mCallAudioRouter.setRingtoneSource(context, arrayList, resultBoolean);
                        }
                    });
            // Records the permission result in AppConstants.isFirstLaunch, as setRingtoneSource
            // also does.
            AppConstants.isFirstLaunch = isGranted;

            // CALL_STATE_IDLE means no cellular call is in progress.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                if (isGranted){
                    ringtonePlayer.setDataSource(context, ringtoneUri);
                }

                if (!headsetConnected) {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                } else {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
            } else {
                if (isGranted){
                    ringtonePlayer.setDataSource(context, getInCallRingtoneUri());
                }
            }

            // The mode follows the headset: MODE_RINGTONE without one, MODE_IN_COMMUNICATION with
            // one, applied on a separate thread.
            if (!headsetConnected) {
                setAudioMode(AudioManager.MODE_RINGTONE);
            } else {
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (!isGranted){
                Uri ringtoneUri = Uri.parse("android.resource://com.zalrebex.zangi/raw/rington");
                ringtonePlayer.setDataSource(context, ringtoneUri);
            }
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
            ringtonePlayer.start();
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Permission callback; resets the shared player, if it still exists, and plays the granted
     * ringtone on it.
     */
    private void setRingtoneSource(Context context,ArrayList arrayList, boolean resultBoolean){
        // A denial only records false. A grant replaces the player's source with ringtoneUri while
        // holding this object's lock, the same lock stopRingtone holds while releasing the player.
        if (resultBoolean) {
            AppConstants.isFirstLaunch = true;
            try{
                synchronized (this) {
                    if (ringtonePlayer != null) {
                        // reset() returns the player to its idle state so a new data source can be
                        // set.
                        ringtonePlayer.reset();
                        ringtonePlayer.setDataSource(context, ringtoneUri);
                        ringtonePlayer.setLooping(true);
                        ringtonePlayer.prepare();
                        ringtonePlayer.start();
                    }
                }
            } catch (IOException | IllegalStateException e) {
                AppLogger.logError(LOG_TAG, "ERROR MESSAGE = " + e.getMessage());
            }
        } else {
            AppConstants.isFirstLaunch = false;
        }
    }

    /**
     * Releases the player and stops vibration only if a player exists; ringing is cleared either
     * way.
     */
    @Override
    public synchronized void stopRingtone() {

        if(ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
            stopVibrate();
        }

        ringing = false;
    }

    @Override
    public boolean isRinging() {
        return ringing;
    }

    /**
     * The pattern means no initial delay, 700 ms on and 1500 ms off, repeated from index 0 until
     * cancelled; it also needs the vibrate setting, which defaults to true. During a cellular call
     * it cancels vibration instead.
     */
    private void vibrateForRing() {
        if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (AppSettings.getBoolean("com.pcglobalco.bingotelapp.CALL_VIBRATE", true)) {
                long[] pattern = {0, 700, 1500};
                vibrator.vibrate(pattern, 0);
            }
        } else {
            vibrator.cancel();
        }
    }


    private void stopVibrate() {
        vibrator.cancel();
    }

    /**
     * Run once by busyTimer 4000 ms after the busy tone starts; it stops the tone, then checks
     * whether SCO should be stopped.
     */
    private TimerTask createBusyToneTask() {
        return new TimerTask() {

            @Override
            public void run() {
                AppLogger.logInfo(LOG_TAG, "busyToneTimer run");
                stopBusyTone();
                checkScoAfterBusy();
            }

        };
    }

    /**
     * Plays the busy tone at volume 100 on the voice-call stream and schedules the stop task for
     * 4000 ms later. A failure to create the tone generator is only logged, and the stop task is
     * scheduled anyway.
     */
    @Override
    public synchronized void startBusyTone() {
        AppLogger.logInfo(LOG_TAG, "startBusyTone");
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY);
        } catch (RuntimeException e) {
            AppLogger.logWarning(LOG_TAG, "Exception caught while creating local tone generator: " + e);
        }
        busyTimer = new NamedTimer("Suggestion Timer");
        busyTimer.schedule(createBusyToneTask(), 4000);
    }

    /**
     * callActive is cleared only when a tone was playing, so calling this with no tone leaves the
     * routing state untouched.
     */
    @Override
    public synchronized void stopBusyTone() {
        AppLogger.logInfo(LOG_TAG, "stopBusyTone");
        if(toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
            callActive = false;
        }
    }

    /**
     * Stops SCO and restores the saved mode only if no new call has started since the busy tone
     * and a headset is still connected.
     */
    private synchronized void checkScoAfterBusy() {
        if(!callActive && headsetConnected) {
            AppLogger.logInfo(LOG_TAG, "cant init end call sound");
            tryStopBluetoothSco();
        }
    }

    /**
     * Needs callEndUri from setEndCallSound. The player releases itself on completion. Only
     * IOException is caught, and in that case the player is released at once.
     */
    @Override
    public synchronized void playEndCallSound() {
        callEndPlayer = new MediaPlayer();
        try {
            callEndPlayer.setDataSource(MainApplication.Companion.getContext(), callEndUri);
            callEndPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            callEndPlayer.prepare();
            callEndPlayer.setOnCompletionListener(MediaPlayer::release);
            callEndPlayer.start();
            // Only the reference is dropped; the player keeps playing and releases itself when done.
            callEndPlayer = null;
        } catch (IOException e) {
            AppLogger.logInfo(LOG_TAG, "cant init end call sound");
            callEndPlayer.release();
            callEndPlayer = null;
        }
    }

    /**
     * Records the loop as wanted even during a cellular call, when nothing plays, so
     * wasEndLoopBeforeRing can capture it; a second call while a loop player exists does nothing.
     */
    @Override
    public synchronized void startEndCallLoop() {
        this.endLoopActive = true;
        if(inGsmCall) {
            return;
        }
        if(callEndLoopPlayer == null) {
            callEndLoopPlayer = new MediaPlayer();
            try {
                callEndLoopPlayer.setDataSource(MainApplication.Companion.getContext(), callEndLoopUri);
                callEndLoopPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                callEndLoopPlayer.setLooping(true);
                callEndLoopPlayer.prepare();
                callEndLoopPlayer.start();
            } catch (IOException e) {
                AppLogger.logInfo(LOG_TAG, "cant start end call sound");
            }
        }
    }

    /**
     * Stops and releases the loop player if one exists, and clears the flag either way.
     */
    @Override
    public synchronized void stopEndCallLoop() {
        if(callEndLoopPlayer != null) {
            callEndLoopPlayer.stop();
            callEndLoopPlayer.release();
            callEndLoopPlayer = null;
        }
        this.endLoopActive = false;
    }

    /**
     * Uses the system default ringtone when the sound-type setting is on (default true) and a
     * default exists; otherwise it builds a resource URI from the given raw id. startRingtone and
     * setRingtoneSource read the result.
     */
    @Override
    public synchronized void setRingtoneUri(int ringtoneRawResourceId) {
        Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(MainApplication.Companion.getContext(), RingtoneManager.TYPE_RINGTONE);
        if (AppSettings.getBoolean("com.pcglobalco.bingotelapp.CALL_SOUND_TYPE", true) && (defaultRingtone != null)) {
            ringtoneUri = defaultRingtone;
        } else {
            ringtoneUri = Uri.parse("android.resource://com.pcglobalco.bingotelapp/" + ringtoneRawResourceId);
        }
    }

    /**
     * Built once from a fixed raw resource and cached for later calls.
     */
    private Uri getInCallRingtoneUri() {
        if (inCallRingtoneUri == null) {
            inCallRingtoneUri = Uri.parse("android.resource://com.pcglobalco.bingotelapp/" + AppResources.RawResources.in_call_ringtone);
        }

        return inCallRingtoneUri;
    }

    /**
     * Only the first call sets the URI; later calls with another id are ignored.
     */
    @Override
    public synchronized void setEndCallSound(int rawResourceId) {
        if(callEndUri == null) {
            callEndUri = Uri.parse("android.resource://com.pcglobalco.bingotelapp/" + rawResourceId);
        }
    }

    /**
     * As with setEndCallSound, the first id wins.
     */
    @Override
    public synchronized void setEndCallLoopSound(int rawResourceId) {
        if(callEndLoopUri == null) {
            callEndLoopUri = Uri.parse("android.resource://com.pcglobalco.bingotelapp/" + rawResourceId);
        }
    }

    /**
     * Does nothing during a cellular call. Otherwise it turns the speaker on, first turning SCO
     * off if this class had selected Bluetooth, and records the speaker route before notifying the
     * controller.
     */
    @Override
    public void setSpeakerphoneOn() {
        if(!inGsmCall) {
            AppLogger.logInfo(LOG_TAG, "setSpeakerPhoneOn");
            if(bluetoothSco) {
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.setSpeakerphoneOn(true);
            bluetoothSco = false;
            headsetRouted = false;
            speakerRouted = true;

            routeController.notifySpeakerRoute();
        }
    }

    /**
     * Does nothing during a cellular call. Otherwise it switches the speaker off, stops SCO if
     * Bluetooth was selected, and records the headset route before notifying the controller.
     */
    @Override
    public void setHeadsetOn() {
        if(!inGsmCall) {
            AppLogger.logInfo(LOG_TAG, "setHeadsetOn");
            if(audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
            if(bluetoothSco) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            bluetoothSco = false;
            headsetRouted = true;
            speakerRouted = false;

            routeController.notifyHeadsetRoute();
        }
    }

    /**
     * Does nothing during a cellular call. Otherwise it requests MODE_IN_COMMUNICATION on a
     * background thread, turns the speaker off and SCO on. It does not open the SCO link itself;
     * tryBluetoothRoute and the retry timer do that through startBluetoothSco.
     */
    @Override
    public void setBluetoothOn() {
        if(!inGsmCall) {
            AppLogger.logInfo(LOG_TAG, "setBluetoothOn");

            this.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);

            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(true);
            bluetoothSco = true;
            headsetRouted = false;
            speakerRouted = false;

            routeController.notifyBluetoothRoute();
        }
    }

    /**
     * Returns true only when no cellular call is active and the Bluetooth monitor reports a
     * connection; it then starts SCO and selects Bluetooth without waiting for
     * onScoAudioConnected.
     */
    @Override
    public Boolean tryBluetoothRoute() {
        if (!inGsmCall && bluetoothHelper.isConnected()) {
            audioManager.startBluetoothSco();
            setBluetoothOn();
            return true;
        }
        return false;
    }

    /**
     * Runs on the listener thread when a cellular call ends. It blocks up to five seconds, turns
     * off the speaker and SCO on AudioManager, and sets resuming. With a headset connected, the
     * SCO wait lets onScoAudioConnected or the timer choose the route; otherwise the speaker is
     * restored if it was in use before the ring, and the headset route is used in every other
     * case.
     */
    private void resumeAfterGsmCall() {
        AppLogger.logInfo(LOG_TAG, "resumeAfterGSMCall");
        if(callActive) {
            synchronized (this) {
                try {
                    wait(5000);
                } catch (Exception e) {
                }
            }
        }
        audioManager.setSpeakerphoneOn(false);
        if(bluetoothAudioConnected) {
            audioManager.setBluetoothScoOn(false);
        }
        AppLogger.logInfo(LOG_TAG, "Temporary start headset");
        resuming = true;
        headsetRestored = false;
        if(headsetConnected && callActive) {
            waitForHeadsetSco();
        } else {
            if (wasSpeakerBeforeRing) {
                setSpeakerphoneOn();
                resuming = false;
            } else if(wasHeadsetBeforeRing) {
                setHeadsetOn();
                resuming = false;
            } else {
                resuming = false;
                setHeadsetOn();
            }
        }
    }

    /**
     * Callbacks are ignored while no app call is routing, so the before-ring snapshot is taken
     * only for calls this class handles.
     */
    private PhoneStateListener createPhoneStateListener(){
        return new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if(!callActive) {
                    return;
                }
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        AppLogger.logInfo(LOG_TAG, "TelephonyManager.CALL_STATE_IDLE");
                        inGsmCall = false;
                        resumeAfterGsmCall();
                        wasRinging = false;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        AppLogger.logInfo(LOG_TAG, "TelephonyManager.CALL_STATE_RINGING");
                        // Snapshots the current route before the cellular call takes the audio,
                        // then turns the speaker off and stops SCO if it was connected.
                        resuming = true;
                        wasBluetoothBeforeRing = bluetoothSco;
                        wasSpeakerBeforeRing = speakerRouted;
                        wasHeadsetBeforeRing = headsetRouted;
                        wasEndLoopBeforeRing = endLoopActive;

                        audioManager.setSpeakerphoneOn(false);

                        if (bluetoothAudioConnected) {
                            tryStopBluetoothSco();
                            AppLogger.logInfo(LOG_TAG, "Stop Bluetooth SCO");
                        }

                        wasRinging = true;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        AppLogger.logInfo(LOG_TAG, "TelephonyManager.CALL_STATE_OFFHOOK");
                        // OFFHOOK after RINGING means a cellular call was answered, while OFFHOOK
                        // with no earlier ring leaves inGsmCall false. wasRinging is set at the
                        // end, so a later OFFHOOK before IDLE also counts as a cellular call.
                        if (wasRinging) {
                            inGsmCall = true;
                        } else {
                            inGsmCall = false;
                        }

                        resuming = false;
                        if(headsetWaitPending) {
                            headsetWaitPending = false;
                            getHeadsetTimer().cancel();
                        }

                        // Looks up a session that is non-null and reports itself active.
                        CallSession session = CallSession.findSessionMatching(new Predicate<CallSession>() {

                            @Override
                            public boolean apply(CallSession input) {
                                return input != null && input.isActive();
                            }
                        });
                        // A GSM call went off hook: hold an ongoing call, drop one not yet established.
                        if (session != null) {
                            AppLogger.logInfo(LOG_TAG, "CALL_STATE_OFFHOOK -> mAVSession == null");
                            if (session.getState() == AbstractCall.CallState.IN_CALL) {
                                AppLogger.logInfo(LOG_TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL");
                                // A call is held only if it is not already held locally and the
                                // off-hook followed a ring.
                                if (!session.isLocalHeld() && wasRinging) {
                                    AppLogger.logInfo(LOG_TAG, "CALL_STATE_OFFHOOK -> !mAVSession.isLocalHeld() && mWasRinging");
                                    session.holdCall2();
                                }
                            } else {
                                AppLogger.logInfo(LOG_TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() != ZangiInviteSession.InviteState.IN_CALL");
                                session.hangUp();
                            }
                        }
                        wasRinging = true;
                        break;
                }
            }
        };
    }

    @Override
    public BluetoothMonitor getBluetoothHelper() {
        return bluetoothHelper;
    }

    @Override
    public WiredHeadsetMonitor getSpeakerHelper() {
        return speakerHelper;
    }

    public AudioRouteControllerImpl getRouteController() {
        return routeController;
    }

    @Override
    public void deactivate() {
        audioActive = false;
    }

    @Override
    public void activate() {
        audioActive = true;
    }

    @Override
    public boolean isBluetoothSco() {
        return bluetoothSco;
    }

    /**
     * Also true when AudioManager reports neither SCO nor speaker on, even if headsetRouted is
     * false.
     */
    @Override
    public boolean isHeadsetRouted() {
        return headsetRouted || (!audioManager.isBluetoothScoOn() && !audioManager.isSpeakerphoneOn());
    }

    @Override
    public boolean isSpeakerRouted() {
        return speakerRouted;
    }

    @Override
    public boolean isInGsmCall() {
        return inGsmCall;
    }

    @Override
    public void setInGsmCall(boolean inGsmCall) {
        this.inGsmCall = inGsmCall;
    }

    @Override
    public boolean isRouting() {
        return callActive;
    }

    /**
     * Combines the route flags with the wired-headset monitor: headset routing plus a connected
     * wired headset gives ROUTING_HEADSET_HARDWARE_CONNECTED, and Bluetooth SCO takes precedence
     * over every other route.
     */
    @Override
    public AudioRouting getRoutingState() {
        return AudioRouting.resolve(isBluetoothSco(), isSpeakerRouted(), isHeadsetRouted(), speakerHelper.isConnected());
    }


    /**
     * Field initialisers run before the constructor body, so the route listener registered there
     * can already read this.
     */
    private final Listeners<AudioStateListener> audioStateNotifier = new Listeners<>();
    private final Listeners<AudioDeviceListener> audioDeviceNotifier = new Listeners<>();

    /** Told when the route moves to the speaker or the headset. */
    public Listeners<AudioStateListener> getAudioStateNotifier() {
        return audioStateNotifier;
    }

    /** Told when a headset comes or goes and when Bluetooth audio opens. */
    public Listeners<AudioDeviceListener> getAudioDeviceNotifier() {
        return audioDeviceNotifier;
    }

    /**
     * Keeps listeners in a CopyOnWriteArrayList, so a loop over them works on a snapshot and is
     * unaffected by adds or removes made during it; a listener already present is not added a
     * second time.
     */
    public static class Listeners<T> {
        final java.util.List<T> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void addListener(T listener) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        public void removeListener(T listener) {
            listeners.remove(listener);
        }
    }
}

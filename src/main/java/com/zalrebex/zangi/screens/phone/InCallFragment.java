/*
 * Runs the screen for a call in progress. It inflates a layout with or without video, finds the
 * active CallSession and shows the remote party's name and avatar. It also wires the hang-up,
 * keypad, mute, hold, speaker-route, chat and video buttons. A per-second timer task works out the
 * elapsed duration or a hold label on a background thread and posts the text and control states
 * back to the UI thread; a one-shot task shows an answering label until the session reports audio.
 * processUIEvent stops these tasks when the call ends or fails, rebinds on connect and starts the
 * duration timer when audio arrives. Audio callbacks, registered in onAttach and removed in
 * onDetach, keep the speaker button in step with the current route.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.audio.AudioDeviceListener;
import com.zalrebex.zangi.core.media.audio.AudioRouteObserver;
import com.zalrebex.zangi.core.media.audio.AudioStateListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.Predicate;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseCallScreen;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment.ScreenId;
import com.zalrebex.zangi.screens.phone.callbacks.AudioRouteChangeListener;
import com.zalrebex.zangi.screens.phone.callbacks.VideoCallListener;
import com.zalrebex.zangi.utils.ViewUtils;
import com.pcglobalco.bingotelapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class InCallFragment extends BaseCallScreen implements
    AudioRouteObserver,
    AudioDeviceListener,
    AudioStateListener,
    StatisticListener,
    AudioRouteChangeListener
{
  /**
   * Static, so every instance shares it. It is assigned only by bindCallSession and is null when
   * no matching session was found; most handlers and both timer tasks check for null before using
   * it.
   */
  public static CallSession avSession;
  private static final String TAG = InCallFragment.class.getCanonicalName();

  private ImageView hangupButton;
  private ImageView videoCameraButton;
  private ImageView messageButton;
  private ImageView callingBackground;
  private ImageView avatarImage;
  private ImageView muteButton;
  private ImageView holdButton;
  private ImageView speakerButton;

  private TextView displayName;
  private TextView displayNumber;
  private TextView videoCameraText;
  private TextView bcStatsText;
  private TextView p2pText;
  private TextView videoP2pText;
  private TextView speakerText;

  View rootView;

  private Drawable defaultAvatar;

  private NamedTimer audioWaitingTimer;
  /**
   * Static flag written by setHoldState and cleared again by the LOCAL_RESUME_OK event.
   */
  public static boolean onHold = false;
  private ZangiContact contact;

  private AudioManager audioManager;

  private String remoteNumber;
  /**
   * Set when the chat button leaves the call screen, so that onDetach asks HomeActivity to show
   * its return-to-call control and then clears the flag.
   */
  private boolean returnToCall;

  /**
   * Milliseconds since the session's start time, recomputed on every tick of the duration task.
   */
  private long callStartElapsed;
  private CallTimer callTimer;
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
  /**
   * Non-null while the per-second duration task is scheduled. startCallTimer uses it as a guard,
   * and every stop path cancels the timer, cancels the task and sets this back to null so the
   * timer can be started again later.
   */
  private TimerTask inCallTask = null;
  /**
   * Non-null while the delayed answering task is pending. The AUDIO event starts the duration
   * timer only when it finds this set.
   */
  private TimerTask audioWaitingTask = null;
  private RelativeLayout optionsLayout;
  private boolean videoEnabled;

  /**
   * speakerOn and headsetOn are seeded in onAttach and updated by the speaker and headset
   * callbacks; onCreateView and the speaker button read them to choose the icon and label.
   */
  private boolean speakerOn;
  private boolean headsetOn;

  private NamedTimer pendingTimer = null;
  private NamedTimer inCallTimer;

  /**
   * Created in the constructor and cancelled in onDestroy through cancelBlankPacketTimer.
   */
  private final NamedTimer blankPacketTimer;

  /**
   * Records whether disableControls is in effect, so the per-second tick calls disableControls or
   * enableControls only when the state has to change.
   */
  private boolean controlsDisabled = false;
  /**
   * Opacity given to disabled buttons; 1f restores them.
   */
  private float disabledAlpha = 0.25f;
  private View bgLayerView;

  /**
   * videoEnabled is fixed here from AppConstants.videoCallDefault and decides which layout
   * onCreateView inflates.
   */
  public InCallFragment() {
    super();
    setEmail(TAG);
    setCurrentScreen(ScreenId.IN_CALL);
    videoEnabled = AppConstants.videoCallDefault;
    blankPacketTimer = new NamedTimer("Timer Blank Packet");
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with removeStatisticListener in onDestroy; the statistics callbacks below fill the bc
    // and p2p text views.
    ZangiWrapper.addStatisticListener(this);
  }

  @SuppressWarnings("deprecation")
  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

    // Draws the screen edge to edge. API 21 and later get transparent system bars; API 19 and 20
    // get translucent bar flags; older versions are left unchanged.
    if (getActivity() != null && getActivity().getWindow() != null) {
      if (Build.VERSION.SDK_INT >= 21) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        getActivity().getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      } else if (Build.VERSION.SDK_INT >= 19) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }
    }

    AppLogger.logInfo(TAG, "!!!!!onCreateView");

    // Only the video layout has the camera button and its text, so these fields stay null
    // otherwise. Every later use of them is guarded by videoEnabled.
    if (videoEnabled) {
      rootView = inflater.inflate(R.layout.screen_in_call, container, false);
      videoCameraButton = (ImageView) rootView.findViewById(R.id.video_phone_camera);
      videoCameraText = (TextView) rootView.findViewById(R.id.video_phone_text);
      videoCameraButton.setOnClickListener(videoClickListener);
      videoCameraButton.setAlpha(1f);
      videoCameraText.setAlpha(1);
    } else {
      rootView = inflater.inflate(R.layout.screen_in_call_when_video_disable, container, false);
    }
    // The low-bandwidth banner shows on Wi-Fi when the Wi-Fi preference is on, on mobile data when
    // the cellular preference is on, and for network type 9 whatever the preferences say. For
    // example, with only the cellular preference on and a Wi-Fi network, the banner is hidden.
    View lowBandwidthInfo = rootView.findViewById(R.id.low_bandwidth_info);
    boolean lowBandwidthWifiMode = getContactManager().getBooleanPreference(AppConstants.lowBandwidthModeWifiResourceUri, false);
    boolean lowBandwidthCellularMode = getContactManager().getBooleanPreference(AppConstants.lowBandwidthModeCellularResourceUri, false);
    int networkType = Engine.getInstance().getServicesM().getNetworkType();
    if (lowBandwidthWifiMode && networkType == ConnectivityManager.TYPE_WIFI) {
      lowBandwidthInfo.setVisibility(View.VISIBLE);
    } else {
      if ((lowBandwidthCellularMode && networkType == ConnectivityManager.TYPE_MOBILE)
           || networkType == 9) {
        lowBandwidthInfo.setVisibility(View.VISIBLE);
      } else {
        lowBandwidthInfo.setVisibility(View.GONE);
      }
    }
    AppLogger.logInfo(TAG, "stopRingBackTone from in call screen");
    optionsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_options);
    callingBackground = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
    optionsLayout.setKeepScreenOn(true);
    hangupButton = (ImageView) rootView.findViewById(R.id.view_call_trying_imageButton_hang);
    displayName = (TextView) rootView.findViewById(R.id.incall_display_name);
    displayNumber = (TextView) rootView.findViewById(R.id.incall_display_number);
    messageButton = (ImageView) rootView.findViewById(R.id.video_phone_message);
    bcStatsText = (TextView) rootView.findViewById(R.id.in_call_screen_bc);
    p2pText = (TextView) rootView.findViewById(R.id.in_call_screen_p2p);
    videoP2pText = (TextView) rootView.findViewById(R.id.video_in_call_screen_p2p);
    videoP2pText.setVisibility(View.GONE);
    bcStatsText.setVisibility(View.GONE);
    p2pText.setVisibility(View.GONE);
    ViewUtils.applyTextStyle(displayName);
    avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
    defaultAvatar = getResources().getDrawable(R.drawable.ic_default_contact_avatar);
    ImageView keypadButton = (ImageView) rootView.findViewById(R.id.video_phone_keypad);
    muteButton = (ImageView) rootView.findViewById(R.id.video_phone_mute);
    holdButton = (ImageView) rootView.findViewById(R.id.video_phone_hold);
    speakerButton = (ImageView) rootView.findViewById(R.id.video_phone_speaker);
    speakerText = (TextView) rootView.findViewById(R.id.video_phone_speaker_text);

    keypadButton.setAlpha(1f);
    holdButton.setAlpha(1f);
    speakerButton.setAlpha(1f);
    muteButton.setAlpha(1f);
    messageButton.setAlpha(1f);

    // When the session already reports audio routing, the session is set muted and the mic button
    // starts in its selected state.
    if (avSession != null && avSession.hasAudioRouting()) {
      avSession.setAudioMuted(true);
      muteButton.setImageResource(R.drawable.mic_select);
    }

    if (avSession != null && avSession.isLocalHeld()) {
        holdButton.setImageResource(R.drawable.hold_select);
    }


    // The speaker icon is settled by checks in sequence, each overriding the one before:
    // Bluetooth, then headset routing, then speaker routing, and finally the headsetOn flag. For
    // example, with the speaker routed and headsetOn true, the headset icon wins.
    if (getAppServices().getAudioService().isBluetoothSco()) {
      speakerButton.setImageResource(R.drawable.bluetooth_select);
      speakerText.setText(getString(R.string.calling_label_bluetooth));
    }

    if (getAppServices().getAudioService().isHeadsetRouted()) {
      if (headsetOn) {
        speakerButton.setImageResource(R.drawable.headset_select);
        speakerText.setText(getString(R.string.calling_label_headset));
      } else if (speakerOn) {
        speakerButton.setImageResource(R.drawable.speaker);
        speakerText.setText(getString(R.string.calling_label_speaker));
      } else {
        speakerButton.setImageResource(R.drawable.speaker);
        speakerText.setText(getString(R.string.calling_label_speaker));
      }
    }

    if (getAppServices().getAudioService().isSpeakerRouted()) {
      speakerButton.setImageResource(R.drawable.speaker_select);
      speakerText.setText(getString(R.string.calling_label_speaker));
    }

    if (headsetOn) {
      speakerButton.setImageResource(R.drawable.headset_select);
      speakerText.setText(getString(R.string.calling_label_headset));
    }

    audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

    hangupButton.setOnClickListener(hangupListener);
    keypadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        KeypadBottomSheet keypadBottomSheet = new KeypadBottomSheet();
        keypadBottomSheet.setHangupListener(hangupListener);
        keypadBottomSheet.show(getActivity().getSupportFragmentManager(), " Keypad BottomSheet ");
      }
    });

    muteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleMic(muteButton);
      }
    });

    holdButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleHold();
      }
    });

    speakerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tap cycles the route. From the headset route it goes to the speakerphone; from
        // Bluetooth it goes to the headset; from the speaker it goes to Bluetooth when Bluetooth
        // is connected and to the headset otherwise. The session comes from the activity
        // arguments, not from avSession, so a null result only skips applyAudioMode.
        final CallSession callSession = CallSession.findSessionByBundle(getActivityArgs2());
        if (getAppServices().getAudioService().isHeadsetRouted()) {
          // On large or xlarge screens, a tap is ignored while the label already reads speaker.
          if (getContext() != null && isTablet(getContext())) {
            if (speakerText.getText().equals(getString(R.string.calling_label_speaker))) {
              return;
            }
          }

          if (callSession != null) {
            // The session's audio mode is switched to true before the speakerphone is turned on.
            // The other branches pass false when leaving the speaker.
            callSession.applyAudioMode(true);
          }
          getAppServices().getAudioService().setSpeakerphoneOn();
          speakerButton.setImageResource(R.drawable.speaker_select);
          speakerText.setText(getString(R.string.calling_label_speaker));
          onSpeakerModeChanged(true);
        } else if (getAppServices().getAudioService().isBluetoothSco()) {
          if (callSession != null) {
            callSession.applyAudioMode(false);
          }
          getAppServices().getAudioService().setHeadsetOn();
          if (headsetOn) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
          } else {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
          }
        } else if (getAppServices().getAudioService().isSpeakerRouted()) {
          // With Bluetooth available, the audio goes to it.
          if (getAppServices().getAudioService().getBluetoothHelper().isConnected()) {
            if (callSession != null) {
              callSession.applyAudioMode(false);
            }
            getAppServices().getAudioService().tryBluetoothRoute();
            speakerButton.setImageResource(R.drawable.bluetooth_select);
            speakerText.setText(getString(R.string.calling_label_bluetooth));
          } else {
            getAppServices().getAudioService().setHeadsetOn();
            if (headsetOn) {
              speakerButton.setImageResource(R.drawable.headset_select);
              speakerText.setText(getString(R.string.calling_label_headset));
            } else {
              speakerButton.setImageResource(R.drawable.speaker);
              speakerText.setText(getString(R.string.calling_label_speaker));
              onSpeakerModeChanged(false);
            }
          }
        }
      }
    });

    messageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Set before navigating away so that onDetach, which runs when the fragment leaves, can
        // restore the return-to-call control.
        returnToCall = true;
        ConversationHolder.ActiveConversation.openFromCall();
        getNavigator().startActivityFromWithFlag(HomeActivity.class, new Intent(), getActivity(), false);
      }
    });
    // A null number makes bindCallSession take the first active session.
    bindCallSession(null, rootView);

    // Shows the last bc value stored by updateBCStatistic, or 6 when none has been saved yet.
    bcStatsText.setText(String.format("bc: %d", getPreferences().getInt("BC_COUNT", 6)));

    return rootView;
  }

  @Override
  public boolean isTablet(Context context) {
    // True when the screen-size bits of the configuration are LARGE or XLARGE; the speaker button
    // uses this check.
    return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        || ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
  }

  /**
   * Marks the activity arguments to turn on local video, with call screen action 3, then hands off
   * to the host activity. The host must implement VideoCallListener or the cast fails.
   */
  private void sendVideoCall() {
    getActivityArgs2().putBoolean(AppConstants.turnOnLocalVideoAction, true);
    getActivityArgs2().putInt(AppConstants.callScreenAction, 3);
    AppLogger.logInfo(TAG, "ScreenInCall videoCall Button clicked");
    ((VideoCallListener) getActivity()).processVideoCall("true");
  }
  
  private void onVideoButtonClick(View v) {
      // When checkPermission returns true with request code 1009, the video call starts at once.
      // Otherwise onPermissionResult runs later and starts it only if granted is true.
      if (PermissionHelper.checkPermission(getActivity(), 1009, true, (permissions, granted) -> onPermissionResult(permissions, granted))) {
          sendVideoCall();
      }
  }

  private void onPermissionResult(ArrayList permissions, boolean granted) {
      if (granted) {
          sendVideoCall();
      }
  }

  private View.OnClickListener videoClickListener = v -> onVideoButtonClick(v);

  // Sends the pressed keypad digit; tag 10 is "*", tag 11 is "#"
  private View.OnClickListener keypadClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (avSession != null) {
        String keyStr;
        // Tags 10 and 11 map to "*" and "#"; any other tag is sent as its decimal text, so a tag
        // of "7" gives "7".
        int tagInt = NumberUtils.parseIntOrDefault(v.getTag().toString(), -1);
        switch (tagInt) {
          case 10:
            keyStr = "*";
            break;
          case 11:
            keyStr = "#";
            break;
          default:
            keyStr = Integer.toString(tagInt);
            break;
        }
        avSession.isNumberBlocked(keyStr);
      }
    }
  };

  private View.OnClickListener hangupListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Disabled so that repeated taps cannot hang up twice; onResume enables it again. The tasks
      // are stopped before hangUpCall so that no later tick overwrites the call-ended text.
      hangupButton.setEnabled(false);
      if (inCallTask != null) {
        inCallTimer.cancel();
        inCallTimer.purge();
        inCallTask.cancel();
        inCallTask = null;
      }

      if (audioWaitingTask != null) {
        audioWaitingTask.cancel();
        audioWaitingTask = null;
        audioWaitingTimer.cancel();
        audioWaitingTimer.purge();
      }

      if (callTimer != null && getContext() != null) {
        callTimer.setCallText(getContext().getString(R.string.call_end));
      }
      hangUpCall();
    }
  };

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * With a null number it picks the first active session; with a number (the call id from
   * CONNECTED) it looks the session up by that number. When nothing is found it returns after
   * finding the CallTimer view, leaving the name, avatar and timers unbound.
   */
  private void bindCallSession(String numberFromMessage, View rootView) {
    if (numberFromMessage == null) {
      avSession = CallSession.findSessionMatching(new Predicate() {
        @Override
        public boolean apply(Object o) {
          CallSession s = (CallSession) o;
          return s != null && s.isActive();
        }
      });
    } else {
      avSession = CallSession.findSession(numberFromMessage);
    }

    AppLogger.logInfo(TAG, "!!!!!handleSipEventInCall avSession =" + avSession);

    callTimer = (CallTimer) rootView.findViewById(R.id.view_call_trying_textView_info);

    if (avSession == null) {
      return;
    } else {
      remoteNumber = avSession.getRemoteId();
      String remoteName = avSession.getSessionName();
      contact = getImportService().findContactByNumber(remoteNumber);
      // The secondary line shows the session name when there is one and the remote id otherwise;
      // the name also serves as a second way to find the contact.
      if (TextUtils.isEmpty(remoteName)) {
        displayNumber.setText(remoteNumber);
      } else {
        displayNumber.setText(remoteName);
        if (contact == null) {
          contact = getImportService().getContactByNumber(remoteName);
        }
      }

      String numberToInfo = avSession.getRemoteId();

      boolean showNumber = false;
      // Without a contact on a connected call, the avatar is labelled with the local id, which
      // also forces the number line to show, or with the remote name when the local id is empty.
      // The number line's final visibility is decided further down from success and showNumber.
      if (contact == null) {
        if (avSession.isCallConnected()) {
          if (avSession.getLocalId() != null && avSession.getLocalId().length() != 0) {
            showNumber = true;
            numberToInfo = avSession.getLocalId();
          } else {
            numberToInfo = avSession.getRemoteName();
          }
        } else {
          displayNumber.setVisibility(View.GONE);
        }
      }

      bgLayerView = rootView.findViewById(R.id.bg_layer_view);
      boolean success = bindContactAvatar(contact, avatarImage, callingBackground, bgLayerView, displayName, numberToInfo, 0, false, remoteName);

      // Posted so the text is fitted after layout has measured the view. isAdded covers the case
      // where the fragment has left in the meantime.
      displayName.post(new Runnable() {
        @Override
        public void run() {
          if (isAdded()) {
            fitTextSize(displayName, displayName.getTextSize());
          }
        }
      });

      if (!success || showNumber) {
        displayNumber.setVisibility(View.VISIBLE);
      } else {
        displayNumber.setVisibility(View.GONE);
      }

      // Until the session reports audio, the answering label is scheduled for 1500 ms later and
      // the duration timer waits for the AUDIO event; an already-reported session starts the
      // duration timer at once.
      if (!avSession.isReportedFlag()) {
        audioWaitingTimer = new NamedTimer("Audio Waiting Timer");
        audioWaitingTask = createAnsweringTask();
        audioWaitingTimer.schedule(audioWaitingTask, 1500);
      } else {
        startCallTimer();
      }
    }
  }

  /**
   * Starts the per-second task only once and only when the session allows a timer. In every other
   * case, including when the task already exists, the label is set to the connecting text.
   */
  private void startCallTimer() {
    if (inCallTask == null && avSession.canShowTimer()) {
      inCallTimer = new NamedTimer("Timer In Call");
      // Runs on the NamedTimer's thread, so every view change is posted with runOnUiThread, and
      // the activity and isAdded checks skip ticks after the fragment has gone.
      inCallTask = new TimerTask() {

        @Override
        public void run() {

          Activity a = getActivity();

          if (a == null) {
            return;
          }

          if (!isAdded()) {
            return;
          }

          if (avSession != null) {
            String durationPrefix = "";
            // isLocalHeld is the held state: its text is the hold label, and controls
            // are disabled while audio routing is busy.
            if (avSession.isLocalHeld()) {
              // When both sides hold, the label says the other party is on another call; when only
              // the local side holds, it shows the on-hold text.
              if (avSession.isRemoteHeld()) {
                durationPrefix = getString(R.string.is_on_anoter_call_hold);
              } else {
                durationPrefix = getString(R.string.call_on_hold);
              }
              a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  // During a GSM call, mute, hold, speaker and camera are disabled. Otherwise only
                  // the camera stays disabled while held, and the other controls are enabled again
                  // if an earlier tick had disabled them.
                  if (getAppServices().getAudioService().isInGsmCall()) {
                    if (!controlsDisabled) {
                      disableControls();
                    }

                  } else {
                    if (videoEnabled) {
                      videoCameraButton.setEnabled(false);
                      videoCameraButton.setAlpha(disabledAlpha);
                      videoCameraText.setAlpha(disabledAlpha);
                    }
                    if (controlsDisabled) {
                      enableControls();
                    }
                  }
                }
              });

            } else if (avSession.isRemoteHeld()) {
              a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  if (videoEnabled) {
                    videoCameraButton.setEnabled(false);
                    videoCameraButton.setAlpha(disabledAlpha);
                    videoCameraText.setAlpha(disabledAlpha);
                  }
                }
              });
              durationPrefix = getString(R.string.is_on_anoter_call_hold);
            } else {
              durationPrefix = "";
              // For an active call it enables the controls, clears the hold state on every tick
              // and formats the elapsed time as mm:ss. For example, 125000 ms gives 2 minutes and
              // 125 - 120 = 5 seconds, so "02:05". Minutes are not capped, so 3725000 ms gives
              // "62:05". With no CallTimer view the prefix stays empty.
              if (callTimer != null) {
                a.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (videoEnabled) {
                      videoCameraButton.setEnabled(true);
                      videoCameraButton.setAlpha(1f);
                      videoCameraText.setAlpha(1);
                    }
                    if (controlsDisabled) {
                      enableControls();
                    }
                    setHoldState(false);
                  }
                });
                callStartElapsed = SystemClock.elapsedRealtime() - avSession.getStartTime();
                durationPrefix =
                    String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(callStartElapsed), TimeUnit.MILLISECONDS.toSeconds(callStartElapsed)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callStartElapsed)));
              }
            }

            final String text = durationPrefix;
            // Queued after the control-state runnable, so on the UI thread the text is applied
            // after the controls change.
            a.runOnUiThread(() -> updateCallText(text));
          }
        }

        private void updateCallText(final String text) {
          if (!isAdded()) return;
          if (callTimer != null) {
            callTimer.setCallText(text);
          }
        }
      };
      // First run at once, then every 1000 ms, until a stop path cancels it.
      inCallTimer.schedule(inCallTask, 0, 1000);
    } else {
      if (getContext() != null) {
        callTimer.setCallText(getContext().getString(R.string.connecting));
      }

    }
  }

  /**
   * Dims and disables speaker, mute and hold, plus the camera in the video layout, and records the
   * state in controlsDisabled.
   */
  private void disableControls() {

    if (videoEnabled) {
      videoCameraButton.setEnabled(false);
      videoCameraButton.setAlpha(disabledAlpha);
      videoCameraText.setAlpha(disabledAlpha);
    }

    speakerButton.setEnabled(false);
    muteButton.setEnabled(false);
    holdButton.setEnabled(false);

    speakerButton.setAlpha(disabledAlpha);
    muteButton.setAlpha(disabledAlpha);
    holdButton.setAlpha(disabledAlpha);
    controlsDisabled = true;
  }

  /**
   * Reverses disableControls, restoring full opacity and clearing controlsDisabled.
   */
  private void enableControls() {
    if (videoEnabled) {
      videoCameraButton.setEnabled(true);
      videoCameraButton.setAlpha(1f);
      videoCameraText.setAlpha(1);
    }

    speakerButton.setEnabled(true);
    muteButton.setEnabled(true);
    holdButton.setEnabled(true);

    speakerButton.setAlpha(1f);
    muteButton.setAlpha(1f);
    holdButton.setAlpha(1f);
    controlsDisabled = false;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    AppLogger.logInfo(TAG, "!!!!!onResume" + avSession);

    // Resyncs the hold icon with the session, since the hold state may have changed while the
    // screen was paused.
    if (avSession != null) {

      if (!avSession.isLocalHeld()) {
        holdButton.setImageResource(R.drawable.hold);
      } else {
        holdButton.setImageResource(R.drawable.hold_select);
      }
    }

    // Makes the volume keys adjust the voice-call stream. The hang-up button is enabled again
    // after the listener disabled it.
    getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    hangupButton.setEnabled(true);
  }

  @Override
  public void onDestroy() {
    AppLogger.logInfo(TAG, "ScreenInCall onDestroy()");
    super.onDestroy();
    // Stops the per-second ticks before the fragment is gone.
    if (inCallTimer != null) {
      inCallTimer.cancel();
      AppLogger.logInfo(TAG, "ScreenInCall mTimerInCall.cancel()");
    }
    ZangiWrapper.removeStatisticListener(this);
    cancelBlankPacketTimer();
  }

  private void cancelBlankPacketTimer() {
    blankPacketTimer.cancel();
  }

  /**
   * Flips local hold on the session and updates the icon and mute state at once, without waiting
   * for an event.
   */
  private void toggleHold() {

    if (avSession == null) {
      return;
    }

    if (avSession.isLocalHeld()) {
      avSession.resumeCall2();
      setHoldState(false);
    } else {
      avSession.holdCall2();
      setHoldState(true);
    }
  }

  /**
   * Mute is disabled while on hold and enabled again on resume; onHold mirrors the choice.
   */
  private void setHoldState(boolean isHold) {
    if (isHold) {
      holdButton.setImageResource(R.drawable.hold_select);
      muteButton.setEnabled(false);
      onHold = true;
    } else {
      holdButton.setImageResource(R.drawable.hold);
      muteButton.setEnabled(true);
      onHold = false;
    }
  }

  /**
   * When hasAudioRouting is true, the route is unmuted and the plain mic icon is shown; otherwise
   * the route is muted and the selected icon is shown.
   */
  private void toggleMic(ImageView muteButton) {
    if (avSession.hasAudioRouting()) {
      avSession.setAudioRouteMuted(false);
      muteButton.setImageResource(R.drawable.mic);
    } else {
      avSession.setAudioRouteMuted(true);
      muteButton.setImageResource(R.drawable.mic_select);
    }
  }

  @Override
  public void processUIEvent(ZangiUIEventArgs args) {
    switch (args.getEventType()) {
      case TERMWAIT:
      case TERMINATED: {
        if (videoEnabled) {
          videoCameraButton.setEnabled(false);
        }
        AppLogger.logInfo(TAG, "!!!!!ScreenInCall Terminated callid=" + args.getCallId());
        // The timer is cancelled and purged and then the task is cancelled and nulled, so a later
        // startCallTimer can create a fresh pair. The same order is used by every stop path.
        if (inCallTask != null) {
          inCallTimer.cancel();
          inCallTimer.purge();
          inCallTask.cancel();
          inCallTask = null;
        }

        if(audioWaitingTask != null){
          audioWaitingTask.cancel();
          audioWaitingTask = null;
          audioWaitingTimer.cancel();
          audioWaitingTimer.purge();
        }

        if (callTimer != null && getContext() != null) {
          callTimer.setCallText(getContext().getString(R.string.call_end));
        }
        break;
      }

      case CONNECTED: {
        // Rebinds using the event's call id, which may schedule the answering task or start the
        // duration timer.
        bindCallSession(args.getCallId(), rootView);
        break;
      }
      // Stops both tasks and shows the call-failed text; only getContext is checked before the
      // label is written.
      case NO_AUDIO: {
        AppLogger.logInfo(TAG, "PING-PONG processUIEvent NO_AUDIO");
        if (inCallTask != null) {
          inCallTimer.cancel();
          inCallTimer.purge();
          inCallTask.cancel();
          inCallTask = null;
        }

        if(audioWaitingTask != null){
          audioWaitingTask.cancel();
          audioWaitingTask = null;
          audioWaitingTimer.cancel();
          audioWaitingTimer.purge();
        }

        if (getContext() != null) {
          callTimer.setCallText(getContext().getString(R.string.call_failed));
        }
        break;
      }

      // Same stop sequence as NO_AUDIO, but the failed text is read with getString and guarded by
      // the callTimer check.
      case CLOSE_ANSWERING_INCOMING: {
        AppLogger.logInfo(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
        if (inCallTask != null) {
          inCallTimer.cancel();
          inCallTimer.purge();
          inCallTask.cancel();
          inCallTask = null;
        }

        if(audioWaitingTask != null){
          audioWaitingTask.cancel();
          audioWaitingTask = null;
          audioWaitingTimer.cancel();
          audioWaitingTimer.purge();
        }

        if (callTimer != null) {
          callTimer.setCallText(getString(R.string.call_failed));
        }
        break;
      }

      case AUDIO: {
        // Starts the duration timer only when the answering task was pending; if bindCallSession
        // already started the timer, the event does nothing.
        if (audioWaitingTask != null) {
          audioWaitingTask.cancel();
          audioWaitingTask = null;
          audioWaitingTimer.cancel();
          audioWaitingTimer.purge();
          startCallTimer();
        }
        break;
      }

      case REMOTE_RESUME: {
        // Brings the call screen forward only while the app is in the background.
        if (SystemServiceManager.INSTANCE.isAppInBackground()) {
          getNavigator().showCallScreen();
        }
        break;
      }

      case LOCAL_RESUME_OK: {
        // With no bound session the call is closed through closeCall3.
        if (avSession == null) {
          closeCall3();
          break;
        }
        // While the session still reports local hold, the selected hold icon is kept, onHold is
        // cleared, and mute and speaker are enabled.
        if (avSession.isLocalHeld()) {
          holdButton.setImageResource(R.drawable.hold_select);
          onHold = false;
          muteButton.setEnabled(true);
          speakerButton.setEnabled(true);
        }

        // When the session is rendering video, the host activity is asked to continue the video
        // call.
        if (avSession.isRendering() && getActivity() != null) {
          ((VideoCallListener) getActivity()).processVideoCall("true");
        }
        break;
      }
    }
  }

  /**
   * Creates the task that shows the "answering" text while no audio has been reported yet.
   */
  private TimerTask createAnsweringTask() {
    // Runs once after the delay from bindCallSession. It checks isReportedFlag again at run time
    // because audio may have been reported while it waited, and then the label is left alone.
    TimerTask task = new TimerTask() {

      @Override
      public void run() {
        if (avSession != null && !avSession.isReportedFlag()) {
          Activity activity = getActivity();
          if (activity == null) {
            return;
          }
          activity.runOnUiThread(() -> showAnsweringText());
        }
      }

      private void showAnsweringText() {
        if (callTimer != null && getContext() != null) {
          callTimer.setCallText(getContext().getString(R.string.answering));
        }
      }
    };
    return task;
  }

  @Override
  public void onSpeakerDisabled() {
    speakerOn = false;
    if (getAppServices().getAudioService().isSpeakerRouted()) {
      speakerButton.setImageResource(R.drawable.speaker_select);
      speakerText.setText(getString(R.string.calling_label_speaker));
    } else {
      speakerButton.setImageResource(R.drawable.speaker);
      speakerText.setText(getString(R.string.calling_label_speaker));
    }
  }

  @Override
  public void onSpeakerEnabled() {
    speakerOn = true;
  }

  @Override
  public void onHeadsetDisconnected() {
    headsetOn = false;

    if (getAppServices().getAudioService().isHeadsetRouted()) {
      speakerButton.setImageResource(R.drawable.speaker);
      speakerText.setText(getString(R.string.calling_label_speaker));
    }
  }

  @Override
  public void onHeadsetConnected() {
    headsetOn = true;

    if (getAppServices().getAudioService().isHeadsetRouted()) {
      speakerButton.setImageResource(R.drawable.headset_select);
      speakerText.setText(getString(R.string.calling_label_headset));
    }
  }

  @Override
  public void onBluetoothConnected() {
    speakerButton.setImageResource(R.drawable.bluetooth_select);
    speakerText.setText(getString(R.string.calling_label_bluetooth));
  }

  @Override
  public void onAudioRouteMuted() {
  }

  @Override
  public void onAudioRouteUnmuted() {
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    getAppServices().getAudioService().getAudioStateNotifier().addListener(this);
    getAppServices().getAudioService().getSpeakerHelper().addListener(this);
    getAppServices().getAudioService().getBluetoothHelper().addListener(this);
    speakerOn = getAppServices().getAudioService().isSpeakerRouted();
    headsetOn = getAppServices().getAudioService().getSpeakerHelper().isConnected();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (returnToCall) {
      returnToCall = false;
      if (HomeActivity.getInstance() != null) {
        HomeActivity.getInstance().returnToCallSetVisibility();
      }
    }
    getAppServices().getAudioService().getAudioStateNotifier().removeListener(this);
    getAppServices().getAudioService().getSpeakerHelper().removeListener(this);
    getAppServices().getAudioService().getBluetoothHelper().removeListener(this);
    AppLogger.logInfo(TAG, "!!!!!Detach");
  }

  @Override
  public void updateBCStatistic(final int bc, final int uploadJitter, final int downloadJitter) {

    AppLogger.logInfo("statisticsBCHandler", "ScreenInCall");

    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> showBcStatistic(bc, uploadJitter, downloadJitter));
    }
    getPreferences().putInt("BC_COUNT", bc);
  }

  private void showBcStatistic(int bc, int uploadJitter, int downloadJitter) {
    // Jitter values are divided by 1000 in integer arithmetic; for example, 2500 shows as 2.
    bcStatsText.setText(String.format("bc: %d, %d, %d", bc, uploadJitter / 1000, downloadJitter / 1000));
  }

  @Override
  public void updateP2PStatistic(final String statistics, final boolean isVideo) {
    AppLogger.logInfo("updateP2PStatistic", "ScreenInCall __" + statistics + " _ isVideo " + isVideo);
    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> showP2pStatistic(isVideo, statistics));
    }
  }

  private void showP2pStatistic(boolean isVideo, String statistics) {
    if (isVideo) {
      videoP2pText.setText(statistics);
    } else {
      p2pText.setText(statistics);
    }
  }

  /**
   * Forwards connectivity changes to the CallTimer view; before bindCallSession has found that
   * view, it does nothing.
   */
  public void onConnectionStatusChanged(boolean connected, Boolean withDelay) {
    if (callTimer != null) {
      callTimer.connectionStatusChanged(connected, withDelay);
    }
  }

  /**
   * Rebinds name and avatar for the session found in the activity arguments, without touching
   * avSession or the number line. The label starts as the remote id passed through stripPlusSign
   * with the PhoneUtils zip code. Without a contact on a connected call, it uses the local id or
   * the remote name, as bindCallSession does.
   */
  public void refreshContactInfo() {
    final CallSession callSession = CallSession.findSessionByBundle(getActivityArgs2());
    if (callSession == null) {
      return;
    }

    String remoteNumber = callSession.getRemoteId();
    ZangiContact contact = getImportService().findContactByNumber(remoteNumber);
    String countryCode = PhoneUtils.getZipCode();
    String numberToInfo = PhoneUtils.stripPlusSign(callSession.getRemoteId(), countryCode, true);
    if (contact == null) {
      if (callSession.isCallConnected()) {
        if (callSession.getLocalId() != null && callSession.getLocalId().length() != 0) {
          numberToInfo = callSession.getLocalId();
        } else {
          numberToInfo = callSession.getRemoteName();
        }
      }
    }
    String remoteName = callSession.getSessionName();
    bindContactAvatar(contact, avatarImage, callingBackground, bgLayerView, displayName, numberToInfo, 0, false, remoteName);
  }

  @Override
  public void onCallAnswered() {

  }

  @Override
  public void updateStatistic(int plucount, int percentLoss, double jitter, double sndbitrate, double rcvbitrare, int upload, int download) {
  }

  @Override
  public void onCallEnded() {
  }
}

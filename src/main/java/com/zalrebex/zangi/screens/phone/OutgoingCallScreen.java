/*
 * Drives the screen shown while an outgoing call is being placed. It inflates one of two layouts
 * and fills in the callee's name, number and avatar from the call session found through the
 * activity arguments. It writes a status line ("calling", "ringing", "call ended") into the call
 * timer view. Call-engine events arrive through processUIEvent, which updates that text, keeps the
 * latest AV session, disables the buttons when the call ends, and opens credit or invite dialogs
 * when the call is refused for lack of credit. The speaker button moves audio between earpiece or
 * headset, speaker and Bluetooth, and the audio callbacks keep its icon and label in step with the
 * connected devices.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.audio.CallHelper;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.audio.AudioDeviceListener;
import com.zalrebex.zangi.core.media.audio.AudioRouteObserver;
import com.zalrebex.zangi.core.media.audio.AudioStateListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.managers.ContactManager;
import com.zalrebex.zangi.screens.BaseCallScreen;
import com.zalrebex.zangi.screens.BaseScreenFragment.ScreenId;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.callbacks.AudioRouteChangeListener;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.zalrebex.zangi.utils.ViewUtils;
import com.pcglobalco.bingotelapp.R;

/**
 * Implements the audio listener interfaces so the audio service's Bluetooth helper, speaker helper
 * and audio state notifier can call it back between onAttach and onDetach. The two connected flags
 * are the state these callbacks share with the speaker button handler.
 */
public class OutgoingCallScreen extends BaseCallScreen implements AudioRouteObserver, AudioDeviceListener, AudioStateListener, AudioRouteChangeListener {

    /**
     * Used as the logging tag and also passed to setEmail in the constructor.
     */
    protected static final String  TAG 	                          = OutgoingCallScreen.class.getCanonicalName();

    /**
     * Holds the most recent dialog from showErrorDialog or showInviteDialog, so its button
     * handlers can cancel it and onDestroy can dismiss it; opening a second dialog replaces the
     * reference.
     */
    AlertDialog alertDialog;
    Intent unregisterIntent;

    /**
     * Result of bindContactAvatar in refreshCallState; when true, the number line is hidden once
     * the status text is set.
     */
    private boolean contactFound;
    private TextView displayNameView;
    private TextView displayNumberView;
    private ImageView avatarImageView;
    private ImageView callingBackground;
    private Drawable defaultAvatar;
    private ImageView hangUpButton;
    private ImageView speakerButton;
    private RelativeLayout optionsLayout;
    /**
     * Although it is a timer view, every status string on this screen is written into it through
     * setCallText.
     */
    private CallTimer callTimer;
    /**
     * Set through setAvSession and replaced by any UI event that carries a session; handleNoCredit
     * reads its call info and the invite dialog reads its peer number.
     */
    private ZangiAVSessionUI avSession;
    /**
     * Assigned only in refreshCallState, so the NOCREDIT and RINGING branches of processUIEvent
     * see null if they run before the first resume.
     */
    private String remoteNumber;
    private NamedTimer sessionHolder      = null;
    /**
     * Set true by the RINGING event and never reset here; it decides whether the status reads
     * "calling" or "ringing".
     */
    private boolean ringing = false;
    private TextView speakerTextView;

    /**
     * Seeded in onAttach from the helpers, then updated by the device callbacks and cleared by
     * onAudioRouteReset; they choose icons and labels, not the audio route.
     */
    private boolean bluetoothConnected;
    private boolean headsetConnected;
    /**
     * Read once in the constructor; it picks which of the two layouts onCreateView inflates.
     */
    private boolean videoEnabled;

    public OutgoingCallScreen() {
        setEmail(TAG);
        setCurrentScreen(ScreenId.OUTGOING_CALL);
        videoEnabled = AppConstants.isVideoEnabled;
    }

    public void setAvSession(ZangiAVSessionUI avSession){
        this.avSession = avSession;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session lookup here only feeds the log line; the result is not kept.
        super.onCreate(savedInstanceState);
        unregisterIntent = new Intent("com.pcglobalco.bingotelapp.PROXIMITY_SENSOR_UNREGISTER");
        Bundle b = getActivityArgs2();
        CallSession session = CallSession.findSessionByBundle(b);
        AppLogger.logInfo(TAG, "OnCreate session=!!!!!" + session);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewOb;

        // The video layout shows a camera icon, which is dimmed to a quarter opacity while the
        // call is being placed.
        if (videoEnabled) {
            viewOb = inflater.inflate(R.layout.screen_outgoing_call, container, false);
            ImageView videoImage = (ImageView) viewOb.findViewById(R.id.video_phone_camera);
            videoImage.setAlpha(0.25f);
        } else viewOb = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);

        View mView = viewOb.findViewById(R.id.low_bandwidth_info);

        // The low-bandwidth banner depends on two stored preferences and on the current network
        // type from the services manager.
        boolean isWifiAvailable = getContactManager().getBooleanPreference(AppConstants.lowBandwidthModeWifiResourceUri, false);
        boolean isMobileNetworkAvailable = getContactManager().getBooleanPreference(AppConstants.lowBandwidthModeCellularResourceUri, false);
        int networkType = Engine.getInstance().getServicesM().getNetworkType();

        if (isWifiAvailable && networkType == ConnectivityManager.TYPE_WIFI) {
            mView.setVisibility(View.VISIBLE);
        } else if (isMobileNetworkAvailable && networkType == ConnectivityManager.TYPE_MOBILE || networkType == 9) {
            mView.setVisibility(View.VISIBLE);
        } else {
            mView.setVisibility(View.GONE);
        }

        optionsLayout = (RelativeLayout) viewOb.findViewById(R.id.layout_options);

        hangUpButton = (ImageView) viewOb.findViewById(R.id.vie1w_call_trying_imageButton_hang);

        displayNameView = (TextView) viewOb.findViewById(R.id.dial_display_name);
        displayNumberView = (TextView) viewOb.findViewById(R.id.dial_display_number);
        speakerButton = (ImageView) viewOb.findViewById(R.id.video_phone_speaker);
        speakerTextView = (TextView) viewOb.findViewById(R.id.video_phone_speaker_text);
        avatarImageView = (ImageView) viewOb.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.ic_default_contact_avatar);
        callTimer = (CallTimer) viewOb.findViewById(R.id.view_call_trying_textView_info);
        callingBackground = (ImageView) viewOb.findViewById(R.id.calling_screen_bg);

        ViewUtils.enableMarquee(displayNameView);

        ImageView callMessage = (ImageView) viewOb.findViewById(R.id.video_phone_call_message);
        // The message, mute, keypad and hold buttons are only dimmed; no click listeners are
        // attached to them on this screen.
        callMessage.setAlpha(0.25f);

        ImageView muteButton = (ImageView) viewOb.findViewById(R.id.video_phone_mute);
        muteButton.setAlpha(0.25f);

        ImageView keypadButton = (ImageView) viewOb.findViewById(R.id.video_phone_keypad);
        keypadButton.setAlpha(0.25f);

        ImageView holdButton = (ImageView) viewOb.findViewById(R.id.video_phone_hold);
        holdButton.setAlpha(0.25f);

        // onAttach runs before onCreateView, so the flags already reflect the connected devices.
        // If both are set, the headset block runs second and its icon wins.
        if (bluetoothConnected){
            speakerButton.setImageResource(R.drawable.bluetooth_select);
            speakerTextView.setText(getString(R.string.calling_label_bluetooth));
        }

        if(headsetConnected){
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerTextView.setText(getString(R.string.calling_label_headset));
        }

        hangUpButton.setOnClickListener(v -> onHangUpClicked(v));

        speakerButton.setOnClickListener(v -> onSpeakerClicked(v));

        return viewOb;
    }

    /**
     * Disables the button before hanging up so repeated taps do not start a second hang-up. It is
     * enabled again only when hangUpCall reports failure.
     */
    private void onHangUpClicked(View v) {
        hangUpButton.setEnabled(false);

        if (callTimer != null) {
            callTimer.setCallText(getString(R.string.call_end));
        }

        boolean isSuccess = hangUpCall();
        if (!isSuccess)
            hangUpButton.setEnabled(true);
    }

    private void onSpeakerClicked(View v){
        // On tablets, a tap is ignored while the label already reads "speaker" (compared by text),
        // so the button cannot move audio off the speaker there.
        if (getContext() != null && isTablet(getContext())) {
            if (speakerTextView.getText().equals(getString(R.string.calling_label_speaker))){
                return;
            }
        }

        CallSession session = CallSession.findSessionByBundle(getActivityArgs2());
        // The branch is chosen by the route the audio takes now (earpiece or headset, speaker, Bluetooth), not by which device
        // is connected. The connected flags only decide the icon and label shown after rerouting.
        if (getAppServices().getAudioService().isHeadsetRouted()) {
            // The session's audio mode is switched with true before moving to the speaker, and
            // with false before moving to the headset or Bluetooth.
            if (session != null) {
                session.applyAudioMode(true);
            }

            getAppServices().getAudioService().setSpeakerphoneOn();
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerTextView.setText(getString(R.string.calling_label_speaker));
        } else if (getAppServices().getAudioService().isSpeakerRouted()) {
            if (session != null) {
                session.applyAudioMode(false);
            }

            // Leaving the speaker goes to the headset route; the label says "headset" only when a
            // wired headset is flagged, otherwise it shows the unselected speaker icon.
            getAppServices().getAudioService().setHeadsetOn();
            if (headsetConnected) {
                speakerButton.setImageResource(R.drawable.headset_select);
                speakerTextView.setText(getString(R.string.calling_label_headset));
            } else {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerTextView.setText(getString(R.string.calling_label_speaker));
            }
        } else if (getAppServices().getAudioService().isBluetoothSco()) {
            if (bluetoothConnected) {
                if (session != null) {
                    session.applyAudioMode(false);
                }

                getAppServices().getAudioService().setBluetoothOn();
                speakerButton.setImageResource(R.drawable.bluetooth_select);
                speakerTextView.setText(getString(R.string.calling_label_bluetooth));
            } else {
                getAppServices().getAudioService().setHeadsetOn();
                if (headsetConnected){
                    speakerButton.setImageResource(R.drawable.headset_select);
                    speakerTextView.setText(getString(R.string.calling_label_headset));
                } else {
                    speakerButton.setImageResource(R.drawable.speaker);
                    speakerTextView.setText(getString(R.string.calling_label_speaker));
                }
            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Forwards to the call timer; it does nothing before the view has been created.
     */
    public void showCallingStatus(boolean isSpeaker, Boolean isCallName) {
        if(callTimer != null){
            callTimer.connectionStatusChanged(isSpeaker, isCallName);
        }
    }

    /**
     * Rebuilds the caller details and status text from the current session. With no matching
     * session, it shows "user busy" and closes the call, returning before any view is filled. The
     * contact is looked up by remote id in the import service, then by session name, then by
     * remote id in ContactManager; the first non-null result wins.
     */
    public void refreshCallState() {
        Bundle b = getActivityArgs2();
        CallSession session = CallSession.findSessionByBundle(b);
        if (session == null) {
            AppLogger.logInfo(TAG, "AVSESSION NULL!!!!!");
            if (callTimer != null){
                callTimer.setCallText(getString(R.string.user_busy));
            }
            closeCall(true);
            return;
        }

        final boolean isSpeaker;

        remoteNumber = session.getRemoteId();

        String zipCode = PhoneUtils.getZipCode();
        ZangiContact contact = getImportService().findContactByNumber(remoteNumber);

        if (contact == null) {
            contact = ContactManager.INSTANCE.getContactByNumber(session.getSessionName());
        }

        if (contact == null) {
            contact = ContactManager.INSTANCE.getContactByNumber(remoteNumber);
        }

        // The number line shows the session name when it is non-empty, and the raw remote id
        // otherwise.
        if (TextUtils.isEmpty(session.getSessionName())) {
            displayNumberView.setText(remoteNumber);
        } else displayNumberView.setText(session.getSessionName());

        // The number with its plus sign stripped against the local zip code is what
        // bindContactAvatar receives as the number to display.
        String displayNumb = PhoneUtils.stripPlusSign(remoteNumber, zipCode, true);
        contactFound = bindContactAvatar(contact, avatarImageView, callingBackground, null, displayNameView, displayNumb, 0, false, session.getSessionName());

        // Posted so the text is resized after layout; resizeDisplayName checks isAdded because the
        // fragment may be detached by the time the post runs.
        displayNameView.post(() -> resizeDisplayName());

        // Short numbers always get false; other numbers take the session's isAudioBlocked value,
        // which selects the status strings that carry a name suffix.
        if (PhoneUtils.isShortNumber(remoteNumber)) {
            isSpeaker = false;
        } else {
            isSpeaker = CallSession.findSessionByBundle(getActivityArgs2()).isAudioBlocked();
        }

        // The text is set now from the current call name and again each time that LiveData
        // changes, while this fragment's lifecycle is active.
        updateCallingText(isSpeaker, Identity.instance.getCallNameLiveData().getValue());
        Identity.instance.getCallNameLiveData().observe(this, s -> refreshCallText(isSpeaker, s));

        // These branches cover isSpeaker false, and updateCallingText covers isSpeaker true, so
        // all four ringing/isSpeaker combinations are handled. For example, ringing true and
        // isSpeaker false gives plain "ringing".
        if (!ringing && !isSpeaker) {
            if (contactFound) displayNumberView.setVisibility(View.GONE);
            callTimer.setCallText(getString(R.string.calling));
        } else if (ringing && !isSpeaker) {
            if (contactFound) displayNumberView.setVisibility(View.GONE);
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.ringing_txt));
            }
        }
    }

    private void resizeDisplayName() {
        if (isAdded()) fitTextSize(displayNameView, displayNameView.getTextSize());
    }

    private void refreshCallText(boolean isSpeaker, String name) {
        updateCallingText(isSpeaker, name);
    }

    /**
     * Acts only when isSpeaker is true. It appends the call name, or the call_out string when the
     * name is null or empty; for example, not ringing with an empty name gives "calling" + " " +
     * call_out.
     */
    private void updateCallingText(boolean isSpeaker, String name) {
        if (!ringing && isSpeaker) {
            if (contactFound) displayNumberView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(name)) {
                callTimer.setCallText(getText(R.string.calling).toString() + " " + name);
            } else callTimer.setCallText(getText(R.string.calling).toString() +" "+ getText(R.string.call_out).toString());
        } else if (ringing && isSpeaker) {
            if (contactFound) displayNumberView.setVisibility(View.GONE);
            if (callTimer != null) {
                if (!TextUtils.isEmpty(name)) {
                    callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + name);
                } else
                    callTimer.setCallText(getText(R.string.ringing_txt).toString() +" "+ getText(R.string.call_out).toString());
            }
        }
    }

    /**
     * Returns silently when the fragment has no activity. The dialog cannot be cancelled. Cancel
     * closes the call only when target is non-null (every caller here passes HomeActivity.class),
     * and the other button closes the call and opens the credit purchase.
     */
    protected void showErrorDialog(int msgId, int title, Class<?> target) {
        if (getActivity() == null) return;
        alertDialog = AlertDialogs.createBuilder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(msgId));

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();

                if (target != null)
                    closeCall3();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeCall3();
                openBuyCredit();
            }
        });
        alertDialog.show();
        // The window is widened to the shared dialog width, with its height wrapping the content.
        alertDialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Chooses the no-credit dialog. Without an AV session, the low-balance dialog is shown. For an
     * internal call, the one-shot CALL_OUT_ACTION preference selects the add-credit dialog and is
     * cleared, so the next refusal gets the timeout dialog. Any other call gets the invite dialog.
     */
    private void handleNoCredit() {
        CallHelper.setPreferenceFlag(false);
        if (avSession != null) {
            if (avSession.parseCallInfo() != null && avSession.parseCallInfo().isInternal()) {
                if (getPreferences().getBoolean("CALL_OUT_ACTION", false)) {
                    getPreferences().putBoolean("CALL_OUT_ACTION", false);
                    showErrorDialog(R.string.call_out_text, R.string.call_out_add_credit, HomeActivity.class);
                } else showErrorDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
            } else {
                showInviteDialog(R.string.send_invitation);
            }
        } else {
            showErrorDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
        }
    }

    /**
     * Each of the three buttons ends by closing the call: invite first sends an SMS to the peer
     * number, "learn how" also opens the credit purchase, and cancel just closes.
     */
    private void showInviteDialog(int msgId) {
        alertDialog = AlertDialogs.createBuilder(getActivity()).create();
        alertDialog.setTitle(R.string.call_out_add_credit);
        alertDialog.setMessage(getString(msgId));
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendInviteSms(avSession.getPeerNumber());
                closeCall3();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeCall3();
                openBuyCredit();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
                closeCall3();
            }
        });
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so the details and status match the session when the screen
        // returns to the foreground.
        refreshCallState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so a pending credit or invite dialog does not outlive the fragment.
        if (alertDialog != null) alertDialog.dismiss();
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs eventArgs) {
        // Any event carrying a session replaces the stored one, so later dialogs read the latest
        // call info.
        ZangiAVSessionUI session = eventArgs.getAVSession();
        if (session != null) avSession = session;

        switch (eventArgs.getEventType()) {
            // Both termination events disable the buttons and show "call end"; the text is skipped
            // when no context is attached.
            case TERMWAIT:
            case TERMINATED:
                AppLogger.logInfo(TAG, "!!!!!TERMINATED");
                AppLogger.logInfo(TAG, "PING-PONG processUIEvent TERMINATED");

                disableButtons();
                if (getContext() != null) callTimer.setCallText(getContext().getResources().getString(R.string.call_end));
                break;
            // With auto-download enabled, a short number gets an OK dialog that closes the call,
            // and the return skips the rest; other numbers go to handleNoCredit. Otherwise the
            // preference flag is cleared and the calling activity closes with no dialog.
            case NOCREDIT:
                if (AppConstants.isAutoDownloadEnabled) {
                    if (PhoneUtils.isShortNumber(remoteNumber)) {
                        AlertDialogs.showOkCancelDialog(getActivity(), 0, R.string.not_zangi_user, R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeCall3();
                            }
                        }, false);

                        return;
                    }

                    handleNoCredit();
                } else {
                    CallHelper.setPreferenceFlag(false);
                    closeCallingActivity2();
                }
                break;
            // A timeout and an unavailable callee share one path: "call end" text and disabled
            // buttons.
            case REQUEST_TIME_OUT:
            case UNAVAILABLE:
                AppLogger.logInfo(TAG, "UNAVAILABLE");

                if (callTimer != null) callTimer.setCallText(getString(R.string.call_end));
                disableButtons();
                break;

            case INFO:
                AppLogger.logInfo(TAG, "INFO");
                break;

            case INCOMING:
                CallHelper.setPreferenceFlag(false);
                break;

            // Ignored once the session is gone. When audio is blocked, the call_out suffix is
            // added except for short numbers, which get "ringing" plus a trailing space. Setting
            // ringing makes later refreshes show ringing text instead of calling text.
            case RINGING:
                if (CallSession.findSessionByBundle(getActivityArgs2()) == null)
                    return;

                if (callTimer != null) {
                    if (CallSession.findSessionByBundle(getActivityArgs2()) != null && CallSession.findSessionByBundle(getActivityArgs2()).isAudioBlocked()) {
                        callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + (PhoneUtils.isShortNumber(remoteNumber) ? "" : getText(R.string.call_out).toString()));
                    } else callTimer.setCallText(getString(R.string.ringing_txt));
                }
                ringing = true;
                break;

            // The failure text is set only while attached, because getString needs a context; the
            // buttons are disabled either way.
            case CLOSE_CALL_RESULT:
                AppLogger.logInfo(TAG, "!!!!!TERMINATED");

                AppLogger.logInfo(TAG, "PING-PONG processUIEvent TERMINATED");
                if (isAdded())
                    callTimer.setCallText(getString(R.string.call_failed));
                disableButtons();
                break;
            default:
                break;
        }
    }

    /**
     * The null checks let this run from an event that arrives before the view exists.
     */
    private void disableButtons() {
        if (hangUpButton != null) hangUpButton.setEnabled(false);
        if (speakerButton != null) speakerButton.setEnabled(false);
    }

    @Override
    public void onAudioRouteNone() {

    }

    @Override
    public void onAudioRouteIdle() {

    }

    /**
     * Clears both device flags. The label always reads "speaker", and the icon is the selected one
     * only while SCO is still reported.
     */
    @Override
    public void onAudioRouteReset() {
        bluetoothConnected = false;
        headsetConnected = false;

        if(getAppServices().getAudioService().isBluetoothSco()){
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerTextView.setText(getString(R.string.calling_label_speaker));
        } else {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerTextView.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * Only records the flag; the icon changes when onBluetoothSelected is called.
     */
    @Override
    public void onBluetoothConnected() {
        bluetoothConnected = true;
    }

    /**
     * The icon reverts to the plain speaker only if audio is still on the headset route when the
     * headset goes away.
     */
    @Override
    public void onHeadsetDisconnected() {
        headsetConnected = false;
        if (getAppServices().getAudioService().isHeadsetRouted()) {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerTextView.setText(getString(R.string.calling_label_speaker));
        }
    }

    @Override
    public void onHeadsetConnected() {
        headsetConnected = true;
        // The headset icon is applied only while the audio goes to the headset (or earpiece).
        if (getAppServices().getAudioService().isHeadsetRouted()) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerTextView.setText(getString(R.string.calling_label_headset));
        }
    }

    @Override
    public void onBluetoothSelected() {
        if (speakerButton != null)
            speakerButton.setImageResource(R.drawable.bluetooth_select);
        speakerTextView.setText(getString(R.string.calling_label_bluetooth));
    }

    /**
     * Acts only if Bluetooth had been flagged connected, and falls back to the headset icon when
     * one is plugged in, else the plain speaker. The Bluetooth flag itself is not cleared here.
     */
    @Override
    public void onBluetoothLost() {
        if (bluetoothConnected) {
            if (headsetConnected) {
                speakerButton.setImageResource(R.drawable.headset_select);
                speakerTextView.setText(getString(R.string.calling_label_headset));
            } else if (!headsetConnected) {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerTextView.setText(getString(R.string.calling_label_speaker));
            }
        }
    }

    /**
     * Marks the speaker as the active route, whatever device flags are set.
     */
    @Override
    public void onSpeakerSelected() {
        speakerButton.setImageResource(R.drawable.speaker_select);
        speakerTextView.setText(getString(R.string.calling_label_speaker));
    }

    /**
     * Registers with all three audio notifiers, then seeds both connected flags from the helpers
     * before onCreateView reads them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getAppServices().getAudioService().getBluetoothHelper().addListener(this);
        getAppServices().getAudioService().getSpeakerHelper().addListener(this);
        getAppServices().getAudioService().getAudioStateNotifier().addListener(this);

        bluetoothConnected = getAppServices().getAudioService().getBluetoothHelper().isConnected();
        headsetConnected = getAppServices().getAudioService().getSpeakerHelper().isConnected();

    }

    /**
     * Removes the same three registrations made in onAttach, so no audio callbacks reach a
     * detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getAppServices().getAudioService().getBluetoothHelper().removeListener(this);
        getAppServices().getAudioService().getSpeakerHelper().removeListener(this);
        getAppServices().getAudioService().getAudioStateNotifier().removeListener(this);

        AppLogger.logError(TAG, "!!!!!onDetach!!!");
    }
}

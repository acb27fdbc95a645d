/*
 * Starts outgoing calls from the UI and handles the dialogs and preferences around them. startCall
 * checks the signalling connection and registration; startCallChecked then normalises the number,
 * rejects blocked, invalid or own numbers and calls made while busy, and passes the request to
 * checkPermissionAndCall. That method asks for the permission before doPlaceCall creates the
 * session under CallSession.LOCK and opens the call screen. callNumber and placeCall form a second
 * path that always passes isVideo as true, and handleCallActionChecked chooses between the paths
 * by action string. startCallChecked reads back, for short numbers, a shared-preferences flag
 * written by setPreferenceFlagChecked.
 */
package com.zalrebex.zangi.core.audio;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.media.MediaAttachment;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.zalrebex.zangi.utils.ConnectionUtils;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class CallHelper {

    private static String TAG = CallHelper.class.getCanonicalName();

    // === Public API ===

    public static boolean startCall(Activity activity, String name, String number) {
        // A null activity ends the attempt with false and no message, because the toasts need it.
        if(activity == null) {
            return false;
        }
        if(Engine.getInstance().getServicesP().isConnected() == false) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
            return false;
        }
        // When the connection is up but neither registered nor registering, a reconnect starts and
        // this call is dropped; nothing retries it afterwards.
        if(Engine.getInstance().getServicesP().isRegistered() == false && Engine.getInstance().getServicesP().isRegistering() == false) {
            ConnectionUtils.reconnect(true);
            return false;
        }
        return startCallChecked(activity, name, number);
    }

    public static boolean startCallChecked(Activity activity, String name, String number) {
        // The name argument is the value that is normalised and dialled; an empty or null name
        // returns false silently.
        if(NumberUtils.isNullOrEmpty(name)) {
            return false;
        }
        String tempName = name;
        // stripPlusSign uses the zip code; a null result is reported as an invalid number further
        // down, after the blocked-number lookup.
        tempName =  PhoneUtils.stripPlusSign(tempName, PhoneUtils.getZipCode(), true);
        if(Engine.getInstance().getServicesB().getBlockedNumber(tempName) == null) {
            if(Engine.getInstance().getServicesP().isConnected() == false) {
                BaseScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
                return false;
            }
            if(tempName == null) {
                BaseScreenFragment.showCustomToastRes(activity, R.string.invalid_number);
                return false;
            }
            String tempNumber =  PhoneUtils.getDisplayName();
            // A number equal to PhoneUtils.getDisplayName is rejected, so the user cannot call
            // their own registered number.
            if(tempName.equals(tempNumber)) {
                BaseScreenFragment.showCustomToastRes(activity, R.string.same_number_as_registred);
                return false;
            }

            boolean isVideo = false;
            String realNumber = name;

            // For a short number, a stored flag of true rejects the call as invalid; otherwise
            // isVideo is forced to true, which sends short numbers down the fake-session branch in
            // doPlaceCall.
            if(PhoneUtils.isShortNumber(tempName)) {
                SharedPreferences prefs = activity.getSharedPreferences(AppConstants.callVideoAction, 0);
                isVideo = prefs.getBoolean(AppConstants.callVideoKey, false);
                if(isVideo){
                    BaseScreenFragment.showCustomToastRes(activity, R.string.invalid_number);
                    return false;
                }
                isVideo = true;
            }

            // This early busy check gives the user a message; doPlaceCall repeats it under the
            // lock.
            if(CallSession.sessionCount() > 0) {
                BaseScreenFragment.showCustomToastRes(activity, R.string.is_on_anoter_call);
                return false;
            }
            // Parameters shift here: the original name becomes doPlaceCall's name, the normalised
            // tempName its number, and the number argument its realName.
            CallSession session = checkPermissionAndCall(activity, realNumber, tempName, number, isVideo);
            // null means the permission check failed or no session could be created.
            if(session == null) {
                BaseScreenFragment.showCustomToastRes(activity, R.string.calling);
                return false;
            }

            return true;
        }else{
            // For a blocked number no call is placed; the dialog offers to unblock it instead.
            blockContact(activity, tempName, null);
            return false;
        }
    }

    public static CallSession placeCall(Activity activity, String name, String number, String realName, boolean isVideo) {
        if(activity == null) {
            return null;
        }
        if(Engine.getInstance().getServicesB().getBlockedNumber(number) == null) {
            if(Engine.getInstance().getServicesP().isConnected() == false) {
                // The toast and the reconnect are posted to the UI thread, so placeCall can be
                // called from any thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
                    }
                });
                return null;
            }
            if(Engine.getInstance().getServicesP().isRegistered() == false && Engine.getInstance().getServicesP().isRegistering() == false) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionUtils.reconnect(true);
                    }
                });
                return null;
            }
            CallSession callSession = checkPermissionAndCall(activity, name, number, realName, isVideo);
            return callSession;
        }else{
            blockContact(activity, number, null);
            return null;
        }
    }

    // === Private implementation ===

    private static CallSession doPlaceCall(Activity activity, String name, String number, String realName, boolean isVideo) {
        // isVideo is stored under CALL_OUT_ACTION before the busy check, so it is written even
        // when the call is refused.
        Engine.getInstance().getServicesH().putBoolean("CALL_OUT_ACTION", isVideo);
        AppLogger.logInfo(TAG, "!!!!!Calling to " + number);

        CallSession session = null;
        boolean shortNumber = PhoneUtils.isShortNumber(number);

        // The busy check and the session creation share one synchronized block on
        // CallSession.LOCK, so another caller using that lock cannot start a second session in
        // between.
        synchronized(CallSession.LOCK) {
            if(CallSession.sessionCount() > 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseScreenFragment.showCustomToastRes(activity, R.string.is_on_anoter_call);
                    }
                });
                return null;
            }
            // The value from getRemainingCheckTime becomes the new session's start id.
            long startedCallid = Engine.getInstance().getServicesP().getRemainingCheckTime();
            // Video requests get a fake session, with short numbers prefixed by "#" and others
            // passed through MediaUtils.passThrough; audio requests get an outgoing AudioVideo
            // session that carries realName.
            if (isVideo) {
                if (shortNumber) {
                    session = CallSession.createFakeCallSession("#" + number, startedCallid);
                } else {
                    session = CallSession.createFakeCallSession(MediaUtils.passThrough(number), startedCallid);
                }
            } else {
                session = CallSession.createOutgoingSession(MediaAttachment.AudioVideo, number, startedCallid, realName);
            }
        }

        if(session == null) {
            return null;
        }

        String contactNumber = number;
        // The remote id gets a leading plus unless the number is short: 12345678 becomes
        // +12345678.
        if (!shortNumber) {
            contactNumber = "+" + number;
        }

        session.setRemoteId(contactNumber);
        session.setLocalId(name);
        session.setRemoteName(name);

        openCallScreen(session);

        return session;
    }

    private static CallSession checkPermissionAndCall(final Activity activity, final String name, final String number, final String realName, final boolean isVideo) {
        // Request code 1001 with the warning shown; a refused permission returns null, so no
        // session exists.
        if(PermissionHelper.checkPermission(activity, 1001, true, null) == false) {
            return null;
        }
        return doPlaceCall(activity, name, number, realName, isVideo);
    }

    private static boolean openCallScreen(CallSession session) {
        // The session id goes into the navigator's saved state and into the bundle passed to
        // showCallScreen, and callScreenAction is set to 1 under the lock; the method always
        // returns true.
        getZangiApp().getNavigator().getSavedState().putString("com.pcglobalco.bingotelapp.AV_SESSION_ID", session.getSessionId());
        synchronized (CallSession.LOCK) {
            getZangiApp().getNavigator().getSavedState().putInt(AppConstants.callScreenAction, 1);
            Intent intent = new Intent(MainApplication.Companion.getMainContext(), CallingFragmentActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            bundle.putString("com.pcglobalco.bingotelapp.AV_SESSION_ID", session.getSessionId());
            getZangiApp().getNavigator().showCallScreen(bundle);

            return true;
        }
    }


    public static void makeCall(Activity activity, String name, String number) {
        callNumber(activity, name, number, null);
    }

    public static void callNumber(final Activity activity, final String name, final String number, final ChatFragment.Callback callback) {
        if(activity == null) {
            return;
        }
        String tempName = null;
        tempName =  PhoneUtils.stripPlusSign(name, PhoneUtils.getZipCode(), true);
        if(tempName == null) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.invalid_number);
            return;
        }
        // Unlike startCall, only full registration is accepted: a pending registration is refused
        // and no reconnect starts.
        if(Engine.getInstance().getServicesP().isRegistered() == false) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
            return;
        }
        if(Engine.getInstance().getServicesB().getBlockedNumber(tempName) == null) {
            // Passes name, the normalised number, the original number as realName, and isVideo
            // true, so doPlaceCall always takes its fake-session branch on this path.
            CallSession ses = placeCall(activity, name, tempName, number, true);
            if(ses != null) {
                // The dialled name is saved only when a session was created; the third argument is
                // passed as true.
                Engine.getInstance().getServicesH().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", name, true);
            }
        }else{
            blockContact(activity, tempName, callback);
        }
    }

    public static void blockContact(final Activity activity, final String name, final ChatFragment.Callback callback) {
        // Positive button: unblocks only this one number with the current zip code and then
        // reports true to the callback if there is one. Negative button: only closes the dialog.
        // The final false is passed to the dialog helper.
        AlertDialogs.showTwoButtonDialog(activity, R.string.titel_zangi,
                R.string.block_contact_call_or_send_message_text,
                R.string.unbloc_button, R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        List<String> numbers=new ArrayList<String>();
                        numbers.add(name);
                        Engine.getInstance().getServicesB().unblockContacts(numbers, PhoneUtils.getZipCode());
                        if(callback != null) {
                            callback.callback(true);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                },
                false);
    }

    public static boolean setPreferenceFlag(boolean flag) {
        return setPreferenceFlagChecked(flag, true);
    }

    public static boolean setPreferenceFlagChecked(boolean flag, boolean showWarning) {
        // Only turning the flag on needs permission 1009, checked against the secondary activity;
        // turning it off always writes.
        if(flag && !PermissionHelper.checkPermission(Engine.getInstance().getSecondaryActivity(), 1009, showWarning, null)) {
            return false;
        }
        // Same file and key that startCallChecked reads for short numbers; mode 0 keeps the file
        // private, and apply writes it asynchronously.
        SharedPreferences prefs = MainApplication.Companion.getMainContext().getSharedPreferences(AppConstants.callVideoAction, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AppConstants.callVideoKey, flag);
        editor.apply();
        return true;
    }

    private static Engine getZangiApp() {
        return Engine.getInstance();
    }

    public static void handleCallAction(final Activity activity, final String number, final String name, final String broadcastAction, final String action, final boolean isVideo) {
        handleCallActionChecked(activity, number, name, broadcastAction, action, isVideo, true);
    }

    public static void handleCallActionChecked(final Activity activity, final String number, final String name, final String broadcastAction, final String action, final boolean isVideo, boolean showWarning) {
        // While this static call-screen flag is set, every action is refused with a message.
        if(CallingFragmentActivity.chatScreenButtonsState == true) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.in_another_cll);
            return;
        }
        if ("com.pcglobalco.bingotelapp.VIDEO_CALL".equals(action)) {
            if(setPreferenceFlagChecked(isVideo, showWarning) == false) {
                return;
            }
            // Argument order swaps here: the number argument lands in startCall's name parameter,
            // which is the value that gets dialled.
            CallHelper.startCall(activity, number, name);
        } else if (AppConstants.callBackCallOutEventAction.equals(action)) {
            // Audio goes straight to makeCall; video is handed off by broadcast with the number
            // and the action extra set to true, and only the receiver action also records the
            // number on the active conversation.
            if (!isVideo) {
                CallHelper.makeCall(activity, number, name);
            } else {
                if (broadcastAction.equals(AppConstants.callBackCallOutReceiverAction)) {
                    ConversationHolder.ActiveConversation.setCallOutNumber(number);
                }
                Intent broadcast = new Intent(broadcastAction);
                broadcast.putExtra("com.pcglobalco.bingotelapp.CALL_PHONE_NUMBER", number);
                broadcast.putExtra(action, true);
                activity.sendBroadcast(broadcast);
            }
        }
    }


    /**
     * The swap into handleCallAction's number and name parameters is undone again in its makeCall
     * call, so makeCall receives name, then number, as given here.
     */
    public static void callWithDefaults(Activity activity, String name, String number) {
        handleCallAction(activity, name, number, AppConstants.callBackCallOutReceiverAction,
            AppConstants.callBackCallOutEventAction, false);
    }

    public static void copyToClipboard(Activity activity, String label, String text) {
        // Replaces the system clipboard's primary clip with a plain-text clip under the given
        // label.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }


    public static void callWithFragment(Activity activity, String name) {
        // The activity must be a FragmentActivity, or the cast throws ClassCastException.
        ConversationHolder.ActiveConversation.openConversation(name, (FragmentActivity) activity, false, null, null, null, false);
    }

}

/*
 * Starts the app's screens from the application context through a single shared instance and
 * records the canonical name of each requested screen in a four-slot circular history. The
 * requested class decides which activity hosts it: HomeActivity, EmptyActivity,
 * ForwardMessageActivity or BaseFragmentActivity, with the class handed over as an extra. The call
 * screen is started directly when a CallingFragmentActivity instance exists, and through a
 * PendingIntent otherwise. Gallery and image-edit screens are first gated by PermissionHelper with
 * request code 1007, and the result of each check is mirrored into AppConstants.isFirstLaunch.
 * isActive resets the history, and setOnlineMode sets the flag that isInForeground reports.
 */
package com.zalrebex.zangi.services.navigation;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.TimingLogger;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.services.impl.ServiceBase;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.ForwardTransferFragment;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.GalleryActionType;
import com.zalrebex.zangi.services.ActivityNavigator;
import com.zalrebex.zangi.utils.StatusBarUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenNavigator extends ServiceBase implements ActivityNavigator {
    // circular history of the last shown screen names
    private String[] screenHistory = new String[]{null,null,null,null};
    /**
     * -1 means the history is empty; after any push it holds 0 to 3 and points at the slot of the
     * most recent screen.
     */
    private int historyIndex = -1;
    private final static String TAG = ScreenNavigator.class.getCanonicalName();
    /**
     * Returned as-is by getSavedState, so callers share this one Bundle.
     */
    Bundle callExtras = new Bundle();

    /**
     * The holder class is initialised by the JVM on the first getInstance call, which gives lazy,
     * thread-safe creation of the single instance.
     */
    private static class InstanceHolder {
        private static final ScreenNavigator INSTANCE = new ScreenNavigator();
    }

    public static ScreenNavigator getInstance() {
        return InstanceHolder.INSTANCE;
    }
    boolean callActive = false;

    @Override
    public Bundle getSavedState() {
        return callExtras;
    }

    @Override
    public boolean isInForeground() {
        return callActive;
    }

    @Override
    public void setOnlineMode(boolean online) {
        callActive = online;
    }

    @Override
    public boolean isActive() {
        // Each call clears the screen history, so getStringRes returns "" until the next push; the
        // method always returns true.
        AppLogger.logInfo(TAG, "starting...");
        historyIndex = -1;
        screenHistory = new String[]{null,null,null,null};
        return true;
    }

    @Override
    public boolean isSuspended() {
        AppLogger.logInfo(TAG, "stopping...");
        return true;
    }

    @Override
    public boolean showCallScreen() {
        return showCallScreen(null);
    }

    @Override
    public boolean showCallScreen(Bundle bundle) {
        Intent intent = new Intent(MainApplication.Companion.getAppContext(), CallingFragmentActivity.class);
        try {

            // NEW_TASK is needed because the start comes from the application context; CLEAR_TOP
            // removes anything above an existing call activity in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            AppLogger.logDebug(TAG, "!!!!!showCallScreen ");
            // The intent is stored in the static field before starting, so it is set whichever
            // launch path follows.
            CallingFragmentActivity.intent = intent;
            // With a live instance, a plain startActivity brings it forward. Without one, the
            // launch goes through a PendingIntent with request code 98765, and FLAG_IMMUTABLE
            // satisfies the mutability flag newer Android versions require.
            if (CallingFragmentActivity.getInstance() != null) {
                MainApplication.Companion.getAppContext().startActivity(intent);
            } else {
                PendingIntent pendingIntent = PendingIntent.getActivity(MainApplication.Companion.getAppContext(), 98765, intent, PendingIntent.FLAG_IMMUTABLE);
                pendingIntent.send();
                if (StatusBarUtils.isXiaomiDevice()) {
                    // if the call screen still has not appeared, the start was blocked; reset the permission check flag
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (CallingFragmentActivity.getInstance() == null) {
                                CallSession activeCallSession = CallSession.findActiveSession();
                                if (activeCallSession != null) {
                                    AppLogger.logDebug(TAG, "tag");
                                    getSettingsStore().putBoolean("com.pcglobalco.bingotelapp.XIA0MI_PERMISSION_CHECK", false);
                                }
                            }
                        }
                    };

                    // Each call creates a new Timer with its own thread; the task runs once after
                    // 5000 ms, off the main thread.
                    Timer timer = new Timer();
                    timer.schedule(task, 5000);
                }

            }

            // true only means the launch was requested, not that the screen appeared; false comes
            // from any exception above, such as the CanceledException that PendingIntent.send can
            // throw.
            return true;
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean startActivity(Class<?> clazz) {
        // The intent passed on is only a carrier for extras; startActivityFromWithFlag builds its
        // own target intent from clazz.
        Intent intent = new Intent(MainApplication.Companion.getAppContext(), BaseFragmentActivity.class);
        boolean canShow = startActivityFromWithFlag(clazz, intent, null, false);
        return canShow;
    }

    @Override
    public boolean hasPermission(String clazzName) {
        try {
            Intent intent = new Intent(MainApplication.Companion.getAppContext(), BaseFragmentActivity.class);
            // Resolves the name and launches it through the same path as startActivity; false is
            // returned only when the class cannot be found.
            boolean canShow = startActivityFromWithFlag(Class.forName(clazzName), intent, null, false);
            return canShow;
        } catch (ClassNotFoundException e) {
            AppLogger.logError(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean startActivityWithBundle(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(MainApplication.Companion.getAppContext(), BaseFragmentActivity.class);
        intent.putExtras(bundle);
        return startActivityFromWithFlag(clazz, intent, null, false);
    }

    @Override
    public boolean startActivityWithAction(Class<?> clazz, String action) {
        Intent intent = new Intent(MainApplication.Companion.getAppContext(), BaseFragmentActivity.class);
        // The action string travels under the extra key "id".
        intent.putExtra("id", action);
        return startActivityFromWithFlag(clazz, intent, null, false);
    }

    @Override
    public boolean startActivityFromWithFlag(Class<?> clazz, Intent intent, Activity activity, Boolean tablet) {
        // TimingLogger dumps its splits only when the "AAA" tag is loggable at VERBOSE; split "B"
        // is added only on the ChatFragment path.
        TimingLogger timing = new  TimingLogger("AAA", "pf -> showFragment");
        timing.addSplit("A");
        Context context;

        AppLogger.logDebug(TAG, "!!!!! Showing " + clazz);
        AppLogger.logDebug(TAG, "Current Screen!!!!!" + this.getStringRes(0));
        context = MainApplication.Companion.getAppContext();

        Intent next;
        // HomeActivity is reused with SINGLE_TOP and CLEAR_TOP, so an existing instance gets the
        // intent and the activities above it are closed.
        if(clazz.equals(HomeActivity.class)){
            next = new Intent(context, HomeActivity.class);
            next.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(BaseFragmentActivity.sInstance != null && HomeActivity.getInstance() != null){
                AppLogger.logDebug(TAG, "BaseActivity finished!!!!!");
            }
        } else if(clazz.equals(ChatFragment.class)){
            timing.addSplit("B");
            // A chat opens in EmptyActivity. While a call screen exists, PREVIOUS_IS_TOP is added,
            // and CLEAR_TOP is added as well if there is no HomeActivity.
            next = new Intent(context, EmptyActivity.class);
            next.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if(CallingFragmentActivity.getInstance() != null){
                next.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                if(HomeActivity.getInstance() == null) {
                    next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
        }
        else if(clazz.equals(ForwardTransferFragment.class)){
             next = new Intent(context, ForwardMessageActivity.class);
        } else {
            next = new Intent(context, BaseFragmentActivity.class);
        }

        // Extras and flags of the incoming intent are copied only when it has extras, so the flags
        // of an intent without extras are dropped. zangiAction is then re-put as an int, and
        // getInt yields 0 when the key is missing.
        if(intent.getExtras()!= null) {
            next.putExtras(intent.getExtras());
            next.addFlags(intent.getFlags());
            next.putExtra(AppConstants.zangiAction, intent.getExtras().getInt(AppConstants.zangiAction));
        }
        AppLogger.logDebug(TAG, "Show fragment!!!!!" + clazz.getCanonicalName());
        // The Class object is passed as a Serializable extra so the host activity knows which
        // screen to show.
        next.putExtra("com.pcglobalco.bingotelapp.FragmentName", clazz);
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        MainApplication.Companion.getAppContext().startActivity(next);
        // Recorded after the start request; pushScreen ignores a repeat of the current screen.
        pushScreen(clazz.getCanonicalName());
        timing.dumpToLog();
        return true;
    }

    @Override
    public boolean startActivityFrom(Class<?> clazz, Intent intent, Activity activity){
        Context context;

        context = MainApplication.Companion.getAppContext();

        Intent next;
        if(clazz.equals(HomeActivity.class)){
            next = new Intent(context, HomeActivity.class);
        } else if(clazz.equals(ChatFragment.class)){
            // A chat is opened through ConversationHolder rather than by an activity started here,
            // but it is still pushed into the history.
            ConversationHolder.openConversation(intent, null, null);
            pushScreen(clazz.getCanonicalName());
            return true;
        } else{
            next = new Intent(context, BaseFragmentActivity.class);
        }

        if(intent.getExtras()!= null) {
            next.putExtras(intent.getExtras());
            next.addFlags(intent.getFlags());
        }
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        next.putExtra("com.pcglobalco.bingotelapp.FragmentName", clazz);
        AppLogger.logDebug(TAG, "Show fragment!!!!!" + clazz.getCanonicalName());
        MainApplication.Companion.getAppContext().startActivity(next);
        pushScreen(clazz.getCanonicalName());
        return true;
    }

    @Override
    public void runWhenReady(Runnable runnable) {
        // Runs the runnable on the UI thread of the engine's current activity; without one, it is
        // dropped and only an error is logged.
        if (Engine.getInstance().getActivity() != null)
            Engine.getInstance().getActivity().runOnUiThread(runnable);
        else
            AppLogger.logError(getClass().getCanonicalName(), "No Main activity" );
    }

    public void pushScreen(String name) {
        // Example: starting from -1, the first push writes slot 0 and leaves index 0; from index
        // 3, the index becomes 4, writes slot 4 % 4 = 0, and is reduced back to 0.
        if(!getStringRes(0).equals(name)) {
            this.historyIndex++;
            screenHistory[historyIndex % screenHistory.length] = name;
            this.historyIndex = this.historyIndex % screenHistory.length;
        }
    }

    @Override
    public String getStringRes(int index) {
        String result;
        // Index 0 returns the latest name, or "" when the history is empty. A positive index
        // counts back from the latest slot by subtraction, for example historyIndex 2 and index 1
        // read slot 1, and "" is returned while historyIndex is below 1.
        if(index <= 0){
            if(this.historyIndex < 0) {
                result = "";
            } else {
                result = screenHistory[this.historyIndex - index];
            }
        } else {
            if(this.historyIndex < 1) {
                result = "";
            } else {
                result = screenHistory[this.historyIndex - index];
            }
        }


        return result;
    }

    @Override
    public void openGallery(Activity activity, GalleryActionType destinationType, Bundle bundle) {
        // A true return means permission is already granted, so the gallery opens at once.
        // Otherwise the callback opens it if the user later grants all permissions. In both cases
        // buildGalleryIntent runs a second check with no callback.
        boolean b = PermissionHelper.checkPermissions(Engine.getInstance().getActivity(), 1007, true, (permissions, allGranted) -> {
            if (allGranted) {
                AppConstants.isFirstLaunch = true;
                Intent intent = buildGalleryIntent(activity, destinationType, bundle);
                activity.startActivity(intent);
            } else {
                AppConstants.isFirstLaunch = false;
            }
        });
        if (!b) {
            AppConstants.isFirstLaunch = false;
        } else {
            AppConstants.isFirstLaunch = true;
            Intent intent = buildGalleryIntent(activity, destinationType, bundle);
            activity.startActivity(intent);
        }
    }

    @Override
    public void openActivity(Activity activity,Bundle bundle) {
        // Same permission pattern as openGallery, but the target is ZangiImageEditActivity, with
        // SINGLE_TOP and the optional bundle extras.
        boolean b = PermissionHelper.checkPermissions(Engine.getInstance().getActivity(), 1007, true, (permissions, allGranted) -> {
            if (allGranted) {
                AppConstants.isFirstLaunch = true;
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                activity.startActivity(intent);
            } else {
                AppConstants.isFirstLaunch = false;
            }
        });
        if (!b) {
            AppConstants.isFirstLaunch = false;
        } else {
            AppConstants.isFirstLaunch = true;
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public void showFragment(Activity activity, final Fragment fragment, final int requestCode, Bundle bundle) {
        // Same gate as openActivity, but the edit screen is started from the fragment, so its
        // result with requestCode is delivered back to that fragment.
        boolean b = PermissionHelper.checkPermissions(Engine.getInstance().getActivity(), 1007, true, (permissions, allGranted) -> {
            if(allGranted){
                AppConstants.isFirstLaunch = true;
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                fragment.startActivityForResult(intent,requestCode);
            }else{
                AppConstants.isFirstLaunch = false;
            }
        });

        if(!b){
            AppConstants.isFirstLaunch = false;
        }else{
            AppConstants.isFirstLaunch = true;
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            fragment.startActivityForResult(intent,requestCode);
        }
    }

    @Override
    public void openGalleryForResult(
            final Activity activity,
            final GalleryActionType destinationType,
            final int requestCode,
            Bundle bundle) {
        Intent intent = buildGalleryIntent(activity, destinationType, bundle);
        // A null intent means the permission check failed; nothing is started and no deferred
        // start is registered.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void showGalleryFragment(Fragment fragment, GalleryActionType destinationType, int requestCode, Bundle bundle) {
        Intent intent = buildGalleryIntent(fragment.getActivity(), destinationType, bundle);
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent,requestCode);
    }

    private Intent buildGalleryIntent(Activity activity, GalleryActionType destinationType, Bundle bundle) {
        // The null callback means no later start happens after a grant; isFirstLaunch simply takes
        // the outcome of the check.
        boolean b = PermissionHelper.checkPermissions(Engine.getInstance().getActivity(), 1007, true, null);
        AppConstants.isFirstLaunch = b;
        if (b) {
            Intent intent = new Intent(activity, ZangiFileGalleryActivity.class);
            intent.putExtra("DESTINATION_ENUM_KEY", destinationType);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The bundle is merged after DESTINATION_ENUM_KEY is set, so a bundle entry under the
            // same key replaces the destination type.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            return intent;
        }
        return null;
    }

    @Override
    public void setRegistrationListener(RegistrationActivity.StackEnum stackEnum) {
        Intent intent = new Intent(MainApplication.Companion.getAppContext(), RegistrationActivity.class);
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", stackEnum);
        // With an engine activity, the registration screen is started for result with request code
        // 4854 so that activity receives the result; otherwise it is started from the application
        // context.
        Activity activity = Engine.getInstance().getActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, 4854);
        } else {
            MainApplication.Companion.getAppContext().startActivity(intent);
        }
    }

    @Override
    public void clearState() {
        // A user who has an email but no profile name is sent to registration at
        // ADD_PROFILE_SCREEN; everyone else goes to HomeActivity through startActivity.
        if(Identity.INSTANCE.hasEmail() && !Identity.INSTANCE.hasProfileName()) {
            setRegistrationListener(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN);
        }else{
            startActivity(HomeActivity.class);
        }
    }
}

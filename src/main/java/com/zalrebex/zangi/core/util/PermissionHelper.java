/*
 * Maps fixed request codes to sets of Android runtime permissions and runs the request flow for
 * them. An already granted set returns true at once. Otherwise the code may show an explanation
 * dialog, ask the system, or send the user to the app's settings screen. A listener is parked in
 * pendingListeners under its request code. It is answered when the host activity forwards the
 * system answer, or when the user declines in the dialog. A stored per-permission flag marks a
 * denial the system will not prompt for again, and that flag switches later requests to the
 * settings route.
 */
package com.zalrebex.zangi.core.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;

import com.zalrebex.AppResources;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.contact.cache.DimensionUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionHelper {

    public static final String TAG = PermissionHelper.class.getCanonicalName();
    /**
     * Keyed by request code, so a second request with the same code, made before the first is
     * answered, replaces the earlier listener. Entries are removed once answered, or when no
     * prompt will follow.
     */
    private static final HashMap<Integer, PermissionCallback> pendingListeners = new HashMap<>();

    @FunctionalInterface
    public interface PermissionCallback {
        /**
         * permissionResult pairs each permission name with whether it was granted. It is empty
         * when the user declines in the explanation dialog, and allGranted is then false.
         */
        void onResult(ArrayList<Pair<String, Boolean>> permissionResult, boolean allGranted);
    }

    /**
     * Asks the system directly, with no explanation dialog. It returns true only when every mapped
     * permission is already granted or the device is below API 23, and in that case the listener
     * is never called.
     */
    public static boolean requestPermission(Context ctx, int requestCode, PermissionCallback listener) {
        return requestPermissionInternal(ctx, requestCode, false, true, listener);
    }

    /**
     * With useOldFlow true an explanation dialog is shown first. With it false nothing is shown or
     * requested, the listener is not stored, and only the return value reports the current state.
     */
    public static boolean requestPermissionWithDialog(Context ctx, int requestCode, boolean useOldFlow, PermissionCallback listener) {
        return requestPermissionInternal(ctx, requestCode, useOldFlow, false, listener);
    }

    /** The name most callers use for requestPermissionWithDialog. */
    public static boolean checkPermission(Context ctx, int requestCode, boolean useOldFlow, PermissionCallback listener) {
        return requestPermissionWithDialog(ctx, requestCode, useOldFlow, listener);
    }

    public static boolean checkPermissions(Context ctx, int requestCode, boolean useOldFlow, PermissionCallback listener) {
        return requestPermissionWithDialog(ctx, requestCode, useOldFlow, listener);
    }

    /**
     * Picks the permission set for requestCode, registers the listener when a prompt can follow,
     * and hands off to checkAndRequest. Code 1000 and any code not listed map to an empty set,
     * which counts as granted.
     */
    private static boolean requestPermissionInternal(Context ctx, int requestCode,
                                                    boolean addCustomDialog, boolean requestAccess, PermissionCallback listener) {

        // A null context falls back to MainApplication's context. The dialog and the system prompt
        // below still need an Activity.
        if (ctx == null) {
            ctx = MainApplication.Companion.getContext();
        }
        String[] permissions = new String[0];

        switch (requestCode) {
            case 1001:
                permissions = new String[] {Manifest.permission.RECORD_AUDIO};
                break;
            case 1002:
                permissions = new String[] {Manifest.permission.CAMERA};
                break;
            case 1003:
                permissions = new String[] {Manifest.permission.READ_PHONE_STATE};
                break;
            case 1005:
                permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
                break;
            case 1006:
                permissions = new String[] {Manifest.permission.READ_CONTACTS};
                break;
            case 1000:
                break;
            case 1015:
            // Both codes request the same storage permission; they differ only in the dialog text
            // chosen in showPermissionDialog.
            case 1007:
                permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 1009:
                permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                break;
            case 1010:
                permissions = new String[] {Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 1011:
                permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 1012:
                permissions = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 1013:
                permissions = new String[] {
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.CHANGE_NETWORK_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE};
                break;
        }

        // Below API 23 permissions are granted at install time, so true is returned without
        // checking, and the listener is neither stored nor called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Equivalent to listener != null && (addCustomDialog || requestAccess). A listener is
            // kept only when a dialog or a system prompt may answer it later.
            if ((listener != null && addCustomDialog) || (listener != null && requestAccess)) {
                pendingListeners.put(requestCode, listener);
            }
            return checkAndRequest(ctx, permissions, requestCode, addCustomDialog, requestAccess);
        } else {
            return true;
        }
    }

    /**
     * Returns true only if every permission in perms is granted. Otherwise it starts at most one
     * route (dialog, settings or system prompt) and returns false, leaving the outcome to the
     * listener.
     */
    private static boolean checkAndRequest(Context ctx, String[] perms, int code,
                                           boolean addCustomDialog, boolean requestAccess) {

        if (ctx == null) {
            ctx = MainApplication.Companion.getContext();
        }

        boolean allowed = true;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(ctx, perm) != PackageManager.PERMISSION_GRANTED) {
                allowed = false;
                break;
            }
        }

        // Granted now: the stored denial flags are cleared so a later revocation gets the normal
        // prompt again, and the listener is dropped without being called.
        if (allowed) {
            storePermissionFlag(perms, false);
            pendingListeners.remove(code);
            return true;
        } else if (addCustomDialog) {
            showPermissionDialog(ctx, null, null, null, code, perms);
        } else if (requestAccess) {
            // If any permission in the set is flagged as permanently denied, the user goes to
            // settings, since the system would not show its prompt again.
            if (wasPreviouslyRequested(perms)) {
                openAppSettings(ctx);
            } else {
                if (ctx instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) ctx, perms, code);
                } else {
                    pendingListeners.remove(code);
                }
            }
        } else {
            pendingListeners.remove(code);
        }
        return false;
    }

    private static void notifyResult(String[] perms, int[] grants, int code){
        deliverResult(perms, grants, code, null);
    }

    /**
     * Builds one pair per requested permission, answers the listener for code, then removes it. A
     * non-null overrideAllGranted sets every pair to that value; otherwise each pair reads
     * grants[i]. For example, perms [CAMERA, RECORD_AUDIO] with grants [0, -1] give [(CAMERA,
     * true), (RECORD_AUDIO, false)] and allGranted false.
     */
    private static void deliverResult(String[] perms, int[] grants, int code, Boolean overrideAllGranted){

        final ArrayList<Pair<String, Boolean>> permissions = new ArrayList<>();

        for (int i = 0; i < perms.length; i++) {
            String perm = perms[i];
            // A null or empty grants array, as when the system request is cancelled, marks every
            // permission as denied.
            boolean granted = overrideAllGranted != null ? overrideAllGranted
                    : (grants != null && grants.length > 0
                    && grants[i] == PackageManager.PERMISSION_GRANTED);
            permissions.add(new Pair<>(perm, granted));
        }

        if (pendingListeners.containsKey(code)) {
            try {
                // An empty list counts as not granted, because allGranted alone would return true
                // for it. A listener that throws is logged and still removed.
                pendingListeners.get(code).onResult(permissions, !permissions.isEmpty() && allGranted(permissions));
            } catch (Exception e) {
                e.printStackTrace();
            }
            pendingListeners.remove(code);
        } else {
            AppLogger.logError(TAG, "didnt registered listener");
        }
    }

    /**
     * Shows a non-cancelable explanation dialog whose text depends on requestCode. Its buttons
     * either open settings, launch the system request, or answer the listener with an empty,
     * denied result. The only caller in this class passes null for all three dialog listeners.
     */
    private static void showPermissionDialog(Context context, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnCancelListener onCancelListener, DialogInterface.OnKeyListener onkeyListener, final int requestCode, final String[] permissions) {
        // Without a live Activity no dialog appears, and the pending listener stays registered.
        if(context == null || !(context instanceof Activity)) {
            return;
        }
        if(((Activity) context).isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        switch (requestCode) {
            case 1002:
                builder.setTitle(AppResources.StringResources.permission_camera_title);
                builder.setMessage(AppResources.StringResources.permission_camera);
                break;
            case 1005:
                builder.setTitle(AppResources.StringResources.permission_location_title);
                builder.setMessage(AppResources.StringResources.permission_location);
                break;
            case 1007:
                builder.setTitle(AppResources.StringResources.permission_storage_title);
                builder.setMessage(AppResources.StringResources.permission_storage);
                break;
            case 1015:
                builder.setTitle(AppResources.StringResources.permission_storage_title);
                builder.setMessage(AppResources.StringResources.permission_storage_delete_account);
                break;
            case 1008:
                builder.setTitle(AppResources.StringResources.permission_call_sms_ask_title);
                builder.setMessage(AppResources.StringResources.permission_call_sms_ask);
                break;
            case 1001:
                builder.setTitle(AppResources.StringResources.permission_microphone_title);
                builder.setMessage(AppResources.StringResources.permission_microphone);
                break;
            case 1009:
                builder.setTitle(AppResources.StringResources.permission_camera_microphone_title);
                builder.setMessage(AppResources.StringResources.permission_camera_microphone);
                break;
            case 1010:
                builder.setTitle(AppResources.StringResources.permission_storage_contacts_title);
                builder.setMessage(AppResources.StringResources.permission_storage_contacts);
                break;
            case 1011:
                builder.setTitle(AppResources.StringResources.permission_storage_camera_title);
                builder.setMessage(AppResources.StringResources.permission_storage_camera);
                break;
            case 1012:
                builder.setTitle(AppResources.StringResources.permission_storage_microphone_title);
                builder.setMessage(AppResources.StringResources.permission_storage_microphone);
                break;
            case 1003:
                builder.setMessage("Talkwave needs the call permission");
                break;
            case 1006:
                builder.setMessage(AppResources.StringResources.permission_contacts_message);
                break;
        }

        // If any permission in the set was flagged as permanently denied, the positive button
        // leads to settings instead of the system prompt.
        if (wasPreviouslyRequested(permissions)) { // go to settings
            builder.setPositiveButton(AppResources.StringResources.permission_settings_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opening settings neither answers nor removes the pending listener.
                    openAppSettings(context);
                }
            });
            builder.setNegativeButton(AppResources.StringResources.permission_not_now_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pendingListeners.containsKey(requestCode)) {
                        try {
                            pendingListeners.get(requestCode).onResult(new ArrayList<Pair<String, Boolean>>(), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pendingListeners.remove(requestCode);
                    } else {
                        AppLogger.logError(TAG, "didnt registered listener");
                    }
                    dialog.cancel();
                }
            });
        } else {
            builder.setPositiveButton(AppResources.StringResources.permission_continue_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (permissions != null) {
                        // The system answer comes back through the host activity to
                        // onRequestPermissionsResult, which answers the listener.
                        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
                    }
                }
            });
            builder.setNegativeButton(AppResources.StringResources.permission_not_now_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pendingListeners.containsKey(requestCode)) {
                        try {
                            pendingListeners.get(requestCode).onResult(new ArrayList<Pair<String, Boolean>>(), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pendingListeners.remove(requestCode);
                    } else {
                        AppLogger.logError(TAG, "didnt registered listener");
                    }
                    dialog.cancel();
                }
            });
        }

        // Dialogs must be created and shown on the main thread, so calls from other threads are
        // posted with runOnUiThread.
        if(Thread.currentThread().getId() != context.getMainLooper().getThread().getId()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = builder.create();

                    if(onCancelListener != null) {
                        dialog.setOnCancelListener(onCancelListener);
                    }
                    if(onkeyListener != null) {
                        dialog.setOnKeyListener(onkeyListener);
                    }
                    if(onDismissListener != null) {
                        dialog.setOnDismissListener(onDismissListener);
                    }

                    // Back or an outside touch cannot dismiss it, so one of the buttons always
                    // settles the request.
                    dialog.setCancelable(false);
                    if(!((Activity) context).isFinishing() && !dialog.isShowing()) {
                        try {
                            dialog.show();
                         } catch ( Exception e) {

                        }
                    }
                }
            });
        } else {
            AlertDialog dialog = builder.create();

            if(onCancelListener != null) {
                dialog.setOnCancelListener(onCancelListener);
            }
            if(onkeyListener != null) {
                dialog.setOnKeyListener(onkeyListener);
            }
            if(onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }

            dialog.setCancelable(false);
            if(!((Activity)context).isFinishing() && !dialog.isShowing()) {
                dialog.show();
                // The DimensionUtils width is applied after show, and only on this main-thread
                // branch; the posted branch keeps the default width.
                Window window = dialog.getWindow();
                if (window != null) {
                    int width = DimensionUtils.getDialogWidth((Activity) context);
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }

    /**
     * Opens this app's details page in system settings, where the user can grant permissions the
     * system no longer prompts for.
     */
    private static void openAppSettings(Context context) {
        if (context == null) {
            context = MainApplication.Companion.getContext();
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. NO_HISTORY
        // and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and recent
        // tasks.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Writes one boolean per permission, keyed by a fixed prefix plus the permission name. true
     * marks a denial with no rationale, and false clears that mark once the permission is granted.
     */
    private static void storePermissionFlag(String[] permissions, boolean requested) {
        for (String p : permissions) {
            Engine.getInstance().getServicesH().putBoolean("permissions_api23_" + p, requested, true);
        }
    }

    /**
     * True if any one permission in the set is flagged, not only if all are. [CAMERA,
     * WRITE_EXTERNAL_STORAGE] with only storage flagged returns true, and an empty set returns
     * false.
     */
    private static boolean wasPreviouslyRequested(String[] permissions) {
        boolean requested = false;
        for (String p : permissions) {
            requested |= Engine.getInstance().getServicesH().getBoolean("permissions_api23_" + p, false);
        }
        return requested;
    }

    /**
     * The host activity must call this from its own onRequestPermissionsResult; it is the only
     * path that answers a listener after a system prompt. A non-Activity context returns early, so
     * neither the flags nor the listener are updated.
     */
    public static void onRequestPermissionsResult(Context ctx, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        if (ctx == null || !(ctx instanceof Activity)) return;
        for (int i = 0; i < permissions.length; i++) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                    (Activity) ctx, permissions[i]);
            // denied without a rationale: the system will not ask again
            if (!shouldShow && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                storePermissionFlag(new String[]{permissions[i]}, true);
            }
        }
        // Runs after the flags are stored, so a listener that retries at once already takes the
        // settings route for permanently denied permissions.
        notifyResult(permissions, grantResults, requestCode);
    }

    /**
     * Returns true for an empty list; deliverResult guards that case itself.
     */
    private static boolean allGranted(ArrayList<Pair<String, Boolean>> permissions) {
        for (Pair<String, Boolean> p : permissions) {
            if (!p.second) {
                return false;
            }
        }
        return true;
    }
}

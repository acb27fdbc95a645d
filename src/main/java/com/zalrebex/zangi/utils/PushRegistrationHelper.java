/*
 * Registers the Firebase Cloud Messaging token with the app server on a background thread.
 * registerForPush first checks Google Play Services on API levels below 23, then starts a thread
 * that fetches the token and, once LoginManager reports the client registered, sends it through
 * registerPushToServer. The thread makes up to ten rounds, refetching the token after failures and
 * waiting longer each round. A successful server response causes the token, app version, OS level
 * and a one-day expiration time to be saved to preferences.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.os.Build;

import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.managers.LoginManager;
import com.zalrebex.zangi.Engine;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class PushRegistrationHelper {

    private static final String TAG = PushRegistrationHelper.class.getCanonicalName();

    public static void registerForPush(final Context context) {
        try {
            // The availability check only logs; registration proceeds whatever the result.
            if (Build.VERSION.SDK_INT < 23) {
                final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (result != ConnectionResult.SUCCESS) {
                    AppLogger.logError(TAG, "GOOGLE PLAY SERVICES CONNECTION FAILURE");
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "GOOGLE PLAY SERVICES CONNECTION FAILURE " + e.getMessage());
        }

        Thread thr = new Thread("FCM Register Push") {
            long baseDelay = 10000;
            int attempts = 0;

            @Override
            public void run() {
                String regId = getFcmToken();

                // One immediate retry when the first fetch returned no token.
                if (regId == null) {
                    regId = getFcmToken();
                }

                AppLogger.logInfo(TAG, "FCM Register Push Thread start");
                for (int attempt = 0; attempt < 10; ++attempt) {

                    // Re-read every round, so a login that completes while the thread waits still
                    // lets a later round send the token.
                    boolean registered = LoginManager.INSTANCE.isRegistered();
                    ++attempts;
                    if (regId != null) {
                        if (registered) {
                            ServiceResult<String> serverResponse = registerPushToServer(context, regId);
                            if (serverResponse == null || !serverResponse.isOk()) {
                                // A null or failed response refetches the token, in case it has
                                // changed, before the next round.
                                regId = getFcmToken();
                                AppLogger.logInfo(TAG, "FCM device ID NOT registered!!!!!");
                            } else {
                                AppLogger.logInfo(TAG, "FCM device ID Successfully registered");
                                break;
                            }
                        } else {
                            AppLogger.logInfo(TAG, "FCM device ID Client is not yet registered");
                        }
                    } else {
                        // No token yet: fetch again and try in the next round.
                        regId = getFcmToken();
                    }

                    // Back off longer after each attempt
                    synchronized (this) {
                        try {
                            // Waits 10 s after round one, 20 s after round two, up to 100 s, so
                            // ten unsuccessful rounds take about 550 s. Object.wait needs the
                            // monitor held, hence the synchronized block; nothing here notifies,
                            // so only the timeout or an interrupt ends the wait, and an interrupt
                            // is printed and the loop goes on.
                            wait(baseDelay * attempts);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
                AppLogger.logInfo(TAG, "FCM Register Push Thread stop");
            }
        };

        thr.start();
    }

    /**
     * Returns null on any exception; the log says only whether a token exists, never its value.
     */
    private static String getFcmToken() {
        String regId = null;
        try {
            regId = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception ex) {
            AppLogger.logError(TAG, "FCM.getToken failed\n" + ex.getMessage());
        }

        AppLogger.logInfo(TAG, "Device registered, reg ID from FCM=" + (regId != null ? "<hidden>" : null));
        return regId;
    }


    private static ServiceResult<String> registerPushToServer(Context context, String regId) {
        PreferencesService ps = Engine.getInstance().getConfigurationService();

        int appVersion = getAppVersionCode(context);

        ServiceResult<String> serverResponse = null;
        try {
            AppLogger.logInfo(TAG, "AppHTTPServices.getInstance().registerPushNotification(regId)");
            // An IOException leaves serverResponse null, which the caller treats as a failed
            // round.
            serverResponse = ZangiHttpService.getInstance().registerPushNotification(regId, ZangiWrapper.getUrlByType(UrlType.ENGINE_VERSION.ordinal()),DeviceManager.INSTANCE.getModelSDKString(),"1.0.5");
        } catch (IOException e) {
            AppLogger.logInfo(TAG, "Unable register GCM ID to App");
        }

        if (serverResponse != null && serverResponse.isOk()) {
            AppLogger.logInfo(TAG, "GCM Saving regId=" + " on app version " + appVersion);
            ps.putString(PreferenceKeys.GCM_REG_ID, regId, true);

            // -1 means the version lookup failed, so the stored app version is left as it was.
            if (appVersion != -1) {
                ps.putInt(PreferenceKeys.GCM_APP_VERSION, appVersion, true);
            }
            ps.putInt(PreferenceKeys.GCM_OS_VERSION, android.os.Build.VERSION.SDK_INT, true);
            // 86400000 ms is 24 hours after the save.
            long expirationTime = System.currentTimeMillis() + 86400000L;
            AppLogger.logInfo(TAG, "GCM Saved regId=" + (ps.getString(PreferenceKeys.GCM_REG_ID, null) != null ? "<hidden>" : null));
            ps.putLong(PreferenceKeys.GCM_EXPIRATION_TIME, expirationTime, true);
        }

        return serverResponse;
    }

    /**
     * Returns -1 when the package info lookup throws.
     */
    private static int getAppVersionCode(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception eNameNotFound) {
        }
        return versionCode;
    }

}
